package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import java.util.List;

public final class ContentListSpliter {
    private ContentListSpliter() {
    }

    public static List<ObjectProperty> split(List<ObjectProperty> contents, int startingIndex, int requestCount) {
        List<ObjectProperty> splitedList = null;

        // A requestCount of 0 means "everything from startingIndex". With 10 items, start 3, count
        // 0 gives items 3..9. Start 8, count 5 is clamped to items 8..9, and a start past the end
        // gives no items.
        startingIndex = Math.min(contents.size(), startingIndex);
        if (requestCount == 0) {
            requestCount = contents.size() - startingIndex;
        } else {
            requestCount = Math.min(contents.size() - startingIndex, requestCount);
        }

        int endingIndex = startingIndex + requestCount;

        try {
            // The result is a view backed by contents. It is null when subList rejects the range.
            splitedList = contents.subList(startingIndex, endingIndex);
        } catch (Exception e) {
        }

        return splitedList;
    }
}
