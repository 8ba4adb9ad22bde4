/*
 * Callback for incoming connection requests; each request exposes the user agent, target host,
 * port, address and MAC address.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import java.net.InetAddress;

public abstract interface IConnectionListener {
	public abstract void onConnectionRequest(ConnectionRequest request);

	public static abstract class ConnectionRequest {
		public abstract String getUserAgent();

		public abstract String getTargetHost();

		public abstract int getTargetPort();

		public abstract InetAddress getTargetInetAddr();

		public abstract String getMacAddress();
	}
}
