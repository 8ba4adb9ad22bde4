/*
 * Resolves a path against a base Uri. A path that parses as absolute and hierarchical is returned
 * as parsed. A path starting with "/" replaces the base path and sets an empty query. Any other
 * path is appended after the base's directory.
 */
package com.samsung.android.allshare.stack.upnp.util;

import android.net.Uri;

public class UriBuilder {
    static final String PATH_DELIMETER = "/";

    public UriBuilder() {
    }

    public static Uri buildUri(Uri baseUri, String path) {
        Uri tempUri = Uri.parse(path);
        if(tempUri == null || !tempUri.isAbsolute() || !tempUri.isHierarchical()) {
            if(path.startsWith("/")) {
                Uri.Builder builder = baseUri.buildUpon();
                builder.query("");
                builder.encodedPath(path);
                tempUri = builder.build();
            } else {
                String originPath = baseUri.getPath();
                if(originPath != null && !originPath.endsWith("/")) {
                    // Resolve relative to the parent of the last path segment
                    String lastPath = baseUri.getLastPathSegment();
                    int lastPathLeng = 0;
                    if(lastPath != null) {
                        lastPathLeng = lastPath.length();
                    }

                    originPath = originPath.substring(0, originPath.length() - lastPathLeng);
                    Uri.Builder builder = baseUri.buildUpon();
                    builder.path(originPath);
                    builder.appendEncodedPath(path);
                    tempUri = builder.build();
                } else {
                    // A base path that already ends in "/", such as /dev/, gets the relative path
                    // appended directly.
                    Uri.Builder builder = baseUri.buildUpon();
                    builder.appendEncodedPath(path);
                    tempUri = builder.build();
                }
            }
        }

        return tempUri;
    }
}
