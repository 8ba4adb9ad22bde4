/*
 * Models a DIDL-Lite "item" object with its Dublin Core and UPnP properties. Values are stored as
 * named properties through the inherited setProperty, which ignores null or empty values, so a
 * setter cannot clear a value. The missing-property lookups return "". Resources are
 * ResourceProperty entries kept in the same property list, in the order they were added. They can
 * be fetched as the first one, as a copy of all of them, or by matching a URL path.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItemObject extends ObjectProperty {
    public static final String NAME = "item";

    // some properties on res
    public static final String RES = "res";

    public static final String RESOLUTION = "resolution";

    public static final String COLOR_DEPTH = "colorDepth";

    public static final String DURATION = "duration";

    public static final String SIZE = "size";

    public static final String CONTENTFEATURES = "contentFeatures";

    // some system properties.
    public static final String IMPORT_URI = "importUri";

    /**
     * Only the date part is parsed. Any time that follows it is ignored.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * setID, setTitle and setUPnPClass replace the defaults that the superclass constructor set
     * up.
     */
    public ItemObject(String id, String title, String upnPclass) {
        super();
        setID(id);
        setTitle(title);
        setUPnPClass(upnPclass);
        setName(NAME);
    }

    @Override
    public void update() {
        // nothing
    }

    /**
     * convert date string to date time
     */
    public long getDateTime() {
        // Gives 0 when dc:date is absent, shorter than the ten characters of "yyyy-MM-dd", or
        // unparseable. A valid date gives midnight in the device's default time zone, in epoch
        // milliseconds.
        long ret = 0;
        String dateString = getDate();
        if ((dateString != null) && (dateString.length() >= 10)) {
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            try {
                Date date = df.parse(dateString);
                if (date != null) {
                    ret = date.getTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void setCreator(String name) {
        setProperty("dc:creator", name);
    }

    public String getCreator() {
        return getPropertyValue("dc:creator");
    }

    public void setAlbum(String name) {
        setProperty("upnp:album", name);
    }

    public String getAlbum() {
        return getPropertyValue("upnp:album");
    }

    public void setUPnPAlbumArtUri(String name) {
        setProperty("upnp:albumArtURI", name);
    }

    public String getAlbumArtUri() {
        return getPropertyValue("upnp:albumArtURI");
    }

    public void setDate(String date) {
        setProperty("dc:date", date);
    }

    public String getDate() {
        return getPropertyValue("dc:date");
    }

    /**
     * This is one of the defined upnp:storagemedium value.
     * 
     * @param storageMedium
     */
    public void setStorageMedium(String storageMedium) {
        setProperty("upnp:storageMedium", storageMedium);

    }

    /**
     * This is one of the defined upnp:storagemedium value.
     */
    public String getStorageMedium() {
        return getPropertyValue("upnp:storageMedium");
    }

    public void addResource(ResourceProperty resource) {
        // A resource the validator rejects is dropped without notice. An accepted one is appended
        // even if an equal one is already present.
        if (ValueValidator.isValidContentProperty(resource)) {
            addProperty(resource);
        }
    }

    /**
     * Strips an "?rtt=" suffix from each resource URI, then accepts the first URI that ends with
     * either the raw or the decoded path. For example, "/media/b%20c.mp3?rtt=2" matches the path
     * "b%20c.mp3" and also "b c.mp3" once decoded. Because the match is on the suffix, "c.mp3"
     * would match it too.
     */
    public ResourceProperty findResPropertyByPath(String path) {
        if ((path == null) || path.isEmpty()) {
            return null;
        }

        String decodedPath = Uri.decode(path);
        int delimetIdx = 0;
        ArrayList<ResourceProperty> allResList = getResoureList();
        for (ResourceProperty resource : allResList) {
            String uri = resource.getValue();

            if (uri != null) {
                delimetIdx = uri.lastIndexOf("?rtt=");
                // The check is > 0 rather than >= 0, so a URI that begins with "?rtt=" is left
                // unchanged.
                if (delimetIdx > 0) {
                    uri = uri.substring(0, delimetIdx);
                }

                if (uri.endsWith(path) || uri.endsWith(decodedPath)) {
                    return resource;
                }
            }
        }
        return null;
    }

    /**
     * The first resource in insertion order. Returns null when the item has none.
     */
    public ResourceProperty getDefaultResource() {
        List<Property> properties = getPropertyList();
        for (Property property : properties) {
            if ((property != null) && property instanceof ResourceProperty) {
                return (ResourceProperty) property;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, so changing it does not change the item's properties.
     */
    public ArrayList<ResourceProperty> getResoureList() {
        ArrayList<ResourceProperty> resList = new ArrayList<ResourceProperty>();
        List<Property> propList = getPropertyList();
        for (Property property : propList) {
            if ((property != null) && property instanceof ResourceProperty) {
                resList.add((ResourceProperty) property);
            }
        }
        return resList;
    }
}
