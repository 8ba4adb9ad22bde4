/*
 * Mutable holder for a port number, starting at 0.
 */
package com.samsung.android.allshare.dms;

public class PortID {
	public int port_number;
	
	public PortID() {
		port_number = 0;
	}

}
