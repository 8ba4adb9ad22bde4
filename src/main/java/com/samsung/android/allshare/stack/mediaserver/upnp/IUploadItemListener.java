package com.samsung.android.allshare.stack.mediaserver.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;

import java.io.File;

/**
 * Upload callbacks: request received, finished with stored item and file, or failed.
 */
public abstract interface IUploadItemListener {
	public abstract void onRequested(UploadRequest paramUploadRequest);

	public abstract void onFinished(UploadRequest paramUploadRequest,
			ItemObject paramItemObject, File paramFile);

	public abstract void onFailed(UploadRequest paramUploadRequest);

	public static abstract class UploadRequest {
		public abstract String getDeviceName();

		public abstract String getTitle();
	}
}
