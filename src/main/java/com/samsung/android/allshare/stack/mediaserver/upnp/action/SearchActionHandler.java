/*
 * Runs a content-directory search. It finds the requested container, checks the search criteria
 * and parses them into postfix form, then collects objects whose media classes the criteria name
 * and narrows them by the criteria. The matches are then sorted, paged, refreshed, filtered and
 * printed as the XML result. Each step that fails sets a UPnP error code on the action and returns
 * false, so later steps never run on bad input. Collection walks the directory tree recursively
 * and skips anything marked IHidden.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.action;

import com.samsung.android.allshare.stack.mediaserver.upnp.Directory;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServer;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentListSpliter;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentSearcher;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentSorter;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ContentXMLPrinter;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.FilterApplier;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.IHidden;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ItemObject;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.search.SearchCriteria;
import com.samsung.android.allshare.stack.upnp.upnp.Action;
import com.samsung.android.allshare.stack.upnp.util.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SearchActionHandler implements IActionHandler {

    private MediaServer mServer = null;

    public SearchActionHandler(MediaServer mediaServer) {
        mServer = mediaServer;
    }

    @Override
    public boolean handleAction(Action action, InetAddress client) {
        SearchAction search = new SearchAction(action);
        return handleSearchAction(search, client);
    }

    /**
     * Wraps the raw action to read the search-specific ContainerID and SearchCriteria arguments;
     * the paging, sort, filter and result accessors come from ContentRequestAction.
     */
    private static class SearchAction extends ContentRequestAction {

        public static final String CONTAINER_ID = "ContainerID";
        public static final String SEARCH_CRITERIA = "SearchCriteria";

        public SearchAction(Action action) {
            super(action);
        }

        public String getContainerID() {
            return getArgumentValue(CONTAINER_ID);
        }

        public String getSearchCriteria() {
            return getArgumentValue(SEARCH_CRITERIA);
        }
    }

    private boolean handleSearchAction(SearchAction search, InetAddress client) {
        /* 1. Find the requested container. */
        String contaierID = search.getContainerID();
        Directory dir = mServer.findDirectoryByID(contaierID);
        if (dir == null) {
            search.setStatus(402, "No such container");
            return false;
        }

        /* 2. Check search criteria syntax. */
        ArrayList<SearchCriteria> postfixSearchList = ContentSearcher.checkSearchCriteriaSyntax(search.getSearchCriteria());
        // A null list means the criteria string failed the syntax check.
        if (postfixSearchList == null) {
            search.setStatus(708, "invalid search criteria"); // 708 : Unsupported or invalid search criteria
            return false;
        }

        /* 3. Collect objects whose classes are matched. */
        List<ObjectProperty> contents = collectClassMatchingItems(dir, postfixSearchList);
        // When the criteria need no matching beyond the class check, the collected list is used as
        // it is.
        if (ContentSearcher.needSearch(postfixSearchList)) {
            /* Search contents satisfied search criteria. */
            contents = ContentSearcher.search(contents, postfixSearchList);
        }

        /* check searched object is null(error) or not */
        if (contents == null) {
            search.setStatus(708, "invalid search criteria");
            return false;
        }

        /* 4. sort contents with sort criteria sytax error check. */
        int totalMatch = contents.size();
        String sortCriteria = search.getSortCriteria();
        // Sorting works on the list in place, and a false return is the only sign of a bad sort
        // criteria string.
        if (ContentSorter.sort(contents, sortCriteria) == false) {
            search.setStatus(709, "invalid sort criteria"); // 709 : Unsupported or invalid sort criteria
            return false;
        }

        /* 5. splite contents by requested index and count. */
        int startingIndex = search.getStartingIndex();
        int requestCount = search.getRequestedCount();
        contents = ContentListSpliter.split(contents, startingIndex, requestCount);
        // A null from the splitter means it rejected the starting index or the count.
        if (contents == null) {
            search.setStatus(402); // 402 : Invalid Arguments
            return false;
        }

        /* 6. update searched content information. */
        for (ObjectProperty object : contents) {
            // Only the objects on the returned page are updated, so the refresh cost follows the
            // page size, not the number of matches.
            object.update();
        }

        /* 7. filter unnecessary tags from original metadata. */
        String filterCondition = search.getFilter();
        contents = FilterApplier.apply(contents, filterCondition);

        /* 8. print xml with matched objects. */
        InetAddress addr = NetworkUtils.getBoundInetAddress(client);
        String result = "";
        if (addr != null) {
            result = ContentXMLPrinter.print(contents, client, mServer.getHTTPPort(), mServer.getStreamingPort(addr.getHostAddress()));
        }
        search.setResult(result);
        search.setNumberReturned(contents.size());
        search.setTotalMaches(totalMatch);
        search.setUpdateID(mServer.getSystemUpdateID());

        return true;
    }

    /**
     * Gathers candidates for each class the criteria ask for. Video, audio and image each gather
     * items under directories of their MIME type. A wildcard gathers the whole visible tree,
     * including directory nodes. Lists for several classes are joined in the order the types are
     * returned before duplicates are removed.
     */
    private List<ObjectProperty> collectClassMatchingItems(Directory dir, ArrayList<SearchCriteria> postfixSearchList) {
        List<ObjectProperty> contents = new ArrayList<ObjectProperty>();
        ArrayList<ContentSearcher.SearchContentType> itemTypes = ContentSearcher.getSearchItemTypes(postfixSearchList);

        for (ContentSearcher.SearchContentType item : itemTypes) {
            switch (item) {
            case VIDEO:
                contents.addAll(collectAllItems(dir, "video/*"));
                break;
            case AUDIO:
                contents.addAll(collectAllItems(dir, "audio/*"));
                break;
            case IMAGE:
                contents.addAll(collectAllItems(dir, "image/*"));
                break;
            case WILD_CARD:
                contents.addAll(collectAllItems(dir));
                break;
            default:
                break;
            }
        }

        // Each class pass adds the container's own items again, so each object is kept once.
        return new ArrayList<ObjectProperty>(new LinkedHashSet<ObjectProperty>(contents));
    }

    /**
     * Returns the visible items of dir plus, recursively, those of the subdirectories that
     * getDirectoriesByMimeType returns for the type; directories themselves are never added. A
     * hidden or null dir yields an empty list, which also cuts off everything below it.
     */
    private List<ObjectProperty> collectAllItems(Directory dir, String mimeType) {
        List<ObjectProperty> contents = new ArrayList<ObjectProperty>();

        if (dir == null) {
            return contents;
        }
        if (dir instanceof IHidden) {
            return contents;
        }

        for (ItemObject item : dir.getItems()) {
            if (item instanceof IHidden == false) {
                contents.add(item);
            }
        }

        List<Directory> dirs = new ArrayList<Directory>();
        dirs = dir.getDirectoriesByMimeType(mimeType);
        if (dirs != null) {
            for (Directory d : dirs) {
                contents.addAll(collectAllItems(d, mimeType));
            }
        }

        return contents;
    }

    /**
     * Like the MIME-type variant, but it descends into every subdirectory. It also adds each
     * visible subdirectory's content node just before that subdirectory's contents, so a wildcard
     * search can return containers too. The starting dir itself is not added.
     */
    private List<ObjectProperty> collectAllItems(Directory dir) {
        List<ObjectProperty> contents = new ArrayList<ObjectProperty>();

        if (dir == null) {
            return contents;
        }
        if (dir instanceof IHidden) {
            return contents;
        }

        for (ItemObject item : dir.getItems()) {
            if (item instanceof IHidden == false) {
                contents.add(item);
            }
        }

        List<Directory> dirs = dir.getDirectories();
        for (Directory d : dirs) {
            if (d != null && d instanceof IHidden == false) {
                contents.add(d.toContentNode());
                contents.addAll(collectAllItems(d));
            }
        }

        return contents;
    }
}
