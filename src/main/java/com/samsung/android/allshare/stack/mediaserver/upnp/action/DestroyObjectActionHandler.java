/*
 * Handles a destroy-object request. It looks up the object named by the ObjectID argument. If none
 * is found it rejects the request with UPnP error 402, and if the object is marked restricted it
 * rejects it with 711. Otherwise, for an item object, it detaches the item from its parent
 * directory, bumps the system update ID and deletes the content behind the item's default
 * resource. Objects that are not items pass both checks and report success without being changed.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.ContentDirectoryService;
import com.samsung.android.allshare.stack.mediaserver.upnp.Directory;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProperty;
import com.samsung.android.allshare.stack.upnp.upnp.Action;

import java.net.InetAddress;

public class DestroyObjectActionHandler implements IActionHandler {

    public static final String OBJECT_ID = "ObjectID";
    public static final String RESULT = "Result";
    public static final String ELEMENTS = "Elements";
    public static final String CONTAINER_ID = "ContainerID";
    public static final String CONTAINER_ID_DLNA = "DLNA.ORG_AnyContainer";
    private ContentDirectoryService mCDS = null;

    public DestroyObjectActionHandler(ContentDirectoryService cds) {
        mCDS = cds;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        boolean result = false;
        String id = action.getArgumentValue(OBJECT_ID);
        ObjectProperty media = mCDS.findObjectByID(id);
        if (media == null) {
            // With no object found, nothing is touched and false is returned.
            action.setStatus(402, "No such object");
        } else if (media.getRestricted()) {
            action.setStatus(711, "Restricted object");
        } else {
            if(media instanceof ItemObject) {
                String parentId = ((ItemObject) media).getParentID();
                // The parent is looked up by the ID the item itself stores, so an item whose
                // parent ID matches no directory skips the detach step below.
                Directory dir = mCDS.findDirectoryByID(parentId);
                if (dir != null) {
                    dir.removeItemObject((ItemObject) media);
                    // The update ID is bumped only when the item was actually detached from a
                    // directory, so clients comparing it see that the tree changed; an item with
                    // no matching parent skips this but still has its content deleted.
                    mCDS.updateSystemUpdateID();
                }
                ResourceProperty res = ((ItemObject) media).getDefaultResource();
                // An item with no default resource is still removed from its directory; only the
                // content deletion is skipped.
                if(res != null) {
                    res.deleteContent();
                }
            }
            result = true;
        }

        return result;
    }

}
