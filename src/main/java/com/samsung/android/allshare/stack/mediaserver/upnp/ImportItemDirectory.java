/*
 * Keeps uploaded import items in a hidden directory and expires them in the background. Adding an
 * item starts a single worker thread if none is running. Once a second the worker ages each
 * unrestricted item, deletes the content of items that are removable and no longer postable, drops
 * them from the map and tells the destroy listener. The worker clears its own field and ends once
 * no item is removable, so the next addition starts a fresh worker. mMutex guards the add path
 * together with the worker's check of whether it should keep running.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import com.samsung.android.allshare.stack.mediaserver.upnp.object.IHidden;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ImportItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProperty;

import java.util.Iterator;

public class ImportItemDirectory extends Directory implements IHidden {
	/**
	 * Shared by addItemObject and the worker, so a worker deciding to stop and an addition
	 * restarting it cannot interleave.
	 */
	private Object mMutex = new Object();
	private IItemDestroyListener mDestroyListener = null;
	/**
	 * Non-null exactly while a worker is meant to run; the worker sets it back to null itself
	 * before exiting.
	 */
	private Thread mAutoDestroyWorker = null;

	public void setImportItemDestroyListener(IItemDestroyListener listener) {
		mDestroyListener = listener;
	}

	protected void notifyItemDestroyEvent(ImportItemObject item) {
		if (mDestroyListener != null) {
			mDestroyListener.onDestroy(item);
		}
	}

	public ImportItemDirectory(ContentDirectoryService cdir) {
		super("import", "import", "*/*");
	}

	/**
	 * Anything other than a non-null ImportItemObject is ignored, which lets the worker cast every
	 * stored item to ImportItemObject.
	 */
	public void addItemObject(ItemObject node) {
		if ((node == null) || (!(node instanceof ImportItemObject))) {
			return;
		}
		synchronized (mMutex) {
			super.addItemObject(node);
			startAutoDestroy();
		}
	}

	public void removeItemObject(ItemObject node) {
		if (node == null)
			return;

		// The destroy listener is told about any ImportItemObject passed here, whether or not the
		// map held it.
		super.removeItemObject(node);

		if ((node instanceof ImportItemObject))
			notifyItemDestroyEvent((ImportItemObject) node);
	}

	// Runs until no removable item is left, deleting expired items once a second
	private void startAutoDestroy() {
		// A second call while a worker runs does nothing, so at most one worker exists at a time
		// through this path.
		if (mAutoDestroyWorker == null) {
			mAutoDestroyWorker = new Thread() {
				private static final int DEFAULT_SLEEP_TIME = 1000;

				public void run() {
					// Overrides the name set before start().
					setName("CDS Autodestroy Worker");
					for (;;) {
						synchronized (mMutex) {
							if (mAutoDestroyWorker == null) {
								break;
							}

							Iterator<ItemObject> iteratorItems = getItems().iterator();
							boolean hasRemovableItem = false;
							while (iteratorItems.hasNext()) {
								ImportItemObject item = (ImportItemObject) iteratorItems.next();
								if (item.isRemovable()) {
									hasRemovableItem = true;
									break;
								}
							}

							// With no removable item left, the worker clears the field while still
							// holding the lock, so a concurrent add sees null and starts a new
							// worker.
							if (!hasRemovableItem) {
								mAutoDestroyWorker = null;
								break;
							}
						}
						// One timestamp per pass, so every item in the pass is aged against the
						// same time.
						long currTime = System.currentTimeMillis();
						Iterator<ItemObject> it = getModifiableItems()
								.iterator();

						while (it.hasNext()) {
							ImportItemObject item = (ImportItemObject) it
									.next();
							// Restricted items are neither aged nor removed.
							if (item.getRestricted())
								continue;
							item.reduceLifeTime(currTime);
							// An item is removed only when it is removable and can no longer be
							// posted to. Its stored content is deleted first, then it is dropped
							// from the map.
							if ((!item.isPostAble()) && (item.isRemovable())) {
								ResourceProperty resourceProperty = item
										.getDefaultResource();

								if (resourceProperty != null) {
									resourceProperty.deleteContent();
								}

								it.remove();

								notifyItemDestroyEvent(item);

							}

						}

						try {
							sleep(DEFAULT_SLEEP_TIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			mAutoDestroyWorker.setName("ImportItem Auoto Destroyer");
			mAutoDestroyWorker.start();
		}
	}

	public boolean update() {
		return false;
	}

	public static abstract interface IItemDestroyListener {
		public abstract void onDestroy(ItemObject item);
	}
}
