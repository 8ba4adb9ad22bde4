/*
 * Handles a CreateObject request by turning the DIDL-Lite item in Elements into an import item,
 * asking the upload listener to approve it, and then publishing it in the server's import
 * directory under a generated ID. The steps run in a fixed order: container check, parsing,
 * approval wait, storage check, directory insert, XML result, then system update ID and download
 * URI. Status 713, 712, 402 or the action-failed code marks which step refused the request, and
 * each explicit refusal after the listener was asked is also reported to it through onFailed.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import android.os.StatFs;

import com.samsung.android.allshare.stack.mediaserver.upnp.DefaultUploadRequest;
import com.samsung.android.allshare.stack.mediaserver.upnp.Directory;
import com.samsung.android.allshare.stack.mediaserver.upnp.IUploadItemListener;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;
import com.samsung.android.allshare.stack.mediaserver.upnp.UPnPDefines;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentXMLPrinter;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ImportItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.Property;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.UPnP;
import com.samsung.android.allshare.stack.upnp.upnp.UPnPErrorCode;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;
import com.samsung.android.allshare.stack.upnp.xml.Node;
import com.samsung.android.allshare.stack.upnp.xml.Parser;
import com.samsung.android.allshare.stack.upnp.xml.ParserException;

import java.net.InetAddress;

public class CreateObjectActionHandler implements IActionHandler {

    private static final String SEC_DEVICENAME = "sec:uploadDeviceName";

    private MediaServer mServer = null;
    private IUploadItemListener mOnUploadItemListener = null;

    public CreateObjectActionHandler(MediaServer server) {
        mServer = server;
        // The listener is taken from the server only when the server implements
        // IUploadItemListener; otherwise the field stays null.
        if (server instanceof IUploadItemListener)
            mOnUploadItemListener = (IUploadItemListener) server;
    }

    @Override
    public boolean handleAction(Action uAction, InetAddress localAddr) {
        CreateObjectAction action = new CreateObjectAction(uAction);

        return createActionReceived(action, localAddr);
    }

    private boolean hasEnoughStorage(ImportItemObject importItem) {
        Property prop = importItem.getProperty(UPnPDefines.RES);

        // With no res property or an empty size attribute, the required size stays 0, so any free
        // space above zero is enough.
        Long resSize = 0l;
        if (prop != null) {
            String strSize = prop.getAttributeValue(UPnPDefines.RES_SIZE);
            if (strSize != null && strSize.length() != 0)
                resSize = Long.parseLong(strSize);
        }

        StatFs stat = new StatFs(mServer.getUploadPath().getAbsolutePath());
        // The cast widens before multiplying, so 4096-byte blocks times 1,000,000 free blocks
        // gives 4,096,000,000 instead of wrapping past the int maximum of 2,147,483,647.
        long space = (long)stat.getBlockSize() * stat.getAvailableBlocks();
        // The comparison is strict: free space exactly equal to the stated size counts as not
        // enough.
        if (space > resSize)
            return true;

        return false;
    }

    private boolean createActionReceived(CreateObjectAction action, InetAddress localAddr) {

        if (action == null) {
            return false;
        }

        // Uploads are only accepted into "DLNA.ORG_AnyContainer"
        if (action.isAnyContainer() == false) {
            action.setStatus(713, "Restricted Parent Object");
            return false;
        }

        Parser parser = UPnP.getXMLParser();

        Node rootNode;
        try {
            // Any ParserException or other exception from here to the end of the try block ends in
            // the shared 402 status at the bottom, including a non-numeric res size from
            // hasEnoughStorage.
            rootNode = parser.parse(action.getElements());

            Node itemNode = null;
            if (rootNode != null) {
                itemNode = rootNode.getNode("item");
            }

            if (itemNode == null) {
                action.setStatus(712, "Bad Metadata");
                return false;
            }

            ImportItemObject importItemLeaf = ImportItemObject
                    .createImportItemNode(itemNode);
            if (importItemLeaf == null) {
                action.setStatus(712, "Bad Metadata");
                return false;
            }

            String deviceName = getDeviceName(itemNode, localAddr.getHostAddress());

            // Concatenated as strings, not added: a title hash of -42 and a clock of 9000 ms give
            // "-429000". The same value becomes the content URL, the returned ObjectID and the
            // /media/ download path.
            String randomID = "" + importItemLeaf.getTitle().hashCode()
                    + System.currentTimeMillis();
            DefaultUploadRequest uploadRequest = DefaultUploadRequest.create(deviceName, randomID, importItemLeaf,
                    new Object());
            if (uploadRequest == null) {
                return false;
            }
            mOnUploadItemListener.onRequested(uploadRequest);
            // Blocks this thread for up to 30,000 ms while the listener decides; the state read
            // next is whatever the request holds when the wait ends.
            uploadRequest.waitEvent(30L * 1000L);
            // Only REJECTED and UNDEFINED stop the upload here; every other state lets it proceed.
            switch (uploadRequest.getState()) {
                case REJECTED :
                case UNDEFINED :
                    action.setStatus(402);
                    mOnUploadItemListener.onFailed(uploadRequest);
                    return false;
                default :
                    break;
            }

            // Set before printing, so the Result XML can carry the content URL built from
            // randomID.
            importItemLeaf.setImportResourceUri(MediaServerUris.getContentURL(randomID));

            importItemLeaf.update();
            // has enough storage?
            if (hasEnoughStorage(importItemLeaf) == false) {
                // Every failure after onRequested also reports onFailed to the listener.
                action.setStatus(UPnPErrorCode.ACTIONFAILEDRESPONSE);
                mOnUploadItemListener.onFailed(uploadRequest);
                return false;
            }

            Directory importDir = mServer.getImportDirectory();
            if (importDir == null) {
                action.setStatus(402);
                mOnUploadItemListener.onFailed(uploadRequest);
                return false;
            }

            importDir.addItemObject(importItemLeaf);

            // Print object as xml
            String resultString = "";

            InetAddress localInetAddress = NetworkUtils.getBoundInetAddress(localAddr);
            // Without a bound local address the Result stays an empty string, yet the call still
            // succeeds with the ObjectID set.
            if(localInetAddress != null) {
                resultString = ContentXMLPrinter.print(importItemLeaf, localAddr, mServer.getHTTPPort(),
                        mServer.getStreamingPort(localInetAddress.getHostAddress()));
            }

            // Set action result as succeed
            action.setObjectID(randomID);
            action.setResult(resultString);

            // The system update ID changes only on success, after the item has been added to the
            // import directory.
            mServer.updateSystemUpdateID();
            mServer.setDownloadUri(importItemLeaf, "/media/" + randomID);
            return true;
        } catch (ParserException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        action.setStatus(402);
        return false;
    }

    /**
     * Prefers a non-empty sec:uploadDeviceName from the item; otherwise the requester's host
     * address passed in is used as the name.
     */
    private static String getDeviceName(Node itemNode, String hostname) {
        Node deviceNameNode = itemNode.getNode(SEC_DEVICENAME);
        if (deviceNameNode != null) {
            String deviceName = deviceNameNode.getValue();
            if (deviceName != null && !deviceName.isEmpty()) {
                hostname = deviceName;
            }
        }
        return hostname;
    }

    private static class CreateObjectAction extends Action {

        public static final String CONTAINER_ID = "ContainerID";
        public static final String OBJECT_ID = "ObjectID";
        public static final String ELEMENTS = "Elements";
        public static final String RESULT = "Result";

        public static final String CONTAINER_ID_DLNA = "DLNA.ORG_AnyContainer";

        public CreateObjectAction(Action action) {
            super(action);
        }

        public boolean isAnyContainer() {
            // Compared against the exact, case-sensitive string DLNA.ORG_AnyContainer; any other
            // ContainerID, such as "0", is refused with 713 by the caller.
            return getContainerID().equals(CONTAINER_ID_DLNA);
        }

        public String getContainerID() {
            return getArgumentValue(CONTAINER_ID);
        }

        public String getElements() {
            return getArgumentValue(ELEMENTS);
        }

        public void setObjectID(String value) {
            setArgumentValue(OBJECT_ID, value);
        }

        public void setResult(String value) {
            setArgumentValue(RESULT, value);
        }
    }
}
