/*
 * Runs a UPnP media server backed by the Android Context it is given, and adds DRM access, a cache
 * directory, device descriptions read from raw resources and scaled icons on top of MediaServer.
 * The Context is held weakly, so each lookup that needs it checks for null and then falls back or
 * does nothing. start() creates a "Media Update Worker" thread, and other code gets that thread's
 * Handler from getMediaUpdateHandler(). The stop overloads quit that thread, release the DRM
 * client and, when destroying, clear the cache directory.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.config.ConfigSetter;
import com.samsung.android.allshare.stack.upnp.upnp.UPnP;
import com.samsung.android.allshare.stack.upnp.upnp.device.InvalidDescriptionException;
import com.samsung.android.allshare.stack.upnp.xml.parser.DoaXMLParser;
import com.samsung.android.allshare.stack.util.DLog;
import com.samsung.android.allshare.stack.util.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

public class MediaStoreMediaServer extends MediaServer {

    private static final String TAG = "MediaStoreMediaServer";

    private static final String CACHE_MEDIA_SERVER_PATH = "/Android/data/com.samsung.android.allshare/MediaServer/";

    /**
     * Static, so every instance shares it. Each constructor sets it to the external storage root
     * plus CACHE_MEDIA_SERVER_PATH, and it stays null until the first instance is built.
     */
    private static String CACHE_DIR = null;
    
    private static final String FRIENDLY_NAME = "friendlyName";
    
    /** SD card directory */
    private static final String CACHE_SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String WORKER_NAME = "Media Update Worker";

    /**
     * Weak so the server does not keep the Context alive; get() may return null once the Context
     * has been collected.
     */
    private WeakReference<Context> mContextRef = null;

    /**
     * Created and started by start() only while the server is not yet started, so it is null
     * before the first start.
     */
    private HandlerThread mUpdateWorker = null;
    /**
     * Bound to the worker's looper, so posted work runs off the caller's thread. After a stop it
     * still refers to the quit looper.
     */
    private Handler mUpdater = null;

    /**
     * Created lazily by start() or getDrmManagerClient(). It is null when the class cannot be
     * constructed, and after a stop.
     */
    private DrmManagerClient mDrmClient = null;

    public MediaStoreMediaServer(Context context){
        super();
        mContextRef = new WeakReference<Context>(context);
        
        // A NullPointerException from either call, for example with a null Context, falls back to
        // setUploadPath(null).
        try{
            setUploadPath(context.getExternalFilesDir(null));
        }catch(NullPointerException ne){
            DLog.v(TAG, "MediaStoreMediaServer", "Problem in sd card. So use the default path");
            setUploadPath(null);
        }
        setImportResourceFactory(new MediaStoreImportResourceProperty.Factory(this));
        // The parser is set on UPnP through a static call, so it applies to the whole process, not
        // just to this server.
        UPnP.setXMLParser(new DoaXMLParser());
        CACHE_DIR = CACHE_SDCARD_PATH + CACHE_MEDIA_SERVER_PATH;
    }
    
    @Override
	public boolean setFriendlyName(String name, boolean upnpDiscovery) {
		// The name is written to the stored device configuration before the UPnP name changes, so
		// the stored value changes even if the super call returns false.
		ConfigSetter.updateDeviceConfig(mContextRef, FRIENDLY_NAME, name);
		return super.setFriendlyName(name, upnpDiscovery);
	}

        @Override
	    public boolean start() {
        // A server that is already running keeps its existing worker and DRM client; only
        // super.start() is repeated.
        if(!isServerStarted()) {
            mUpdateWorker = new HandlerThread(WORKER_NAME);
            mUpdateWorker.start();
            mUpdater = new Handler(mUpdateWorker.getLooper());

            if (mDrmClient == null) {
                try {
                    // Building the client through reflection means a platform that lacks the class
                    // or its Context constructor gives a logged message and a null client instead
                    // of an error.
                    Class<?> c = Class.forName("android.drm.DrmManagerClient");
                    Constructor<?> constructor = c.getConstructor(new Class[] { Context.class });
                    mDrmClient = (DrmManagerClient) constructor.newInstance(mContextRef.get());
                } catch (RuntimeException e) {
                    DLog.v(TAG, "MediaStoreMediaServer", "MediaStoreMediaServer RuntimeException android.drm.DrmManagerClient is not supported.");
                    mDrmClient = null;
                } catch (Exception e) {
                    DLog.v(TAG, "MediaStoreMediaServer", "MediaStoreMediaServer Exception android.drm.DrmManagerClient is not supported.");
                    mDrmClient = null;
                }
            }
        }
        // A failed start quits the worker it created, since stop() only quits it on a started server.
        boolean started = super.start();
        if(!started && mUpdateWorker != null) mUpdateWorker.quit();
        return started;
	}

        @Override
	public boolean stop(boolean sendByeBye) {
		// Same cleanup as in the two-argument overload, which runs next with isDestroy true. By
		// then mDrmClient is null, so the client is not released twice.
		if(isServerStarted()) {
			if (mDrmClient != null) {
				mDrmClient.release();
			}
			mDrmClient = null;

			if (mUpdateWorker != null) {
				mUpdateWorker.quit();
			}
		}

		// This overload always destroys, so the cache directory is cleared as well.
		return stop(sendByeBye, true);
	}

        @Override
	public boolean stop(boolean sendByeBye, boolean isDestroy) {
        // The cache is cleared whether or not the server is running.
        if(isDestroy)
            PathUtil.clearCachePath(CACHE_DIR);
        
		if(isServerStarted()) {
			if (mDrmClient != null) {
				mDrmClient.release();
			}
			mDrmClient = null;

			if (mUpdateWorker != null) {
				mUpdateWorker.quit();
			}
		}
		
		return super.stop(sendByeBye, isDestroy);
	}

    /**
     * All three raw resources must open. If any is null because the Context is gone, nothing is
     * initialized and no exception is thrown, but any stream that did open is still closed, also
     * when the initialization throws.
     */
    public void initailize(int descriptionID, int serviceID, int cmID, String version, String uuid) throws InvalidDescriptionException {
        InputStream isDesc = opneResource(descriptionID);
        InputStream isCds = opneResource(serviceID);
        InputStream isCm = opneResource(cmID);
        try {
            if(isDesc != null && isCds != null && isCm != null){
                initailize(isDesc,isCds,isCm,version,uuid);
            }
        } finally {
            if(isDesc != null) closeStream(isDesc);
            if(isCds != null) closeStream(isCds);
            if(isCm != null) closeStream(isCm);
        }
    }
 
    /**
     * Decodes the resource, scales it to 48x48 for the MACROICON types or 120x120 for the
     * SMALLICON types, and passes the encoded bytes to the byte-array setIcon. A null iconType, or
     * a type not listed here, does nothing. A resource that cannot be decoded gives an empty byte
     * array, which is still passed on.
     */
    public void setIcon(int resId, ICON_TYPE iconType){
    	try{
            Context context = mContextRef.get();
            if(context == null) return;
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), resId);
            // 20000 is only the starting capacity; the buffer grows as needed.
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream(20000);
            Bitmap bmp = null;
            if(iconType != null) {
            	switch(iconType){
                case MACROICON_JPEG: 
                    if(img != null) {
                        bmp = Bitmap.createScaledBitmap(img, 48, 48, false);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArray);
                    }
                    break;
                case MACROICON_PNG: 
                    if(img != null) {
                        bmp = Bitmap.createScaledBitmap(img, 48, 48, false);
                        // For PNG the quality value 80 is ignored, because PNG is lossless.
                        bmp.compress(Bitmap.CompressFormat.PNG, 80, byteArray);
                    }
                    break;
                case SMALLICON_JPEG: 
                    if(img != null) {
                        bmp = Bitmap.createScaledBitmap(img, 120, 120, false); 
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArray); 
                    }
                    break;
                case SMALLICON_PNG: 
                    if(img != null) {
                        bmp = Bitmap.createScaledBitmap(img, 120, 120, false); 
                        bmp.compress(Bitmap.CompressFormat.PNG, 80, byteArray);
                    }
                    break;
                default: 
                    byteArray.close();
                    return;
                }
            	byte[] icon = byteArray.toByteArray();
            	byteArray.close();
                // Both bitmaps are recycled only after compression has copied their pixels into
                // the byte array.
                if(img != null) img.recycle();
                if(bmp != null) bmp.recycle();
                setIcon(icon, iconType);
            }
        }catch(IOException ioe){
            DLog.d(TAG,"setIcon", "setIcon - IOException");
        }
    }
    
    /**
     * Construction is retried on each call while the client is null, so a failure is not
     * remembered.
     */
    public final DrmManagerClient getDrmManagerClient() {
        if (mDrmClient == null) {
            try {
                Class<?> c = Class.forName("android.drm.DrmManagerClient");
                Constructor<?> constructor = c.getConstructor(new Class[] { Context.class });
                mDrmClient = (DrmManagerClient) constructor.newInstance(mContextRef.get());
            } catch (RuntimeException e) { 
                DLog.v(TAG, "MediaStoreMediaServer", "MediaStoreMediaServer RuntimeException android.drm.DrmManagerClient is not supported.");
                mDrmClient = null;
            } catch (Exception e) {
                DLog.v(TAG, "MediaStoreMediaServer", "MediaStoreMediaServer Exception android.drm.DrmManagerClient is not supported.");
                mDrmClient = null;
            }
        }
        
        return mDrmClient;
    }

    /**
     * Returns null once the Context has been collected.
     */
    public final ContentResolver getContentResolver() {
        ContentResolver resolver = null;

        if (mContextRef != null) {
            Context context = mContextRef.get();
            if (context != null) {
                resolver  = context.getContentResolver();
            }
        }

        return resolver;
    }

    /**
     * Prefers CACHE_DIR on external storage when PathUtil.createCachePath reports success.
     * Otherwise it uses the Context's internal cache, or the system download cache when the
     * Context is gone.
     */
    public final File getCacheDirectory() {
        File cacheDir = null;

        if (PathUtil.createCachePath(CACHE_DIR)) {
            cacheDir = new File(CACHE_DIR);
        } else {
            Context context = null;

            if (mContextRef != null) {
                context = mContextRef.get();
            }

            if (context != null) {
                cacheDir = context.getCacheDir();
            } else {
                cacheDir = Environment.getDownloadCacheDirectory();
            }
        }

        return cacheDir;
    }

    public Handler getMediaUpdateHandler() {
        return mUpdater;
    }

    public boolean isUpdateWorkerAlive() {
        // False before the first start() and after the worker has quit.
        return mUpdateWorker == null ? false :mUpdateWorker.isAlive();
    }

    /**
     * Returns null when the Context is gone, so callers must check the result.
     */
    private InputStream opneResource(int resId){
        InputStream in = null;
        Context context = mContextRef.get();
        if(context != null){
            in = context.getResources().openRawResource(resId);
        }
        return in;
    }

    /**
     * A close failure is only logged, so the caller can go on closing the other streams.
     */
    private void closeStream(InputStream is){
        if(is != null){
            try {
                is.close();
            } catch (IOException e) {
                DLog.i(TAG,"closeStream", "closeStream catch IOException : " + e);
            }
        }
    }
}
