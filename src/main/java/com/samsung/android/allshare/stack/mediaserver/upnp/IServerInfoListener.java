/*
 * Callback told, as a boolean, whether the server has started.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

public abstract interface IServerInfoListener {
	public abstract void onServerStarted(boolean started);
}
