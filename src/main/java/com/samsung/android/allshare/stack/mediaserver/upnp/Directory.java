/*
 * Models one container in a content directory tree. Each Directory wraps a ContainerObject that
 * carries its id, title, parent id and child count, keeps its sub-directories in a list and keeps
 * its items in a TreeMap keyed by item id. Adding or removing a sub-directory or an item keeps the
 * container's child count in step. Item additions and successful removals notify an optional
 * listener. Lookups by id or MIME type walk the tree from this node downward, and subclasses
 * supply update().
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContainerObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.IHidden;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.util.DLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public abstract class Directory {
	private ContainerObject mContentNode = null;
	/**
	 * Replaced by the constructor; the MIME lookups use only the text before the first '/'.
	 */
	private String mMimeType = "*/*";

	/**
	 * List order is the order in which the lookups below visit sub-directories.
	 */
	ArrayList<Directory> mDirectoryList = new ArrayList<Directory>();
	/**
	 * Holds one item per id, and iteration follows the string order of the ids.
	 */
	private TreeMap<String, ItemObject> mItemMap = new TreeMap<String, ItemObject>();
	private IDirectoryChangedListener mListener = null;

	public Directory(String id, String name, String mimeType) {
		mMimeType = mimeType;

		mContentNode = new ContainerObject(id, name);
		mContentNode.setChildCount(0);

		mContentNode.setTitle(name);
		mContentNode.setID(id);
		// Stays "-1" until a parent's addDirectory overwrites it with the parent's id.
		mContentNode.setParentID("-1");
		mContentNode.setUPnPClass("object.container");
	}

	public String getUPnPClass() {
		return mContentNode.getUPnPClass();
	}

	public abstract boolean update();

	public ObjectProperty toContentNode() {
		return mContentNode;
	}

	public final void setFriendlyName(String name) {
		mContentNode.setTitle(name);
	}

	public String getFriendlyName() {
		return mContentNode.getTitle();
	}

	public final void setParentID(String id) {
		mContentNode.setParentID(id);
	}

	public String getParentID() {
		return mContentNode.getParentID();
	}

	public final void setID(String id) {
		mContentNode.setID(id);
	}

	public String getID() {
		return mContentNode.getID();
	}

	public final void setRestricted(boolean restrict) {
		mContentNode.setRestricted(restrict);
	}

	public final void setSearchable(int value) {
		mContentNode.setSearchable(value);
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setType(String mime) {
		mMimeType = mime;
	}

	/**
	 * Points the child's parent id at this directory before listing it, and adds one to the
	 * container's child count.
	 */
	public final void addDirectory(Directory dir) {
		dir.setParentID(getID());
		mDirectoryList.add(dir);
		adjustChildCount(1);
	}

	public final void removeDirectory(Directory dir) {
		mDirectoryList.remove(dir);
		adjustChildCount(-1);
	}

	public final ArrayList<Directory> getDirectories() {
		return mDirectoryList;
	}

	/**
	 * Searches depth-first in list order, checking each child's id before descending into it, so
	 * the first match in that order wins. A null or empty id returns null.
	 */
	public final Directory getDirectoryByID(String id) {
		if ((id == null) || (id.isEmpty())) {
			return null;
		}

		if (id.equals(getID())) {
			return this;
		}

		ArrayList<Directory> dirs = getDirectories();
		for (Directory d : dirs) {
			if (id.equals(d.getID())) {
				return d;
			}

			Directory dir = d.getDirectoryByID(id);
			if (dir != null) {
				return dir;
			}
		}
		return null;
	}

	public final ArrayList<Directory> getDirectoriesByMimeType(String mime) {
		if ((mime == null) || (mime.isEmpty())) {
			return null;
		}

		ArrayList<Directory> result = new ArrayList<Directory>();
		ArrayList<Directory> dirs = getDirectories();
		for (Directory d : dirs) {
			String majorType = d.getMimeType();
			int index = majorType.indexOf("/");

			majorType = majorType.substring(0, index).trim();
			if (mime.startsWith(majorType))
				result.add(d);
		}
		return result;
	}

	/**
	 * Unlike the list variant, this skips IHidden children and treats a "*" major type as matching
	 * any mime. It returns the first direct child that passes, in list order.
	 */
	public final Directory getDirectoryByMimeType(String mime) {
		if ((mime == null) || (mime.isEmpty())) {
			return null;
		}

		ArrayList<Directory> dirs = getDirectories();
		for (Directory d : dirs) {
			if (d instanceof IHidden)
				continue;

			String majorType = d.getMimeType();
			int index = majorType.indexOf("/");
			majorType = majorType.substring(0, index).trim();

			if ((mime.startsWith(majorType))
					|| (majorType.equals("*"))) {
				return d;
			}
		}

		return null;
	}

	/**
	 * Checks this directory's own map first, then each sub-directory recursively in list order.
	 * Returns null when no directory holds the id.
	 */
	public final ItemObject getItemByID(String id) {
		ItemObject item = mItemMap.get(id);

		if (item == null) {
			Iterator<Directory> iterator = getDirectories().iterator();
			while (iterator.hasNext()) {
				Directory directory = iterator.next();

				item = directory.getItemByID(id);

				if (item != null) {
					return item;
				}
			}

			return null;
		}

		return item;
	}

	/**
	 * Read-only view backed by the map, so it reflects later additions and removals.
	 */
	public final Collection<ItemObject> getItems() {
		Collection<ItemObject> items = mItemMap.values();
		return Collections.unmodifiableCollection(items);
	}

	/**
	 * Removals made through this view or its iterator bypass adjustChildCount and the change
	 * listener.
	 */
	protected final Collection<ItemObject> getModifiableItems() {
		return mItemMap.values();
	}

	public void removeItemObject(ItemObject node) {
		if (mItemMap.remove(node.getID()) != null) {
			adjustChildCount(-1);
			notifiyDirectoryChanged();
		}
	}

	public void addItemObject(ItemObject node) {
		// The parent id is set before storing. An existing entry with the same id is replaced, and
		// the listener is notified in both cases.
		node.setParentID(getID());
		// only a newly added id increases the child count
		if (mItemMap.put(node.getID(), node) == null) {
			adjustChildCount(1);
		}

		notifiyDirectoryChanged();
	}

	protected final TreeMap<String, ItemObject> getItemMap() {
		return mItemMap;
	}

	/**
	 * Synchronized so that concurrent read-modify-write updates of the count are not lost.
	 */
	protected final synchronized void adjustChildCount(int difference) {
		int count = mContentNode.getChildCount();
		mContentNode.setChildCount(count + difference);
	}

	protected final synchronized void setChildCount(int count) {
		mContentNode.setChildCount(count);
	}

	public final void setOnDirectoryChangedListener(IDirectoryChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Catching both Exception and Error keeps a failing listener from aborting the add or remove
	 * that triggered it.
	 */
	protected void notifiyDirectoryChanged() {
		if (mListener != null)
			try {
				mListener.onChange();
			} catch (Exception e) {
				DLog.w("Directory", "notifiyDirectoryChanged", "Got Exception when IDirectoryChangedListener onchange : ", e);
			} catch (Error e) {
				DLog.w("Directory", "notifiyDirectoryChanged", "Got ERROR when IDirectoryChangedListener onchange : ", e);
			}
	}

	public static abstract interface IDirectoryChangedListener {
		public abstract void onChange();
	}
}
