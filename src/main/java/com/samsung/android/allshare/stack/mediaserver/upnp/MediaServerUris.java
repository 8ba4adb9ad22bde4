/*
 * Builds the HTTP URLs the media server publishes for content, thumbnails, subtitles and album
 * art, and maps request URIs to handler codes. The URLs carry IP and port placeholders in place of
 * a real host and port. The caption handler substitutes the IP and streaming-port placeholders per
 * requester. Main content and subtitles use the streaming-port placeholder, while thumbnails,
 * small content and album art use the plain port placeholder.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

import android.content.UriMatcher;
import android.net.Uri;

public class MediaServerUris {
	/**
	 * match() returns UriMatcher.NO_MATCH for unregistered paths.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Codes returned by match(); every media sub-path shares CODE_CONTENT_URI.
	 */
	public static final int CODE_ICON = 101;
	public static final int CODE_CONTENT_URI = 201;
	public static final int CODE_CDS_ACTION_URI = 301;
	public static final int CODE_CMS_ACTION_URI = 302;
	/**
	 * Placeholders written into generated URLs and replaced with a concrete address and port
	 * before use.
	 */
	public static final String IP_WILDCARD = "$X@Z@Z@X";
	public static final String PORT_WILDCARD = "$Y@Z@Z@Y";
	public static final String PORT_WILDCARD_FOR_STREAMING = "$W@Z@Z@W";
	public static final String PATH_CDS_ACTION_URI = "control/cds";
	public static final String PATH_CMS_ACTION_URI = "control/cms";
	public static final String PATH_ICON = "icon/";
	public static final String PATH_ICON_SMALL_PNG = "icon//small.png";
	public static final String PATH_ICON_MICRO_PNG = "icon//micro.png";
	public static final String PATH_ICON_SMALL_JPEG = "icon//small.jpg";
	public static final String PATH_ICON_MICRO_JPEG = "icon//micro.jpg";
	public static final String PATH_CONTENT_URI = "media/";
	private static final String PATH_SMALL_CONTENT_URI = "media/small/";
	private static final String PATH_MICRO_THUMBNAILS_URI = "media/thumb/";
	private static final String PATH_SUBTITLE_URI = "media/subtitle/";
	private static final String PATH_ALBUM_URI = "media/albumart/";

	static {
		// A host pattern of "*" lets each path match whatever authority the request carries.
		URI_MATCHER.addURI("*", PATH_CDS_ACTION_URI, CODE_CDS_ACTION_URI);

		URI_MATCHER.addURI("*", PATH_CMS_ACTION_URI, CODE_CMS_ACTION_URI);

		URI_MATCHER.addURI("*", PATH_MICRO_THUMBNAILS_URI + "*", CODE_CONTENT_URI);

		URI_MATCHER.addURI("*", PATH_SMALL_CONTENT_URI + "*", CODE_CONTENT_URI);

		URI_MATCHER.addURI("*", PATH_SUBTITLE_URI + "*", CODE_CONTENT_URI);

		URI_MATCHER.addURI("*", PATH_ALBUM_URI + "*", CODE_CONTENT_URI);

		URI_MATCHER.addURI("*", PATH_CONTENT_URI + "*", CODE_CONTENT_URI);

		URI_MATCHER.addURI("*", PATH_ICON + "*", CODE_ICON);
	}

	private MediaServerUris() {
	}

	public static String getContentURL(String id) {
		return getURLforStreamingServer(id, PATH_CONTENT_URI);
	}

	public static String getContentSmallContentExportURL(String id) {
		return getURL(id, PATH_SMALL_CONTENT_URI);
	}

	public static String getContentMicroThumbnailExportURL(String id) {
		return getURL(id, PATH_MICRO_THUMBNAILS_URI);
	}

	/**
	 * The extension is appended after a dot, so id "12" with "srt" ends in
	 * "/media/subtitle/12.srt".
	 */
	public static String getContentSubtitleExportURL(String id, String extension) {
		return getURLforStreamingServer(id, PATH_SUBTITLE_URI)
				+ "." + extension;
	}

	public static String getContentAlbumArtExportURL(String id) {
		return getURL(id, PATH_ALBUM_URI);
	}

	/**
	 * Returns one of the CODE_ constants, or UriMatcher.NO_MATCH.
	 */
	public static int match(Uri uri) {
		return URI_MATCHER.match(uri);
	}

	/**
	 * The id is appended unencoded after the base path.
	 */
	private static String getURL(String id, String basePath) {
		return "http://" + IP_WILDCARD + ":" + PORT_WILDCARD + "/" + basePath + id;
	}

	private static String getURLforStreamingServer(String id, String basePath) {
		return "http://" + IP_WILDCARD + ":" + PORT_WILDCARD_FOR_STREAMING + "/" + basePath + id;
	}
}
