/*
 * Serves a JPEG thumbnail of a MediaStore image as a resource, building it on first use and
 * keeping the bytes in a cache keyed by the image's content URI and shared by all instances.
 * getContentLength() and getInputStream() read the cache and fall back to buildThumbnail(). That
 * method fetches the MediaStore mini thumbnail, scales it to fit 160 pixels, rotates it by the
 * orientation attribute and compresses it to JPEG at quality 80. The cache is an access-ordered
 * LinkedHashMap capped at 200 entries inside a synchronized map, and deleteContent() drops this
 * image's entry.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProperty;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageThumbnailProperty extends ResourceProperty {

    /**
     * Unit : Pixel
     */
    static private final int IMAGE_THUMB_SIZE = 160;
    /**
     * Supplies the ContentResolver used to fetch the source thumbnail; it must be non-null by
     * then.
     */
    private MediaStoreMediaServer mServer = null;
    private Uri mMedia_store_uri = null;
    /**
     * Static, so the 200-entry limit counts thumbnails across every instance, not per image.
     */
    private static Map<Uri, byte[]> THUMB_CACHE = Collections
	    .synchronizedMap(new ThumbnailCache(200));

    public ImageThumbnailProperty(ItemObject item_object, String protocol,
	    Uri media_store_uri, MediaStoreMediaServer server) {
	super(
		MediaServerUris.getContentMicroThumbnailExportURL(item_object
			.getID()), protocol);
	mMedia_store_uri = media_store_uri;
	mServer = server;
    }

    @Override
    public long getContentLength() {
	byte[] buff = THUMB_CACHE.get(mMedia_store_uri);
	if (buff == null) {
	    buff = buildThumbnail();
	}
	// A failed build reports length 0 rather than throwing.
	return (buff == null ? 0 : buff.length);
    }

    @Override
    public InputStream getInputStream() {
	byte[] buff = THUMB_CACHE.get(mMedia_store_uri);
	if (buff == null) {
	    buff = buildThumbnail();
	}
	return (buff == null ? null : new ByteArrayInputStream(buff));
    }

    @Override
    public void deleteContent() {
	THUMB_CACHE.remove(mMedia_store_uri);
    }

    /**
     * Synchronized on this instance; the cache is checked again because another thread may have
     * filled it while this one waited for the lock.
     */
    private synchronized byte[] buildThumbnail() {
	byte[] buff = THUMB_CACHE.get(mMedia_store_uri);

	if (buff == null) {
	    Bitmap src = getThumbnail(mMedia_store_uri);

	    if (src == null) {
		return null;
	    }

	    String str_orientation = getAttributeValue(ORIENTATION);
	    Bitmap resized = resizeBitmap(src, IMAGE_THUMB_SIZE,
		    IMAGE_THUMB_SIZE);
	    src.recycle();
	    src = null;

	    int orientation = 0;
	    if (str_orientation != null) {
		// A non-numeric orientation attribute throws NumberFormatException out of this method.
		orientation = Integer.parseInt(str_orientation);
	    }

	    // The orientation is used as degrees for Matrix.preRotate; 90, for example, turns a
	    // 160x120 bitmap into 120x160.
	    if (orientation != 0) {
		Bitmap rotated = rotateBitmap(resized, orientation);
		resized.recycle();
		resized = null;
		if (rotated == null) {
		    return null;
		}
		buff = putThumbnailToCache(mMedia_store_uri, rotated);

	    } else {
		buff = putThumbnailToCache(mMedia_store_uri, resized);
	    }
	}
	return buff;
    }

    private byte[] putThumbnailToCache(Uri uri, Bitmap src) {
	byte[] dest = null;
	ByteArrayOutputStream byte_out = null;

	if (src != null && uri != null) {
	    try {
		// 10000 is only the starting buffer size; the stream grows as the JPEG is written.
		byte_out = new ByteArrayOutputStream(10000);
		src.compress(Bitmap.CompressFormat.JPEG, 80, byte_out);
	    } catch (Exception e) {
		DLog.i("ImageThumbnailProperty", "putThumbnailToCache",
			"putThumbnailToCache -catch exception :" + e);
	    }
	    // The bitmap is recycled whether or not compression succeeded, so callers must not use it
	    // afterwards.
	    src.recycle();
	    src = null;
	    if (byte_out != null) {
		dest = byte_out.toByteArray();
		THUMB_CACHE.put(mMedia_store_uri, dest);
	    }
	}
	return dest;
    }

    private Bitmap rotateBitmap(Bitmap src, int orientation) {
	if (src == null) {
	    return null;

	}

	Bitmap dest = null;
	if (orientation != 0) {
	    Matrix mat = new Matrix();
	    mat.preRotate(orientation);

	    dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
		    src.getHeight(), mat, true);
	} else {
	    dest = src;
	}

	return dest;
    }

    /*
     * setting the bound of thumbnail size
     */
    private Bitmap resizeBitmap(Bitmap src, int w_threshold, int h_threshold) {
	if (src == null) {
	    return null;
	}

	// The longer side is capped at the threshold and the other scaled to match: 640x480 gives
	// 160x120, and 300x1200 gives 40x160.
	int w = src.getWidth();
	int h = src.getHeight();
	int w_resized = w;
	int h_resized = h;

	if (w > h) {
	    if (w > w_threshold) {
		w_resized = w_threshold;
	    }
	} else {
	    if (h > h_threshold) {
		h_resized = h_threshold;
	    }
	}
	// Adding 0.5 before the int cast rounds to nearest; images already within 160x160 keep their
	// size but are still passed to createScaledBitmap.
	if (w > w_threshold || h > h_threshold) {
	    if (w > h) {
		h_resized = (int) (((float) (h * w_resized) / w) + 0.5f);
	    } else {
		w_resized = (int) (((float) (w * h_resized) / h) + 0.5f);
	    }
	}
	return Bitmap.createScaledBitmap(src, w_resized, h_resized, true);

    }

    private Bitmap getThumbnail(Uri media_store_uri) {
	if (media_store_uri == null) {
	    return null;
	}
	// parseId reads the trailing numeric ID of the content URI, which is the image ID MediaStore
	// expects.
	long image_id = ContentUris.parseId(media_store_uri);
	Bitmap result = null;

	ContentResolver resolver = mServer.getContentResolver();
	if (resolver != null) {
	    result = MediaStore.Images.Thumbnails.getThumbnail(resolver,
		    image_id, MediaStore.Images.Thumbnails.MINI_KIND, null);
	}
	return result;
    }

    public static final String ORIENTATION = "orientation";

    private static class ThumbnailCache extends LinkedHashMap<Uri, byte[]> {
	private static final long serialVersionUID = -3816559757724495319L;
	int mCapacity = 0;

	public ThumbnailCache(int capacity) {
	    // The third argument true orders entries by access, so a get() counts as use and the least
	    // recently used thumbnail is evicted first.
	    super(capacity, 0.5f, true);
	    mCapacity = capacity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<Uri, byte[]> eldest) {
	    // Checked after each insertion, so the map never keeps more than mCapacity entries.
	    return (size() > mCapacity);
	}
    }

    @Override
    public String getFilePath() {
	// The thumbnail exists only in memory, so there is no file path to report.
	return null;
    }
}
