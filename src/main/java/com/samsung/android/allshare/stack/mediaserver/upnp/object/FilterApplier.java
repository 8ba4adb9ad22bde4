/*
 * Reduces content objects to the fields named in a comma-separated filter. The list overload runs
 * the single-object apply on each entry and drops entries that come back null. The single-object
 * form copies id, title, class, parent id and restricted flag into a fresh container or item. It
 * then adds the selected object attributes, properties and property attributes, and finally res
 * elements built by buildResList from the collected res tokens.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.util.DLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class FilterApplier {

    private FilterApplier() {

    }

    /**
     * Output keeps input order; objects that are neither containers nor items are left out.
     */
    public static final List<ObjectProperty> apply(List<ObjectProperty> contents, String filter) {
        ArrayList<ObjectProperty> newContents = new ArrayList<ObjectProperty>();

        for (ObjectProperty content : contents) {
            ObjectProperty node = FilterApplier.apply(content, filter);
            if (node != null) {
                newContents.add(node);
            }
        }

        return newContents;
    }

    public static final ObjectProperty apply(ObjectProperty originalObject, String filter) {
        ObjectProperty newObject = null;

        // A filter of * or an empty filter returns the original instance itself, so changes to the
        // result also change the source object.
        if (filter.equals("*") || filter.isEmpty()) {
            newObject = originalObject;
        } else {

            try {
                String id = originalObject.getID();
                String parentId = originalObject.getParentID();
                boolean restrict = originalObject.getRestricted();
                String title = originalObject.getTitle();
                String upnpClass = originalObject.getUPnPClass();

                // Only these two types are rebuilt; any other subclass leaves newObject null and
                // the method returns null.
                if (originalObject instanceof ContainerObject) {
                    newObject = new ContainerObject(id, title);
                } else if (originalObject instanceof ItemObject) {
                    newObject = new ItemObject(id, title, upnpClass);
                }

                if (newObject == null) {
                    newObject = null;
                } else {
                    newObject.setParentID(parentId);
                    newObject.setRestricted(restrict);
                    // Removing searchable means it reappears only through an @searchable token.
                    newObject.removeAttribute("searchable");

                    // StringTokenizer skips empty tokens, so every token has at least one
                    // character and substring(0, 1) stays in range. Tokens are not trimmed, so a
                    // space after a comma becomes part of the name.
                    StringTokenizer st = new StringTokenizer(filter, ",");

                    ArrayList<String> filterList = new ArrayList<String>();

                    while (st.hasMoreTokens()) {
                        filterList.add(st.nextToken());
                    }

                    ArrayList<String> resAttrList = new ArrayList<String>();

                    // For the filter @id,dc:title,res@size, id is copied as an attribute, dc:title
                    // as a property, and size goes to resAttrList.
                    for (String selectedFilter : filterList) {
                        String firstStringOfSF = selectedFilter.substring(0, 1);
                        if (firstStringOfSF.equals("@")) {
                            // Only Attribute select
                            selectedFilter = selectedFilter.substring(1);
                            String value = originalObject.getAttributeValue(selectedFilter);
                            if (value != null) {
                                newObject.setAttribute(selectedFilter, value);
                            }
                        } else if (isResFilter(selectedFilter)) {
                            // Resource select( res@attribute or res)
                            resAttrList.add(getResFilterToken(selectedFilter));
                        } else {
                            // Property select ( ex.upnp:class@id, upnp:class)
                            StringTokenizer stFilter = new StringTokenizer(selectedFilter, "@");
                            String propName = "";
                            String attName = "";
                            if (stFilter.hasMoreTokens()) {
                                propName = stFilter.nextToken();
                            }
                            if (stFilter.hasMoreElements()) {
                                attName = stFilter.nextToken();
                            }

                            // Properties absent from the original or marked IHidden are skipped
                            // silently. With an attribute part, the property already copied to
                            // newObject is taken out and re-added with the new attribute. Repeated
                            // tokens such as upnp:artist@role and upnp:artist@x therefore
                            // accumulate on one property.
                            Property prop = originalObject.getProperty(propName);
                            if (prop != null && !(prop instanceof IHidden)) {
                                if (attName.length() != 0) {
                                    String value = prop.getAttributeValue(attName);
                                    Property newProp = newObject.getProperty(prop.getName());
                                    if (newProp == null) {
                                        newProp = new Property(prop.getName(), prop.getValue());
                                    } else {
                                        newObject.removeProperty(newProp);
                                    }

                                    newProp.setAttribute(attName, value);
                                    newObject.addProperty(newProp);
                                } else {
                                    newObject.setProperty(prop.getName(), prop.getValue());
                                }
                            }
                        }
                    }

                    // res elements are appended after all other selected properties, wherever res
                    // appeared in the filter.
                    ArrayList<Property> list = buildResList(originalObject, resAttrList);
                    for (Property prop : list) {
                        newObject.addProperty(prop);
                    }
                }
            } catch (Exception e) {
                // A runtime failure is logged, and whatever newObject held at that point is
                // returned, which may be partly filled.
                DLog.w("FilterApplier", "apply", "Got exception in apply: ", e);
            }
        }

        return newObject;
    }

    /**
     * True for res itself and for any token containing res@, e.g. res@duration.
     */
    private static boolean isResFilter(String filter) {
        return filter.equals("res") || filter.contains("res@");
    }

    /**
     * Returns an empty list when no res token was given, so res is left out entirely. Otherwise
     * protocolInfo is put first and protocol appended to the attribute names, so copied res
     * elements always keep them. With tokens [size], a res carrying protocolInfo, size and
     * duration is cloned with protocolInfo and size only. The passed list is modified in place.
     */
    private static ArrayList<Property> buildResList(ObjectProperty originalNode,
            List<String> filterList) {
        ArrayList<Property> list = new ArrayList<Property>();

        if (filterList == null || filterList.size() == 0) {
            return list;
        }

        filterList.add("protocol");
        if (filterList.contains("protocolInfo") == false) {
            filterList.add(0, "protocolInfo");
        }

        // Only items yield res elements; containers get an empty list.
        if (originalNode instanceof ItemObject) {
            Collection<Property> originList = originalNode.getPropertyList("res");

            if (originList.size() == 0) {
                return list;
            }

            for (Property prop : originList) {
                if (prop instanceof IHidden) {
                    continue;
                } else {
                    Property clone = new Property(prop.getName(), prop.getValue());
                    Set<Map.Entry<String, String>> attrs = prop.getAttributes();

                    for (Map.Entry<String, String> attr : attrs) {
                        if (filterList.contains(attr.getKey())) {
                            clone.setAttribute(attr.getKey(), attr.getValue());
                        }
                    }

                    list.add(clone);
                }
            }
        }

        return list;
    }

    /**
     * Returns the text between the first and second @, e.g. res@size gives size; a plain res token
     * comes back unchanged.
     */
    private static String getResFilterToken(String filter) {
        String retString = filter;
        if (filter.contains("res@")) {
            StringTokenizer stFilter = new StringTokenizer(filter);
            stFilter.nextToken("@");
            retString = stFilter.nextToken("@");
        }
        return retString;
    }

}
