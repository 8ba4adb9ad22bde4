package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.Directory;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentListSpliter;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentSorter;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentXMLPrinter;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.FilterApplier;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.IHidden;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles ContentDirectory Browse for BrowseMetadata and BrowseDirectChildren. Any other
 * BrowseFlag, including a missing one, fails with 402.
 */
public class BrowseActionHandler implements IActionHandler {
    private MediaServer mServer = null;

    public BrowseActionHandler(MediaServer server) {
        mServer = server;
    }

    @Override
    public boolean handleAction(Action uAction, InetAddress localAddr) {
        boolean isSuccess = false;
        BrowseAction action = new BrowseAction(uAction);

        if (action.isMetadata()) {
            isSuccess = browseMetadataActionReceived(action, localAddr);
        } else if (action.isDirectChildren()) {
            isSuccess = browseDirectChildrenActionReceived(action, localAddr);
        }
        else {
            // Status codes follow UPnP: 402 means invalid args, 701 means no such object, and 709
            // means unsupported sort criteria.
            uAction.setStatus(402);
            return false;
        }

        return isSuccess;
    }

    private boolean browseMetadataActionReceived(BrowseAction action, InetAddress localAddr) {
        boolean isSuccess = false;

        // Get the ObjectID
        String objID = action.getObjectID();

        ObjectProperty object = mServer.findObjectByID(objID);
        // Hidden objects, and hidden directories, are answered exactly as if they did not exist,
        // so they cannot be reached by ID either.
        if (object == null || object instanceof IHidden
                || mServer.findDirectoryByID(objID) instanceof IHidden) {
            action.setStatus(701);
            return false;
        }

        // Refresh the object before printing the result
        object.update();

        // Update the object list according to requested filter
        String filterCondition = action.getFilter();
        // A null result means the filter could not be applied, and it is reported as an invalid
        // argument.
        object = FilterApplier.apply(object, filterCondition);
        if (object == null) {
            action.setStatus(402);
            return false;
        }

        // Print object as xml
        String resultString = "";
        // If the local address has no bound address, the result stays empty but the action still
        // succeeds.
        InetAddress localInetAddress = NetworkUtils.getBoundInetAddress(localAddr);
        if (localInetAddress != null) {
            resultString = ContentXMLPrinter.print(object,
                    localAddr,
                    mServer.getHTTPPort(),
                    mServer.getStreamingPort(localInetAddress
                            .getHostAddress()));
        }

        // Set action result as succeed
        action.setResult(resultString);
        // A metadata browse always describes exactly one object.
        action.setNumberReturned(1);
        action.setTotalMaches(1);
        action.setUpdateID(mServer.getSystemUpdateID());

        isSuccess = true;
        return isSuccess;
    }

    private boolean browseDirectChildrenActionReceived(BrowseAction action, InetAddress localAddr) {
        // Get the Directory by requested "ObjectID"
        String objID = action.getObjectID();
        boolean isSuccess = false;

        // An ID that is not found as a directory, or names a hidden one, gives 701.
        Directory dir = mServer.findDirectoryByID(objID);
        if (dir == null || dir instanceof IHidden) {
            action.setStatus(701);
            return isSuccess;
        }

        // Get all contents of the directory
        List<ObjectProperty> contentNodeList = new ArrayList<ObjectProperty>();
        // add child direcotry's objectnode at first
        Iterator<?> it = dir.getDirectories().iterator();
        while (it.hasNext()) {
            Directory cdir = (Directory) it.next();

            if(cdir instanceof IHidden) // do not add hidden object expose
                continue;

            ObjectProperty contentNode = cdir.toContentNode();

            contentNodeList.add(contentNode);
        }

        // add child item's objectnode to contentDirectory
        it = dir.getItems().iterator();
        while (it.hasNext()) {
            ObjectProperty cobject = (ObjectProperty) it.next();
            if(cobject instanceof IHidden) // do not add hidden object expose
                continue;
            contentNodeList.add(cobject);
        }

        // Sort the contents according to requested order
        String sortCriteria = action.getSortCriteria();
        boolean sortRet = ContentSorter.sort(contentNodeList, sortCriteria);
        if (sortRet == false) {
            action.setStatus(709);
            return isSuccess;
        }

        // Get Total Matches
        int totalMatch = contentNodeList.size();

        // Eliminate contents unmatched with requested start/count
        int start = action.getStartingIndex();
        int count = action.getRequestedCount();
        // TotalMatches is counted before splitting, so it covers every visible child, while
        // NumberReturned covers only the page. For example, 25 children with start 20 and count 10
        // give TotalMatches 25 and at most 5 returned.
        contentNodeList = ContentListSpliter.split(contentNodeList,
                start,
                count);
        // A null split result means the start/count pair was rejected, and it is reported as 402.
        if (contentNodeList == null) {
            action.setStatus(402);
            return isSuccess;
        }

        // Refresh every returned object before printing
        Iterator<?> itor = contentNodeList.iterator();
        // Only the returned page is refreshed, so the update cost follows the requested count
        // rather than the directory size.
        while(itor.hasNext()){
            ObjectProperty object = (ObjectProperty)itor.next();
            object.update();
        }

        // Update the object list according to requested filter
        String filterCondition = action.getFilter();
        // Filtering runs after paging, so it applies only to the objects being returned.
        contentNodeList = FilterApplier.apply(contentNodeList, filterCondition);

        // Print objects as xml
        String resultString = "";
        InetAddress localInetAddress = NetworkUtils.getBoundInetAddress(localAddr);
        if (localInetAddress != null) {
            resultString = ContentXMLPrinter.print(contentNodeList,
                    localAddr,
                    mServer.getHTTPPort(),
                    mServer.getStreamingPort(localInetAddress
                            .getHostAddress()));
        }

        // Set action result as succeed
        action.setResult(resultString);
        action.setNumberReturned(contentNodeList.size());
        action.setTotalMaches(totalMatch);
        action.setUpdateID(mServer.getSystemUpdateID());

        isSuccess = true;
        return isSuccess;
    }

    /**
     * Adds BrowseFlag and ObjectID accessors on top of the shared content request arguments.
     */
    private static class BrowseAction extends ContentRequestAction {
        public static final String OBJECT_ID = "ObjectID";
        public static final String BROWSE_FLAG = "BrowseFlag";
        public static final String BROWSE_METADATA = "BrowseMetadata";
        public static final String BROWSE_DIRECT_CHILDREN = "BrowseDirectChildren";

        BrowseAction(Action action){
            super(action);
        }

        public String getBrowseFlag() {
            return getArgumentValue(BROWSE_FLAG);
        }

        /**
         * equals is called on the constant, so a missing BrowseFlag yields false instead of
         * throwing.
         */
        public boolean isMetadata() {
            return BROWSE_METADATA.equals(getBrowseFlag());
        }

        public boolean isDirectChildren() {
            return BROWSE_DIRECT_CHILDREN.equals(getBrowseFlag());
        }

        public String getObjectID() {
            return getArgumentValue(OBJECT_ID);
        }
    }

}
