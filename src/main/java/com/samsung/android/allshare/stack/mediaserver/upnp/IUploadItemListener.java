/*
 * Callbacks for an upload request being made, finishing with an item and file, or failing. Each
 * request exposes the sending device's name and a title.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;

import java.io.File;

public abstract interface IUploadItemListener {
	public abstract void onRequested(UploadRequest request);

	public abstract void onFinished(UploadRequest request,
			ItemObject item, File file);

	public abstract void onFailed(UploadRequest request);

	public static abstract class UploadRequest {
		public abstract String getDeviceName();

		public abstract String getTitle();
	}
}
