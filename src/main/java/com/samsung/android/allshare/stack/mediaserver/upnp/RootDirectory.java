/*
 * Top directory, with id "0" and all MIME types accepted; its title is always "Root".
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

public class RootDirectory extends Directory {
	public RootDirectory(String name) {
		super("0", name, "*/*");

		setFriendlyName("Root");
	}

	public boolean update() {
		return false;
	}
}
