/*
 * Holds the fixed strings the media server uses to name UPnP ContentDirectory and
 * ConnectionManager actions and their arguments, DIDL-Lite elements and attributes, upnp:class
 * values, and DLNA and sec header names. Every member is a public static final String, so the
 * class carries no state and serves only as a shared name table. Values keep their namespace
 * prefix (upnp:, dc:, dlna:, sec:) exactly as written in the XML or headers, so they can be
 * compared or emitted verbatim.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp;

public class UPnPDefines {

    // Browse
    public final static String CONTAINER = "container";
    /**
     * Element names carry their namespace prefix, so they match child nodes of an item or
     * container exactly as they appear in DIDL-Lite.
     */
    public final static String CLASS = "upnp:class";
    public final static String ALBUM = "upnp:album";
    public final static String GENRE = "upnp:genre";
    public final static String CREATOR = "dc:creator";
    public final static String DATE = "dc:date";
    public final static String ALBUMART = "upnp:albumArtURI";
    public final static String DESCRIPTION = "dc:description";
    public final static String ARTIST = "upnp:artist";
    /**
     * These are attribute names on the res element rather than elements, hence no prefix;
     * CreateObjectActionHandler reads RES_SIZE this way to get the byte count of an upload.
     */
    public final static String RES_PROTOCOLINFO = "protocolInfo";
    public final static String RES_SIZE = "size";
    public final static String RES_DLNARESUMEUPLOAD = "dlna:resumeUpload";
    public final static String RES_IMPORT_URI = "importUri";
    public final static String RES_DURATION = "duration";
    public final static String RES_RESOLUTION = "resolution";

    public final static String DLNAMANAGED = "dlna:dlnaManaged";

    public final static String WRITE_STATUS = "upnp:writeStatus";
    public final static String STORAGE_MEDIUM = "upnp:storageMedium";
    public final static String STORAGE_USED = "upnp:storageUsed";

    // item node Specific tag
    public static final String OBJECT_ITEM = "object.item";
    /**
     * Each class string extends its parent by one dotted segment, so musicTrack lies under
     * audioItem, which lies under object.item.
     */
    public static final String OBJECT_ITEM_VIDEOITEM = "object.item.videoItem";
    public static final String OBJECT_ITEM_VIDEOITEM_MOVIE = "object.item.videoItem.movie";
    public static final String OBJECT_ITEM_IMAGEITEM = "object.item.imageItem";
    public static final String OBJECT_ITEM_IMAGEITEM_PHOTO = "object.item.imageItem.photo";
    public static final String OBJECT_ITEM_AUDIOITEM = "object.item.audioItem";
    public static final String OBJECT_ITEM_AUDIOITEM_MUSICTRACK = "object.item.audioItem.musicTrack";

    public static final String OBJECT_CONTAINER = "object.container";

    /**
     * Action names of the services; the block from SORT_CAPS on names arguments of those actions.
     */
    public final static String BROWSE = "Browse";
    public final static String CREATEOBJECT = "CreateObject";
    public final static String DESTROYOBJECT = "DestroyObject";
    public final static String XGETFEATURELIST = "X_GetFeatureList";
    public final static String GET_SEARCH_CAPABILITIES = "GetSearchCapabilities";
    public final static String GET_SORT_CAPABILITIES = "GetSortCapabilities";
    public final static String GET_SYSTEM_UPDATE_ID = "GetSystemUpdateID";
    public final static String SEARCH = "Search";
    public final static String SORT_CAPS = "SortCaps";
    public final static String SEARCH_CAPS = "SearchCaps";
    public final static String ID = "Id";
    public final static String FEATURE_LIST = "FeatureList";

    // eTS request/response
    public final static String GET_PROTOCOL_INFO = "GetProtocolInfo";
    public final static String GET_CURRENT_CONNECTION_IDS = "GetCurrentConnectionIDs";
    public final static String GET_CURRENT_CONNECTION_INFO = "GetCurrentConnectionInfo";
    public final static String CURRENT_CONNECTION_IDS = "CurrentConnectionIDs";
    public final static String SINK_PROTOCOL_INFO = "SinkProtocolInfo";
    public final static String SOURCE_PROTOCOL_INFO = "SourceProtocolInfo";
    public final static String SYSTEM_UPDATE_ID = "SystemUpdateID";
    public final static String RESULT = "Result";

    public final static String CAPTION_INFO = "sec:CaptionInfo";
    public final static String CAPTION_INFO_EX = "sec:CaptionInfoEx";
    public static final String SEC_TYPE = "sec:type";

    /**
     * HTTP header names for the caption exchange, distinct from the sec:CaptionInfo property names
     * above.
     */
    public final static String CAPTION_REQUEST = "getCaptionInfo.sec";
    public final static String CAPTION_RESPONSE = "CaptionInfo.sec";

    // DLNA eTS TransportMode and contentFeature.dlna.org
    public final static String CONTENTS_FEATURES = "contentFeatures.dlna.org";
    public final static String GET_CONTENTS_FEATURES = "getcontentFeatures.dlna.org";

    /**
     * Unlike GET_CONTENTS_FEATURES, this holds the header name followed by a colon and the value
     * 2, so it is a whole header line rather than a bare name.
     */
    public final static String BAD_GET_CONTENTS_FEATURES = "getcontentFeatures.dlna.org: 2";

    public final static String REAL_TIME_INFO = "realTimeInfo.dlna.org";
    public final static String TRANSFER_MODE = "transferMode.dlna.org";
    /**
     * Values for the transferMode.dlna.org header named just above.
     */
    public final static String TRANSFER_MODE_STREAMING = "Streaming";
    public final static String TRANSFER_MODE_INTERACTIVE = "Interactive";
    public final static String TRANSFER_MODE_BACKGROUND = "Background";
    public static final String TIME_SEEK = "TimeSeekRange.dlna.org";
    public static final String CONTENT_FEATURE_VERSION = "1";

    public static final String CONNECTION_COMPLETE = "ConnectionComplete";
    public final static String PREPARE_FOR_CONNECTION = "PrepareForConnection";

    // ContentDirectory Object
    public final static String TITLE = "dc:title";
    /**
     * Attribute names on item and container elements, except TITLE and RES, which are element
     * names.
     */
    public final static String RESTICTED = "restricted";
    public final static String SEARCHABLE = "searchable";
    public final static String PARENTID = "parentID";
    public final static String RES = "res";
    public final static String CONTENT_ID = "id";

}
