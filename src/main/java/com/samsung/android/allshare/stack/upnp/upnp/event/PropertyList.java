/*
 * Copy-on-write list of Property elements; getProperty(n) is a plain get, so an index outside
 * 0..size()-1 throws.
 */
package com.samsung.android.allshare.stack.upnp.upnp.event;

import java.util.concurrent.CopyOnWriteArrayList;

public class PropertyList extends CopyOnWriteArrayList<Property> {
	private static final long serialVersionUID = 1L;

	public static final String ELEM_NAME = "PropertyList";

	public Property getProperty(int n) {
		return get(n);
	}
}
