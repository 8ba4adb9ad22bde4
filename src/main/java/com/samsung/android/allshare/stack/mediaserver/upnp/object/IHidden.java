/*
 * Marker with no members: properties implementing it are skipped when content is printed or
 * filtered.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

public interface IHidden {
}
