/*
 * Answers a feature-list request with an XML Features document holding one feature whose container
 * elements point to the directories for image, audio and video content. getFeatureList asks the
 * content directory service for the directory serving each MIME family and maps that directory's
 * ID to the matching UPnP item class. makeFeatureList then wraps those pairs in the fixed header,
 * the feature tags and the closing tag. The finished string goes into the FeatureList output
 * argument.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.ContentDirectoryService;
import com.samsung.android.allshare.stack.mediaserver.upnp.Directory;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.upnp.Argument;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeatureListActionHandler implements IActionHandler {

    private static final String XMLNS_FEATURE_END_TAG = "</Features>";
    private static final String XMLNS_FEATURE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Features xmlns=\"urn:schemas-upnp-org:av:avs\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"urn:schemas-upnp-org:av:avs http://www.upnp.org/schemas/av/avs.xsd\">\n";
    private static final String FEATURE_START_TAG = "<Feature name=\"samsung.com_BASICVIEW\" version=\"1\">";
    private static final String FEATURE_END_TAG = "</Feature>";
    private ContentDirectoryService mCDS = null;

    public FeatureListActionHandler(ContentDirectoryService cds) {
        mCDS = cds;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        return getFeatureList(action);
    }

    private boolean getFeatureList(Action action) {
        // Keyed by container ID, so if two media types resolve to the same directory, the later
        // class wins (audio replaces image, video replaces both) and only one container element is
        // written for it.
        HashMap<String, String> containerList = new HashMap<String, String>();

        /* 1.container id, 2.type */
        Directory parentDir = mCDS.findDirectoryByMimeType("image/*");
        // A media type with no directory is simply left out, so the document can list fewer than
        // three containers.
        if (parentDir != null) {
            containerList.put(parentDir.getID(), "object.item.imageItem");
        }

        parentDir = mCDS.findDirectoryByMimeType("audio/*");
        if (parentDir != null) {
            containerList.put(parentDir.getID(), "object.item.audioItem");
        }

        parentDir = mCDS.findDirectoryByMimeType("video/*");
        if (parentDir != null) {
            containerList.put(parentDir.getID(), "object.item.videoItem");
        }

        boolean result = false;
        Argument featureArg = action.getArgument("FeatureList");
        if (featureArg != null) {
            featureArg.setValue(makeFeatureList(containerList));
            result = true;
        } else {
            // With no FeatureList argument to fill, the action fails with 402 and false is
            // returned.
            action.setStatus(402);
        }

        return result;
    }

    private String makeFeatureList(HashMap<String, String> containerList) {
        String featureList = "";
        try {
            StringBuilder sb = new StringBuilder();
            // HashMap iteration order is not specified, so the container elements may not appear
            // in image, audio, video order. An empty map writes the feature element with no
            // children.
            for (Iterator<Map.Entry<String, String>> iterator = containerList.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> data = iterator.next();
                // Example: ID "1" mapped to object.item.imageItem yields <container id="1"
                // type="object.item.imageItem"/>.
                String container = "<container id=\"" + data.getKey() + "\" type=\"" + data.getValue() + "\"/>";
                sb.append(container);
            }
            // The header already ends in a newline; everything after it is joined on one line.
            featureList = XMLNS_FEATURE +
                          FEATURE_START_TAG +
                          sb.toString() +
                          FEATURE_END_TAG +
                          XMLNS_FEATURE_END_TAG;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return featureList;
        }

        return featureList;
    }
}
