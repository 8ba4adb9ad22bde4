/*
 * Copy-on-write list that rejects duplicates. add returns false when an equal object is already
 * present; otherwise it appends the object.
 */
package com.samsung.android.allshare.stack.upnp.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerList extends CopyOnWriteArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public ListenerList() {
    }

    @Override
    public synchronized boolean add(Object obj) {
        return this.indexOf(obj) >= 0 ? false : super.add(obj);
    }
}
