package com.samsung.android.allshare.stack.mediaserver.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.util.DLog;

public class DefaultUploadRequest extends IUploadItemListener.UploadRequest {
	private String mDeviceName = "";
	private Object mWaitObject = null;
	private UploadRequestSate mUploadRequestSate = UploadRequestSate.UNDEFINED;

	private final ItemObject mItemObject;

	public static enum UploadRequestSate {
		UNDEFINED, ALLOWED, REJECTED
	}

	private DefaultUploadRequest(String deviceName, ItemObject item,
			Object waitObj) {
		mDeviceName = deviceName;
		mItemObject = item;
		mWaitObject = waitObj;
	}

	/**
	 * Returns null if deviceName, item or waitObj is null. Otherwise objectId is written into the
	 * caller's item before it is wrapped, so the item is changed.
	 */
	public static DefaultUploadRequest create(String deviceName,
			String objectId, ItemObject item, Object waitObj) {
		if ((deviceName == null) || (item == null) || (waitObj == null)) {
			return null;
		}

		item.setID(objectId);

		return new DefaultUploadRequest(deviceName, item, waitObj);
	}

	/**
	 * Identity is the wrapped item's hash, and equals() compares only these hashes.
	 */
	public int hashCode() {
		return mItemObject == null ? 0 : mItemObject.hashCode();
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;

		if ((o == null) || !(o instanceof DefaultUploadRequest)) {
			return false;
		}

		DefaultUploadRequest req = (DefaultUploadRequest) o;
		return hashCode() == req.hashCode();
	}

	public String toString() {
		if (mItemObject != null) {
			return "From: " + mDeviceName + ":" + mItemObject.getTitle() + ":"
					+ mUploadRequestSate;
		}

		return "From: " + mDeviceName;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public String getTitle() {
		return mItemObject.getTitle();
	}

	public UploadRequestSate getState() {
		return mUploadRequestSate;
	}

	ItemObject getImportItemObject() {
		return mItemObject;
	}

	void setState(UploadRequestSate state) {
		mUploadRequestSate = state;
	}

	/**
	 * Wakes every thread waiting on the wait object, not only the ones waiting for this request.
	 */
	void notifyEvent() {
		synchronized (mWaitObject) {
			mWaitObject.notifyAll();
		}
	}

	/**
	 * Returns at once once the state is ALLOWED or REJECTED. Otherwise it waits until a decision
	 * or the timeout in ms; 0 waits with no limit. The state is read under the wait object's lock,
	 * so a decision made just before the wait is not missed, and a wakeup without one waits on for
	 * the rest of the timeout. An interrupt is logged and ends the wait.
	 */
	public void waitEvent(long timeout) {
		long end = System.currentTimeMillis() + timeout;

		synchronized (mWaitObject) {
			try {
				while (mUploadRequestSate.compareTo(UploadRequestSate.UNDEFINED) == 0) {
					long left = (timeout == 0) ? 0 : end - System.currentTimeMillis();
					if (timeout != 0 && left <= 0)
						break;
					mWaitObject.wait(left);
				}
			} catch (InterruptedException e) {
				DLog.w("DefaultUploadRequest", "waitEvent",
						"Got interruptedException : ", e);
			}
		}
	}
}
