/*
 * Copy-on-write list that stores subscribers as Object. getSubscriber(n) logs and returns null
 * when get fails, for example for an index outside 0..size()-1, so callers must check for null.
 */
package com.samsung.android.allshare.stack.upnp.upnp.event;

import com.samsung.android.allshare.stack.util.DLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberList extends CopyOnWriteArrayList<Object> {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "SubscriberList";

	public Subscriber getSubscriber(int n) {
		Object sub = null;
		try {
			sub = get(n);
		} catch (Exception e) {
		    DLog.w(TAG, "getSubscriber", "getSubscriber Exception", e);
			return null;
		}

		return (Subscriber) sub;
	}
}
