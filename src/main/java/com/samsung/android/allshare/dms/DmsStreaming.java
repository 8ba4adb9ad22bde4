/*
 * Wraps the native streaming server in a lazily created singleton that tracks whether the core is
 * initialised and whether the server is started. The private constructor loads the native library
 * once, and initialize() refuses to call native code if that load failed. Server start and stop,
 * port lookup and download URI registration forward to DMSStreamingNativeAPI and log non-zero
 * error codes. Listeners are kept in static fields, so the static on* methods reach whichever
 * listener was registered last, whatever instance registered it.
 */
package com.samsung.android.allshare.dms;

import com.samsung.android.allshare.stack.util.DLog;

public class DmsStreaming {
	private static final String LOG_TAG = "DmsStreaming";
	private static DmsStreaming instance = null;
	/**
	 * Static, so setRequestReceivedListener replaces the listener for every caller rather than per
	 * instance.
	 */
	private static IRequestReceivedListener requestReceivedListener = null;
	private static IRvfSessionListener rvfSessionListener = null;
	private boolean isInitialized = false;
	/**
	 * Set only by the constructor; initialize() checks it before calling native code, since native
	 * calls need the library loaded.
	 */
	private boolean libraryLoaded = false;
    private boolean isServerStarted = false;
    
	public static class ErrorCode {
		public static final int SUCCESS = 0;
		public static final int COMMON_FAIL = 1;
		public static final int STREAMING_ALREADY_START = 2;
	}
	
	/**
	 * Private so getInstance() is the way to obtain the object and the library load runs once.
	 */
	private DmsStreaming() {
		try {
			System.loadLibrary("asf_mediaserver");
			libraryLoaded = true;
		} catch (Exception e) {
			this.libraryLoaded = false;
			DLog.w(LOG_TAG, "DmsStreaming", "loadLibrary failure!", e);
		} catch (UnsatisfiedLinkError e) {
			this.libraryLoaded = false;
			DLog.w(LOG_TAG, "DmsStreaming", "loadLibrary failure!", e);
		}
	}
	
	/**
	 * Synchronized so two threads calling this at the same time cannot both see null and create
	 * two instances.
	 */
	public synchronized static DmsStreaming getInstance() {
		if (instance == null) {
			instance = new DmsStreaming();
		}
		return instance;
	}

	/**
	 * Returns STREAMING_ALREADY_START (2) on a repeat call, COMMON_FAIL (1) if the library did not
	 * load, otherwise the native result; the flag flips only when that result is 0.
	 */
	public int initialize() {
		int error_code = ErrorCode.SUCCESS;
		if (this.isInitialized) {
			error_code = ErrorCode.STREAMING_ALREADY_START;
		} else {
			if (!this.libraryLoaded) {
				error_code = ErrorCode.COMMON_FAIL;
			} else {
				error_code = DMSStreamingNativeAPI.InitializeCore();
				if (error_code != ErrorCode.SUCCESS) {
					DLog.i(LOG_TAG, "Initialize", "Initialize AllShareFrameworkCore failed!");
				} else {
					this.isInitialized = true;
					DLog.i(LOG_TAG, "Initialize", "Initialize the AllShareFrameworkCore successfully!");
				}
			}
		}
		return error_code;
	}
	
	public int terminate() {
		int error_code = ErrorCode.SUCCESS;
        // Terminating when never initialised is treated as success without touching native code.
        if(!this.isInitialized) {
            error_code = ErrorCode.SUCCESS;
        } else {
        	 error_code = DMSStreamingNativeAPI.TerminateCore();
             if (error_code != ErrorCode.SUCCESS) {
               DLog.i(LOG_TAG, "Terminate", "Terminate AllShareFrameworkCore failed!");
             } else {
                    this.isInitialized = false;
                    DLog.i(LOG_TAG, "Terminate", "Terminate AllShareFrameworkCore successfully!");
             }
        }
        return error_code;
     }  

	/**
	 * Unlike stopServer, no guard against an already started server; the native result decides and
	 * the flag is set only on 0.
	 */
	public int startServer() {
		int error_code = ErrorCode.SUCCESS;
		error_code = DMSStreamingNativeAPI.StartStreamingServer();
		if(error_code != ErrorCode.SUCCESS) {
			DLog.i(LOG_TAG, "StartServer", "StartStreamingServer failed!!! Error code = " + error_code);
		} else {
			this.isServerStarted = true;
			DLog.i(LOG_TAG, "StartServer", "StartStreamingServer successfully!!!");
		}
		return error_code;
	}

	public int stopServer() {
		 int error_code = ErrorCode.SUCCESS;
        // Skips the native call if startServer never succeeded, returning SUCCESS.
        if(!this.isServerStarted) {
            error_code = ErrorCode.SUCCESS;
        } else {
        	error_code = DMSStreamingNativeAPI.StopStreamingServer();
            if(error_code != ErrorCode.SUCCESS)
            	DLog.e(LOG_TAG, "stopServer", "StopStreamingServer failed!!! Error code = " + error_code);
            else{
	            	this.isServerStarted = false;
	    			DLog.e(LOG_TAG, "stopServer", "StopStreamingServer successfully!!!");
            }
        }
        return error_code;
	}

