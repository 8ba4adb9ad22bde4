/*
 * Builds and tracks an item proposed for import, parsed from an XML node. createImportItemNode
 * validates the node and returns null for any item it rejects. Each accepted item carries a
 * countdown in milliseconds. reduceLifeTime lowers it from wall-clock time, isPostAble reports
 * while it is positive, and rebirth restarts it.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.upnp.xml.Node;
import com.samsung.android.allshare.stack.upnp.xml.XML;

import java.util.List;

public class ImportItemObject extends ItemObject {
    /**
     * Life time in milliseconds; rebirth also uses it to restart the countdown.
     */
    public final int mLIFE_TIME = 35000; // 35 seconds

    private int mLifeTime = 0;

    private long mLastAutodestroyCheckTime = 0;

    private boolean mIsRemovable = true;

    private ImportItemObject() {
        super("", "", "");
        setName("item");
        mLifeTime = mLIFE_TIME;
    }

    /**
     * Returns null for a null node, an item with no title, and one whose restricted attribute is
     * true. It also rejects an item without exactly one res child, one whose protocolInfo stays
     * unsupported after dropping the fourth field, and any node that throws while being read.
     */
    public static ImportItemObject createImportItemNode(Node node) {

        if (node == null) {
            return null;
        }

        try {
            ImportItemObject newNode = new ImportItemObject();
            int i = 0;
            int nAttr = node.getNAttributes();
            for (i = 0; i < nAttr; i++) {
                newNode.setAttribute(node.getAttribute(i).getName(), node.getAttribute(i).getValue());
            }
            int nProp = node.getNNodes();
            for (i = 0; i < nProp; i++) {
                Node childNode = node.getNode(i);
                // A later child with the same name replaces an earlier one through the private
                // setProperty.
                Property prop = Property.createProperty(childNode);
                if (prop != null) {
                    newNode.setProperty(prop);
                }
            }
            if (newNode.getTitle() != null && newNode.getTitle().length() != 0) {
                // Unescaping before escaping keeps an already escaped title from being escaped
                // twice.
                newNode.setTitle(XML.escapeXMLChars(XML.unEscapeXMLChars(newNode.getTitle())));
                if (newNode.hasAttribute("restricted")) {
                    if (newNode.getRestricted() == true) {
                        return null;
                    } else {
                        newNode.setRestricted(false);
                    }
                }

                if (newNode.hasAttribute("dlna:dlnaManaged")) {
                    newNode.setAttribute("dlna:dlnaManaged", "00000004");
                }

                final List<Property> resList = newNode.getPropertyList("res");

                if (resList.size() != 1) {
                    return null;
                } else {
                    Property resNode = resList.get(0);

                    // check WHITE LIST
                    String protocol = resNode.getAttributeValue("protocolInfo");
                    String protocolInfo = ResourceProtocolParser.getParser()
                            .convertToValidateProtocol(protocol);

                    if (ResourceProtocolParser.getParser().isSupportedProtocol(protocolInfo) == false) {

                        protocolInfo = ResourceProtocolParser.getParser()
                                .convertToValidateProtocolWithout4thField(protocolInfo);
                        if (ResourceProtocolParser.getParser().isSupportedProtocol(protocolInfo) == false)
                            return null;
                    }
                    resNode.setAttribute("protocolInfo", protocolInfo);

                    String resumeUpload = resNode.getAttributeValue("dlna:resumeUpload");
                    if (resumeUpload != null)
                        resNode.setAttribute("dlna:resumeUpload", "0");

                    // Starts the countdown clock, so the first reduceLifeTime measures from
                    // creation.
                    newNode.mLastAutodestroyCheckTime = System.currentTimeMillis();

                    return newNode;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setProperty(Property prop) {
        if (prop != null) {
            Property oldProp = getProperty(prop.getName());
            if (oldProp != null)
                removeProperty(oldProp);
            addProperty(prop);
        }
    }

    public boolean isPostAble() {
        return mLifeTime > 0;
    }

    public void setRemovable(boolean isRemovable) {
        this.mIsRemovable = isRemovable;
    }

    public boolean isRemovable() {
        return mIsRemovable;
    }

    /**
     * Subtracts the time since the last call. For example, created at t, a call at t+20000 leaves
     * 15000 and the item stays postable; a further call at t+40000 leaves -5000 and it no longer
     * is.
     */
    public void reduceLifeTime(long curTime) {

        int elapsed = (int) (curTime - mLastAutodestroyCheckTime);

        mLifeTime -= elapsed;

        mLastAutodestroyCheckTime = curTime;
    }

    public void rebirth() {
        mLifeTime = mLIFE_TIME;
    }

    /**
     * Only the res property that getProperty returns gets importUri; nothing happens when there is
     * none.
     */
    public void setImportResourceUri(String contentImportURL) {
        Property res = getProperty("res");
        if (res != null) {
            res.setAttribute("importUri", contentImportURL);
        }
    }
}
