/*
 * Sorts content objects in place by a UPnP sort-criteria string such as "+dc:title,-dc:date".
 * Tokens are looked up in SORTCAP_MAP, whose keys carry a + or - direction prefix. An unknown or
 * unprefixed token makes sort return false before the list is touched. With no tokens, ascending
 * title order is used.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public final class ContentSorter {
    /**
     * Returned as-is by getSortCapabilities; its names match SORTCAP_MAP keys without their
     * direction prefix.
     */
    private final static String SORT_CAP_STR = "dc:title,dc:date,upnp:class";
    private final static HashMap<String, Comparator<ObjectProperty>> SORTCAP_MAP = new HashMap<String, Comparator<ObjectProperty>>();


    static {
        SORTCAP_MAP.put("+dc:date", new DCDateSortComparator(true));
        SORTCAP_MAP.put("-dc:date", new DCDateSortComparator(false));
        SORTCAP_MAP.put("+dc:title", new DCTitleSortComparator(true));
        SORTCAP_MAP.put("-dc:title", new DCTitleSortComparator(false));
        SORTCAP_MAP.put("+upnp:class", new UPnPClassSortCap(true));
        SORTCAP_MAP.put("-upnp:class", new UPnPClassSortCap(false));
    }

    private ContentSorter() {
    }

    public static String getSortCapabilities() {
        return SORT_CAP_STR;
    }

    public static boolean sort(List<ObjectProperty> contents, String sortCriteria) {
        boolean sorted = true;

        ArrayList<String> sortcapList = getSortCriteriaList(sortCriteria);
        ArrayList<Comparator<ObjectProperty>> comparatorList = new ArrayList<Comparator<ObjectProperty>>();
        Comparator<ObjectProperty> comparator;
        for (String sortcap : sortcapList) {
            comparator = SORTCAP_MAP.get(sortcap);
            if (comparator == null) {
                sorted = false;
                return sorted;
            } else {
                comparatorList.add(comparator);
            }
        }

        if (comparatorList.isEmpty()) {
            comparatorList.add(new DCTitleSortComparator(true));
        }

        // Each criterion is a separate stable sort, run from the last listed to the first, so the
        // first one listed is the primary key. "+dc:title,-dc:date" ends up ordered by title
        // ascending, then by date descending among equal titles.
        Collections.reverse(comparatorList);
        for (Comparator<ObjectProperty> comp : comparatorList) {
            Collections.sort(contents, comp);
        }

        return sorted;
    }

    private static ArrayList<String> getSortCriteriaList(String sortCriteria) {
        ArrayList<String> sortCriList = new ArrayList<String>();
        // Comma and space both delimit and empty tokens are skipped, so "+dc:title, -dc:date"
        // gives two tokens. A null sortCriteria makes StringTokenizer throw NullPointerException.
        StringTokenizer st = new StringTokenizer(sortCriteria, ", ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            sortCriList.add(token);
        }
        return sortCriList;
    }


    /**
     * Orders items by getDateTime in the direction of mIsASC. A pair where either object is not an
     * ItemObject compares equal, so containers keep their order from earlier stable sorts.
     */
    private static class DCDateSortComparator implements Comparator<ObjectProperty> {
        boolean mIsASC = false;

        public DCDateSortComparator(boolean ascSeq) {
            mIsASC = ascSeq;
        }

        @Override
        public int compare(ObjectProperty conNode1, ObjectProperty conNode2) {
            int result = -1;
            if (conNode1 instanceof ItemObject && conNode2 instanceof ItemObject) {
                ItemObject itemNode1 = (ItemObject) conNode1;
                ItemObject itemNode2 = (ItemObject) conNode2;

                long itemTime1 = itemNode1.getDateTime();
                long itemTime2 = itemNode2.getDateTime();

                if (itemTime1 == itemTime2) {
                    result = 0;
                } else {
                    if (mIsASC) {
                        // Example: times 100 and 200 give -1 when ascending, so 100 comes first,
                        // and 1 when descending, so 200 comes first.
                        result = itemTime1 >= itemTime2 ? 1 : -1;
                    } else {
                        result = itemTime1 >= itemTime2 ? -1 : 1;
                    }
                }
            } else {
                result = 0;
            }
            return result;
        }
    }

    /**
     * Uses String.compareTo, which is case-sensitive by UTF-16 code unit, so "Z" sorts before "a";
     * descending negates it. A null object or null title compares equal.
     */
    private static class DCTitleSortComparator implements Comparator<ObjectProperty> {
        boolean mIsASC = false;

        public DCTitleSortComparator(boolean ascSeq) {
            mIsASC = ascSeq;
        }

        @Override
        public int compare(ObjectProperty conNode1, ObjectProperty conNode2) {
            int result = 0;

            if ((conNode1 != null) && (conNode2 != null)) {
                String title1 = conNode1.getTitle();
                String title2 = conNode2.getTitle();
                if (title1 != null && title2 != null) {
                    result = mIsASC ? title1.compareTo(title2) : -(title1.compareTo(title2));
                }
            }
            return result;
        }
    }

    /**
     * Same scheme as the title comparator on the UPnP class string; ascending puts
     * "object.container" before "object.item".
     */
    private static class UPnPClassSortCap implements Comparator<ObjectProperty> {
        boolean mIsASC = false;

        public UPnPClassSortCap(boolean ascSeq) {
            mIsASC = ascSeq;
        }

        @Override
        public int compare(ObjectProperty conNode1, ObjectProperty conNode2) {
            int result = 0;
            if ((conNode1 != null) && (conNode2 != null)) {
                String upnpClass1 = conNode1.getUPnPClass();
                String upnpClass2 = conNode2.getUPnPClass();
                if (upnpClass1 != null && upnpClass2 != null) {
                    result = mIsASC ? upnpClass1.compareTo(upnpClass2) : -(upnpClass1.compareTo(upnpClass2));
                }
            }
            return result;
        }
    }
}