	public int getStreamingPort(String ipaddress, PortID port_number) {
		// -1 is returned for null arguments, distinct from the ErrorCode values.
		int error_code = -1;
		if (ipaddress == null || port_number == null) {
			DLog.e(LOG_TAG, "getStreamingPort", "GetStreamingPort failed!!! Argument null");
		} else {
			error_code = DMSStreamingNativeAPI.GetStreamingPort(ipaddress, port_number);
			if (error_code != ErrorCode.SUCCESS) {
				DLog.e(LOG_TAG, "getStreamingPort", "GetStreamingPort failed!!! Error code = " + error_code);
			}
		}
		return error_code;
	}
		
	public int setDownloadUri(String uri, String filepath, long filesize) {
		// A null uri or filepath returns -1 without a native call; filesize is passed through
		// unchecked.
		int error_code = -1;
		if (uri != null && filepath != null) {
			error_code = DMSStreamingNativeAPI.SetDownloadUri(uri, filepath, filesize);
			if (error_code != ErrorCode.SUCCESS) {
				DLog.e(LOG_TAG, "setDownloadUri", "SetDownloadUri failed!!! Error code = " + error_code);
			}
		}
		return error_code;
	}

	public void setRequestReceivedListener(IRequestReceivedListener listener) {
		requestReceivedListener = listener;
	}

	/**
	 * Returns the listener's DMSItem, or null when no listener is set or it returned null; an
	 * empty file path is only logged, and the item is still returned.
	 */
	static public DMSItem onRequestReceived(String uri) {
		DMSItem item_value = null;
		if (requestReceivedListener  == null) {
			DLog.e(LOG_TAG, "onRequestReceived", "SetRequestReceivedListener is not done");
			item_value = null;
		} else {
			item_value = requestReceivedListener.onRequestReceived(uri);
			if (item_value == null) {
				DLog.e(LOG_TAG, "onRequestReceived", "item_value is null!!!!!!");
				item_value = null;
			} else  {
				if (item_value.file_path == null || item_value.file_path.isEmpty()) {
					DLog.e(LOG_TAG, "onRequestReceived", "Filepath is empty!!!!!!");

				}			
			}
		}
		return item_value;
	}
	
	static public void onFileReceiveCompleted(String uri, String filepath) {
		if (requestReceivedListener == null) {
			DLog.e(LOG_TAG, "onFileReceiveCompleted", "SetRequestReceivedListener is not done");
		} else {
			requestReceivedListener.onFileReceiveCompleted(uri, filepath);
		}
	}

	static public void onFileReceiveFailed(String uri, String filepath) {
		if (requestReceivedListener == null) {
			DLog.e(LOG_TAG, "onFileReceiveFailed", "SetRequestReceivedListener is not done");
		} else {
			requestReceivedListener.onFileReceiveFailed(uri, filepath);
		}
	}
	
	static public void onFileReceiveProgressUpdated(String uri, String filepath, long received_size, long total_size) {
		if (requestReceivedListener == null) {
			DLog.e(LOG_TAG, "onFileReceiveProgressUpdated", "SetRequestReceivedListener is not done");
		} else {
			requestReceivedListener.onFileReceiveProgressUpdated(uri, filepath, received_size, total_size);
		}
	}

	/**
	 * The listener is stored before the native listener starts, so a session event raised right
	 * away can already find it.
	 */
	public void startRvfSessionListener(IRvfSessionListener listener) {
		rvfSessionListener = listener;
		DMSStreamingNativeAPI.StartRvfSessionListener();
	}

	/**
	 * Clearing the field first means later session callbacks log and return instead of reaching
	 * the old listener.
	 */
	public void stopRvfSessionListener() {
		rvfSessionListener = null;
		DMSStreamingNativeAPI.StopRvfSessionListener();
	}

	static public void onRvfSessionCreated() {
		// Read into a local once so a concurrent stopRvfSessionListener cannot null the field
		// between the check and the call.
		IRvfSessionListener listener = rvfSessionListener;
		if (listener == null) {
			DLog.e(LOG_TAG, "onRvfSessionCreated", "SetRvfSessionListener is not done");
		} else {
			listener.onRvfSessionCreated();
		}
	}

	static public void onRvfSessionClosed() {
		IRvfSessionListener listener = rvfSessionListener;
		if (listener == null) {
			DLog.e(LOG_TAG, "onRvfSessionClosed", "SetRvfSessionListener is not done");
		} else {
			listener.onRvfSessionClosed();
		}
	}

	public boolean doesRvfSessionExist() {
		boolean result = DMSStreamingNativeAPI.DoesRvfSessionExist();
		DLog.i(LOG_TAG, "DoesRvfSessionExist", "dmsStreamingDoesRvfSessionExist result!!! = " + result);
		return result;
	}

	public interface IRequestReceivedListener {
		public DMSItem onRequestReceived(String uri) ;
		public void onFileReceiveCompleted(String uri, String filepath);
		public void onFileReceiveFailed(String uri, String filepath);
		public void onFileReceiveProgressUpdated(String uri, String filepath, long received_size, long total_size);
	}

	public interface IRvfSessionListener {
		public void onRvfSessionCreated();
		public void onRvfSessionClosed();
	}

	public void onStartRecording() {
		DMSStreamingNativeAPI.OnStartRecording();
	}

	public void onStopRecording() {
		DMSStreamingNativeAPI.OnStopRecording();
	}
};
