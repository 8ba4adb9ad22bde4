/*
 * Maps MIME types to file extensions and UPnP classes, and builds and parses DLNA protocolInfo
 * strings of the form "protocol:network:mime:additional" for the media server. One shared instance
 * holds a MIME-to-type dictionary and an ordered list of source protocols, seeded with 24 entries
 * in the constructor. The build*Protocol methods pick a DLNA profile from the MIME type and media
 * attributes, compose the four fields, and register the flag-free string in the list: profiled
 * strings go to the front and wildcard ones to the back. They then return a copy with DLNA flags
 * appended. When the list grows, the connection manager set through setConnectionManager is told
 * to refresh, and getCurrentProtocolInfo, isSupportedProtocol and getMimeTypeByPN all read that
 * same list.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.mediaserver.upnp.ConnectionManagerService;
import com.samsung.android.allshare.stack.util.DLog;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

/** ResourceProtocolParser is a class.
 *  To generate format of protocol string.
 *
 *  This class is for building and spliting format of protocol string.
 *  For example, protocol string is "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520"
 * */
public class ResourceProtocolParser {

    public final static int AUDIO_MEDIA_TYPE_STANDARD = 0;
    public final static int AUDIO_MEDIA_TYPE_PROFESSIONAL = 1;

    /**
     * Size class of a requested resource; PROTOCOL_TYPE_MICRO selects the thumbnail profiles
     * JPEG_TN and PNG_TN for images up to 160x160, and attachAdditionalFlags treats
     * PROTOCOL_TYPE_ORIGINAL differently from every other value.
     */
    public final static int PROTOCOL_TYPE_ORIGINAL = 0;
    public final static int PROTOCOL_TYPE_SMALL = 1;
    public final static int PROTOCOL_TYPE_MICRO = 2;

    public static final String MIME_IMAGE_JPEG = "image/jpeg";
    public static final String MIME_IMAGE_PNG = "image/png";
    public static final String MIME_IMAGE_YUV = "image/x-ycbcr-yuv420";

    public static final String MIME_AUDIO_RAW = "audio/vnd.dolby.dd-raw";
    public static final String MIME_AUDIO_ADTS = "audio/vnd.dlna.adts";
    public static final String MIME_VIDEO_ASF = "video/x-ms-asf";

    public static final String MIME_AUDIO_SONY_OMA = "audio/x-sony-oma";
    public static final String MIME_AUDIO_3GPP = "audio/3gpp";
    public static final String MIME_VIDEO_3GPP = "video/3gpp";
    public static final String MIME_AUDIO_MP4 = "audio/mp4";
    public static final String MIME_VIDEO_MP4 = "video/mp4";
    public static final String MIME_AUDIO_MPEG = "audio/mpeg";
    public static final String MIME_AUDIO_WMA = "audio/x-ms-wma";
    public static final String MIME_VIDEO_WMV = "video/x-ms-wmv";
    public static final String MIME_VIDEO_DIVX = "video/x-divx";
    public static final String MIME_VIDEO_AVI = "video/avi";
    public static final String MIME_VIDEO_MPEG = "video/mpeg";
    public static final String MIME_VIDEO_TTS = "video/vnd.dlna.mpeg-tts";
    public static final String MIME_AUDIO_AAC = "audio/aac";
    public static final String MIME_AUDIO_L16 = "audio/L16";

    public static final String FILE_EXTENSION_ADTS = ".adts";
    public static final String FILE_EXTENSION_ASF = ".asf";
    public static final String FILE_EXTENSION_3GPP = ".3gpp";
    public static final String FILE_EXTENSION_3GP = ".3gp";
    public static final String FILE_EXTENSION_MP4 = ".mp4";
    public static final String FILE_EXTENSION_LPCM = ".lpcm";
    public static final String FILE_EXTENSION_MPEG = ".mpeg";
    public static final String FILE_EXTENSION_WMA = ".wma";
    public static final String FILE_EXTENSION_WMV = ".wmv";
    public static final String FILE_EXTENSION_AVI = ".avi";
    public static final String FILE_EXTENSION_MP3 = ".mp3";
    public static final String FILE_EXTENSION_AAC = ".aac";
    public static final String FILE_EXTENSION_JPEG = ".jpeg";
    public static final String FILE_EXTENSION_PNG = ".png";
    public static final String FILE_EXTENSION_RAW = ".raw";

    /* DLNA Profiles */
    public static final String AAC_ISO_320 = "AAC_ISO_320";
    public static final String AAC_ADTS_320 = "AAC_ADTS_320";
    public static final String JPEG_TN = "JPEG_TN";
    public static final String JPEG_SM = "JPEG_SM";
    public static final String JPEG_MED = "JPEG_MED";
    public static final String JPEG_LRG = "JPEG_LRG";
    public static final String PNG_LRG = "PNG_LRG";
    public static final String PNG_TN = "PNG_TN";
    public static final String AVC_MP4_BL_CIF15_AAC_520 = "AVC_MP4_BL_CIF15_AAC_520";
    public static final String MP3 = "MP3";
    public static final String LPCM = "LPCM";
    public static final String WMABASE = "WMABASE";
    public static final String WMAFULL = "WMAFULL";
    public static final String WMAPRO = "WMAPRO";
    public static final String WMVMED_BASE = "WMVMED_BASE";
    public static final String WMVMED_FULL = "WMVMED_FULL";
    public static final String WMVMED_PRO = "WMVMED_PRO";
    public static final String WMVHIGH_FULL = "WMVHIGH_FULL";
    public static final String WMVHIGH_PRO = "WMVHIGH_PRO";

    private static final String HTTP_GET = "http-get";

    /**
     * Internal file type reached from MIME types through mPostfixDictionary; several MIME types
     * share one value, so audio/3gpp and video/3gpp both become GPP3 and thus ".3gpp".
     */
    private enum FILE_EXTENSITON_TYPE {
        JPEG,
        PNG,
        YUV,
        RAW,
        GPP3,
        GP3,
        MP4,
        LPCM,
        MPEG,
        ADTS,
        WMA,
        ASF,
        WMV,
        MP3,
        AVI,
        AAC
    }

    /**
     * MIME type to file type, filled only in the constructor; a MIME type missing here gets no
     * DLNA profile from the build methods and falls back to getDefaultFileExtension for its
     * extension.
     */
    private HashMap<String, FILE_EXTENSITON_TYPE> mPostfixDictionary = new HashMap<String, FILE_EXTENSITON_TYPE>();
    /**
     * Source protocols in lookup order, starting with the 24 defaults. Copy-on-write, so
     * getCurrentProtocolInfo, isSupportedProtocol and getMimeTypeByPN can iterate while
     * addNewSourceProtocol inserts; order matters because getMimeTypeByPN and isSupportedProtocol
     * stop at the first match.
     */
    private CopyOnWriteArrayList<String> mProtocols = new CopyOnWriteArrayList<String>();

    /**
     * Created eagerly at class load, so getParser never returns null and all callers share one
     * dictionary and one protocol list.
     */
    private static ResourceProtocolParser parser = new ResourceProtocolParser();

    /**
     * Returns the shared parser with default values originated its dictionary
     */

    public static synchronized ResourceProtocolParser getParser() {
        return parser;
    }

    /**
     * Seeds the dictionary and the default list: profile-specific entries first, then one wildcard
     * per MIME type, then the catch-all "http-get:*:*:*" last.
     */
    private ResourceProtocolParser() {

        mPostfixDictionary.put(MIME_IMAGE_JPEG, FILE_EXTENSITON_TYPE.JPEG);
        mPostfixDictionary.put(MIME_IMAGE_PNG, FILE_EXTENSITON_TYPE.PNG);
        mPostfixDictionary.put(MIME_IMAGE_YUV, FILE_EXTENSITON_TYPE.YUV);

        mPostfixDictionary.put(MIME_AUDIO_RAW, FILE_EXTENSITON_TYPE.RAW);
        mPostfixDictionary.put(MIME_AUDIO_ADTS, FILE_EXTENSITON_TYPE.ADTS);
        mPostfixDictionary.put(MIME_VIDEO_ASF, FILE_EXTENSITON_TYPE.ASF);
        mPostfixDictionary.put(MIME_AUDIO_3GPP, FILE_EXTENSITON_TYPE.GPP3);
        mPostfixDictionary.put(MIME_VIDEO_3GPP, FILE_EXTENSITON_TYPE.GPP3);
        mPostfixDictionary.put(MIME_AUDIO_L16, FILE_EXTENSITON_TYPE.LPCM);
        mPostfixDictionary.put(MIME_AUDIO_MP4, FILE_EXTENSITON_TYPE.MP4);
        mPostfixDictionary.put(MIME_VIDEO_MP4, FILE_EXTENSITON_TYPE.MP4);
        mPostfixDictionary.put(MIME_AUDIO_MPEG, FILE_EXTENSITON_TYPE.MP3);
        mPostfixDictionary.put(MIME_VIDEO_MPEG, FILE_EXTENSITON_TYPE.MPEG);
        mPostfixDictionary.put(MIME_VIDEO_TTS, FILE_EXTENSITON_TYPE.MPEG);
        mPostfixDictionary.put(MIME_AUDIO_WMA, FILE_EXTENSITON_TYPE.WMA);
        mPostfixDictionary.put(MIME_VIDEO_WMV, FILE_EXTENSITON_TYPE.WMV);
        mPostfixDictionary.put(MIME_VIDEO_AVI, FILE_EXTENSITON_TYPE.AVI);
        mPostfixDictionary.put(MIME_VIDEO_DIVX, FILE_EXTENSITON_TYPE.AVI);
        mPostfixDictionary.put(MIME_AUDIO_AAC, FILE_EXTENSITON_TYPE.AAC);

        /* Default Source Protocol */
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_IMAGE_JPEG + ':'
                + "DLNA.ORG_PN=JPEG_LRG");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_IMAGE_JPEG + ':'
                + "DLNA.ORG_PN=JPEG_MED");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_IMAGE_JPEG + ':'
                + "DLNA.ORG_PN=JPEG_SM");

        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_IMAGE_PNG + ':'
                + "DLNA.ORG_PN=PNG_LRG");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_3GPP + ':'
                + "DLNA.ORG_PN=AAC_ISO_320");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_MP4 + ':'
                + "DLNA.ORG_PN=AAC_ISO_320");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_MPEG + ':'
                + "DLNA.ORG_PN=MP3");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_WMA + ':'
                + "DLNA.ORG_PN=WMABASE");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_WMA + ':'
                + "DLNA.ORG_PN=WMAFULL");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_WMA + ':'
                + "DLNA.ORG_PN=WMAPRO");

        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_VIDEO_MP4 + ':'
                + "DLNA.ORG_PN=" + AVC_MP4_BL_CIF15_AAC_520);

        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_VIDEO_MP4 + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_VIDEO_3GPP + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_VIDEO_AVI + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_VIDEO_WMV + ':'
                + "*");

        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_MP4 + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_MPEG + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_3GPP + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_WMA + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_AUDIO_L16 + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_IMAGE_JPEG + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_IMAGE_PNG + ':'
                + "*");
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + MIME_IMAGE_YUV + ':'
                + "*");
        // Catch-all entry; isSupportedProtocol accepts any string that starts with exactly this
        // text.
        mProtocols.add(HTTP_GET + ':' + '*' + ':'
                + '*' + ':'
                + "*");
    }

    /**
     * Maps a file type to its extension constant; types with no case here give an empty string.
     * Example: image/x-ycbcr-yuv420 is in the dictionary as YUV, so getFileExtensionByMimetype
     * returns "" for it rather than the ".jpeg" image default.
     */
    private String getFileExtension(FILE_EXTENSITON_TYPE type) {
        String extension = "";
        switch (type) {
            case GPP3:
                extension = ResourceProtocolParser.FILE_EXTENSION_3GPP;
                break;
            case GP3:
                extension = ResourceProtocolParser.FILE_EXTENSION_3GP;
                break;
            case MP4:
                extension = ResourceProtocolParser.FILE_EXTENSION_MP4;
                break;
            case LPCM:
                extension = ResourceProtocolParser.FILE_EXTENSION_LPCM;
                break;
            case ASF:
                extension = ResourceProtocolParser.FILE_EXTENSION_ASF;
                break;
            case ADTS:
                extension = ResourceProtocolParser.FILE_EXTENSION_ADTS;
                break;
            case MPEG:
                extension = ResourceProtocolParser.FILE_EXTENSION_MPEG;
                break;
            case WMA:
                extension = ResourceProtocolParser.FILE_EXTENSION_WMA;
                break;
            case WMV:
                extension = ResourceProtocolParser.FILE_EXTENSION_WMV;
                break;
            case AVI:
                extension = ResourceProtocolParser.FILE_EXTENSION_AVI;
                break;
            case MP3:
                extension = ResourceProtocolParser.FILE_EXTENSION_MP3;
                break;
            case AAC:
                extension = ResourceProtocolParser.FILE_EXTENSION_AAC;
                break;
            case JPEG:
                extension = ResourceProtocolParser.FILE_EXTENSION_JPEG;
                break;
            case PNG:
                extension = ResourceProtocolParser.FILE_EXTENSION_PNG;
                break;
            case RAW:
                extension = ResourceProtocolParser.FILE_EXTENSION_RAW;
                break;
            default:
                break;
        }

        return extension;

    }

    /**
     * This method returns the file extension according to string named mime type.
     *
     * @param mimeType mime type
     * @return files extension
     */
    public String getFileExtensionByMimetype(String mimeType) {
        // Known MIME types map through the dictionary to a fixed extension, so "video/x-divx"
        // gives ".avi" and "video/vnd.dlna.mpeg-tts" gives ".mpeg".
        String fileExtension = null;

        /* Check null or Empty */
        if (mimeType == null || mimeType.isEmpty()) {
            fileExtension = getDefaultFileExtension(mimeType);
        } else {

            /* Check whether it is contained hash map */
            FILE_EXTENSITON_TYPE type = mPostfixDictionary.get(mimeType);
            // Only MIME types absent from the dictionary fall back to the prefix default; a known
            // type with no extension case still returns "" from getFileExtension.
            if (type == null) {
                fileExtension = getDefaultFileExtension(mimeType);
            } else {
                fileExtension = getFileExtension(mPostfixDictionary.get(mimeType));
            }
        }

        return fileExtension;
    }

    /**
     * Chooses by the top-level type prefix: "image/gif" gives ".jpeg", "audio/ogg" gives ".mp3",
     * "video/webm" gives ".avi", and "text/plain", null or empty give ".tmp".
     */
    private String getDefaultFileExtension(String mimeType) {

        String extension = "";

        if (mimeType != null && !mimeType.isEmpty()) {

            if (mimeType.startsWith("image")) {
                extension = FILE_EXTENSION_JPEG;
            } else if (mimeType.startsWith("audio")) {
                extension = FILE_EXTENSION_MP3;
            } else if (mimeType.startsWith("video")) {
                extension = FILE_EXTENSION_AVI;
            } else {
                extension = ".tmp";
            }
        } else {
            extension = ".tmp";
        }
        return extension;
    }

    /**
     * This method returns the upnp class according to mime type.
     *
     * @param mimeType
     * @return upnp class
     */

    public String getUPnPClassByMimetype(String mimeType) {

        // Appends a class suffix chosen by prefix: "audio/mpeg" gives "object.item.audioItem",
        // while null or "text/plain" stay "object.item". The profile builders compare against
        // these results to reject a MIME type of the wrong media kind.
        String upnpClass = "object.item";

        /* Check null */
        if (mimeType == null) {
            upnpClass = "object.item";

            /* In case audio, video, image */
        } else if (mimeType.startsWith("audio")) {
            upnpClass += ".audioItem";

        } else if (mimeType.startsWith("video")) {
            upnpClass += ".videoItem";

        } else if (mimeType.startsWith("image")) {
            upnpClass += ".imageItem";
        }
        return upnpClass;
    }

    /**
     * To parse content feature string
     *
     * @param protocol format of protocol string, "http-get:*:video/mp4:*"
     * @return stirng from protocolInfo
     */
    public String get4thField(String protocol) {
        String feature = "*";

        if (protocol == null || protocol.isEmpty())
            return feature;

        // StringTokenizer merges adjacent colons, so empty fields are not counted, and the fourth
        // token ends at the next colon. Example:
        // "http-get:*:video/mp4:DLNA.ORG_PN=X;DLNA.ORG_OP=01" yields
        // "DLNA.ORG_PN=X;DLNA.ORG_OP=01"; a string with three or fewer tokens yields "*".
        StringTokenizer st = new StringTokenizer(protocol, ":");

        for (int i = 0; i < 3; i++)
            if (st.hasMoreTokens())
                st.nextToken();

        if (st.hasMoreTokens())
            feature = st.nextToken();
        return feature;
    }

    /**
     * To parse mime type string
     *
     * @param protocol format of protocol string, "http-get:*:video/mp4:*"
     * @return stirng of mime type
     */
    public String getMimeType(String protocol) {
        String mimetyp = "*/*";

        if (protocol == null || protocol.length() == 0)
            return mimetyp;
        StringTokenizer st = new StringTokenizer(protocol, ":");

        for (int i = 0; i < 2; i++)
            if (st.hasMoreTokens())
                st.nextToken();

        if (st.hasMoreTokens())
            mimetyp = st.nextToken();
        return mimetyp;
    }

    /**
     * Returns mime type according to profile name, PN
     *
     * @param pn profile name
     * @return stirng of mime type
     */
    public String getMimeTypeByPN(String pn) {
        if (null == pn || pn.length() == 0) {
            return "*/*";
        }

        for (String protocol : mProtocols) {
            if (protocol.contains(pn)) {
                return getMimeType(protocol);
            }
        }

        return "*/*";
    }

    private String build1stField() {
        return HTTP_GET;
    }

    private String bulid2ndField() {
        return "*";
    }

    /**
     * Null or empty MIME types become the wildcard "*" as the third field.
     */
    private String build3rdField(String mimType) {
        String mime = "*";

        if (mimType == null || mimType.isEmpty())
            mime = "*";
        else
            mime = mimType;

        return mime;
    }

    /**
     * Returns "" when the MIME type is unknown, is not an image type, has a zero dimension, or
     * maps to neither JPEG nor PNG (YUV falls through the switch); an empty result makes
     * buildProtocol emit a wildcard fourth field.
     */
    private String buildImageDLNAProfileName(String mimeType, int protocolType, int width, int height) {
        String profileName = "";
        FILE_EXTENSITON_TYPE type = mPostfixDictionary.get(mimeType);

        if (mPostfixDictionary.get(mimeType) == null)
            return profileName;

        // A MIME type that is in the dictionary but is not an image, such as "audio/mpeg", is
        // logged as a warning and returns "".
        if (getUPnPClassByMimetype(mimeType).startsWith("object.item.imageItem") == false) {
            DLog.w(ResourceProtocolParser.class.getSimpleName(), "buildImageDLNAProfileName",
                    "invalid method for build DLNA profile type of none image file!");
            return profileName;
        }

        switch (type) {
            case JPEG:
                /* check width and height */
                if ((width == 0) || (height == 0))
                    return profileName;

                // JPEG tiers are tested smallest first, and each needs both dimensions within
                // bounds. Example: 800x600 fails 160x160 and 640x480 but fits 1024x768, giving
                // JPEG_MED; 5000x3000 fits no tier and returns "".
                if ((160 >= width) && (160 >= height)) {
                    // Up to 160x160 gives JPEG_TN only for PROTOCOL_TYPE_MICRO; other protocol
                    // types get JPEG_SM.
                    profileName = (protocolType == PROTOCOL_TYPE_MICRO)
                            ? ResourceProtocolParser.JPEG_TN
                            : ResourceProtocolParser.JPEG_SM;

                } else if ((640 >= width) && (480 >= height))
                    profileName = ResourceProtocolParser.JPEG_SM;

                else if ((1024 >= width) && (768 >= height))
                    profileName = ResourceProtocolParser.JPEG_MED;

                else if ((4096 >= width) && (4096 >= height))
                    profileName = ResourceProtocolParser.JPEG_LRG;

                break;

            case PNG:
                /* check width and height */
                if ((width == 0) || (height == 0))
                    return profileName;

                // PNG has two outcomes: PNG_TN for a positive size up to 160x160 with
                // PROTOCOL_TYPE_MICRO, otherwise PNG_LRG, which also covers any negative
                // dimension.
                profileName = ((width > 0) && (160 >= width) && (height > 0) && (160 >= height))
                        ? ((protocolType == PROTOCOL_TYPE_MICRO)
                                ? ResourceProtocolParser.PNG_TN
                                : ResourceProtocolParser.PNG_LRG)
                        : ResourceProtocolParser.PNG_LRG;

                break;

        }
        return profileName;
    }

    /**
     * Returns "" for unknown or non-audio MIME types. audio/mpeg maps to the MP3 type in the
     * dictionary and so gets profile MP3; the RAW and AAC types have no case and also return "".
     */
    private String buildAudioDLNAProfileName(String mimeType, int audioMaxBitRate) {
        String profileName = "";
        FILE_EXTENSITON_TYPE type = mPostfixDictionary.get(mimeType);

        if (type == null)
            return profileName;

        if (getUPnPClassByMimetype(mimeType).startsWith("object.item.audioItem") == false) {
            DLog.w(ResourceProtocolParser.class.getSimpleName(), "buildAudioDLNAProfileName",
                    "invalid method for build DLNA profile type of none av file!");
            return profileName;
        }
        switch (type) {
            case WMA:
                profileName = getWMADLNAType(audioMaxBitRate);
                break;

            // audio/3gpp and audio/mp4 both get AAC_ISO_320 whatever the bit rate.
            case GPP3:
            case MP4:
                profileName = ResourceProtocolParser.AAC_ISO_320;
                break;

            case MP3:
                profileName = ResourceProtocolParser.MP3;
                break;

            case ADTS:
                profileName = ResourceProtocolParser.AAC_ADTS_320;
                break;

            case LPCM:
                profileName = ResourceProtocolParser.LPCM;
                break;

        }
        return profileName;

    }

    /**
     * Only video/mp4 gets a profile, AVC_MP4_BL_CIF15_AAC_520; every other video type returns ""
     * and is published with a wildcard fourth field.
     */
    private String buildVideoDLNAProfileName(String mimeType, int width, int height,
            int audioMaxBitRate, int audioMediaType) {
        String profileName = "";
        FILE_EXTENSITON_TYPE type = mPostfixDictionary.get(mimeType);

        if (type == null)
            return profileName;
        if (getUPnPClassByMimetype(mimeType).startsWith("object.item.videoItem") == false) {
            DLog.w(ResourceProtocolParser.class.getSimpleName(), "buildVideoDLNAProfileName",
                    "invalid method for build DLNA profile type of none av file!");
            return profileName;
        }
        switch (type) {

            case MP4:
                profileName = ResourceProtocolParser.AVC_MP4_BL_CIF15_AAC_520;
                break;
            default:
                break;

        }
        return profileName;
    }

    /**
     * Bands the bit rate: up to 192 gives WMABASE, 384 or more gives WMAPRO, and values in
     * between, such as 256, give WMAFULL.
     */
    private String getWMADLNAType(int audioMaxBitRate) {

        if (audioMaxBitRate <= 192) {
            return ResourceProtocolParser.WMABASE;

        } else if (audioMaxBitRate >= 384) {
            return ResourceProtocolParser.WMAPRO;

        } else {
            return ResourceProtocolParser.WMAFULL;

        }
    }

    private String getWMVDLNAType(int audioMaxBitRate, int width, int height, int audioMediaType) {

        if (width >= 1920 && height >= 1080) {

            if (audioMediaType == AUDIO_MEDIA_TYPE_PROFESSIONAL) {
                return ResourceProtocolParser.WMVHIGH_PRO;
            } else {
                return ResourceProtocolParser.WMVHIGH_FULL;
            }

        } else if (audioMediaType == AUDIO_MEDIA_TYPE_PROFESSIONAL) {

            if (width >= 800 && height >= 600) {

                return ResourceProtocolParser.WMVHIGH_PRO;
            } else {

                return ResourceProtocolParser.WMVMED_PRO;
            }

        } else {

            if (audioMaxBitRate <= 192) {

                return ResourceProtocolParser.WMVMED_BASE;
            } else if (audioMaxBitRate <= 385) {

                return ResourceProtocolParser.WMVMED_FULL;
            } else {
                return ResourceProtocolParser.WMVMED_PRO;
            }
        }

    }

    /**
     * To build exact protocol string for an image item url
     *
     * @param mimeType
     * @param protocolType
     * @param width
     * @param height
     * @return string for protocol string
     */
    public String buildImageProtocol(String mimeType, int protocolType, int width, int height) {
        // Images never receive DLNA.ORG_FLAGS, because isNotImage is passed as false.
        String profileName = buildImageDLNAProfileName(mimeType, protocolType, width, height);
        return buildProtocol(mimeType, protocolType, profileName, false);
    }

    /**
     * To build exact protocol string for an audio item url
     *
     * @param mimeType
     * @param protocolType
     * @param audioMaxBitRate
     * @return string for protocol string
     */
    public String buildAudioProtocol(String mimeType, int protocolType, int audioMaxBitRate) {
        String profileName = buildAudioDLNAProfileName(mimeType, audioMaxBitRate);

        return buildProtocol(mimeType, protocolType, profileName, true);
    }

    /**
     * To build exact protocol string for a video item url
     *
     * @param mimeType
     * @param protocolType
     * @param width
     * @param height
     * @param audioMaxBitRate
     * @param audioMediaType
     * @return string for protocol string
     */
    public String buildVideoProtocol(String mimeType, int protocolType, int width, int height,
            int audioMaxBitRate, int audioMediaType) {

        String profileName = buildVideoDLNAProfileName(mimeType, width, height,
                audioMaxBitRate, audioMediaType);

        return buildProtocol(mimeType, protocolType, profileName, true);
    }

    /**
     * To build protocol string by given parameters.
     *
     * @param mimetype
     * @param protocolType
     * @param profileName
     * @param isNotImage
     * @return string for protocol string
     */

    private String buildProtocol(String mimetype, int protocolType, String profileName,
            boolean isNotImage) {
        // Composes the three fixed-form fields, then adds either DLNA.ORG_PN or "*". It registers
        // that flag-free string in the shared list and adds flags only to the returned copy.
        String protocol = "";
        StringBuilder strbuilder = new StringBuilder();

        int hasProfile = 0;
        strbuilder.append(build1stField());
        strbuilder.append(':');

        strbuilder.append(bulid2ndField());
        strbuilder.append(':');

        strbuilder.append(build3rdField(mimetype));
        strbuilder.append(':');

        if ((profileName == null) || (profileName.length() == 0)) {
            strbuilder.append('*');
            protocol = strbuilder.toString();
            // Wildcard protocols are appended to the end of the list, behind every profiled entry.
            addNewSourceProtocol(protocol, false);
        } else {
            strbuilder.append("DLNA.ORG_PN=" + profileName);
            protocol = strbuilder.toString();
            // Profiled protocols go to the front, so later lookups by getMimeTypeByPN and
            // isSupportedProtocol see them first. Because the stored string has no flags,
            // isSupportedProtocol's prefix test still matches the flagged string returned here.
            addNewSourceProtocol(protocol, true);
            hasProfile = 1;
        }

        // Example: buildAudioProtocol("audio/mpeg", PROTOCOL_TYPE_ORIGINAL, 128) stores
        // "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3", which is already a default, so no notification
        // is sent. It returns that string with
        // ";DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0170..." appended.
        if (hasProfile != 0) {
            protocol = attachAdditionalFlags(protocol, protocolType);
            if (isNotImage == true)
                protocol += ";DLNA.ORG_FLAGS=01700000000000000000000000000000";
        } else {
            protocol = attachAdditionalFlags(protocol, protocolType);
        }
        return protocol;
    }

    /**
     * Static and null until setConnectionManager is called; while it is null, list changes are
     * made without notification.
     */
    private static ConnectionManagerService mConMgr = null;

    /**
     * Static, so it applies to the single shared parser; passing null stops later notifications.
     */
    public static void setConnectionManager(ConnectionManagerService conMgr) {
        mConMgr = conMgr;
    }

    /**
     * Duplicates are ignored, and the manager is notified only when the list actually changes, not
     * on every build. Synchronized, so two threads adding the same protocol add it once.
     */
    private synchronized void addNewSourceProtocol(String newProtocol, boolean high) {
        if (newProtocol == null || newProtocol.length() == 0) {
            return;
        }

        if (mProtocols.contains(newProtocol) == false) {
            if (high) {
                mProtocols.add(0, newProtocol);
            } else {
                mProtocols.add(newProtocol);
            }

            // Runs while the parser's lock is held, once for each actual insertion.
            if (mConMgr != null) {
                mConMgr.updateSoruceProtocolInfo();
            }
        }
    }

    /**
     * To consturct fully source protocol,
     * this is mandatory for sink's request protocol matches
     * with this source protocol exactly.
     *
     * @param protocol
     * @return protocol string
     */

    public String convertToValidateProtocol(String protocol) {
        // Rebuilds the string rather than reusing the input: the first two fields are forced to
        // http-get and *, and only the MIME type and fourth field come from the input.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(build1stField());
        strBuilder.append(':');
        strBuilder.append(bulid2ndField());
        strBuilder.append(':');
        strBuilder.append(getMimeType(protocol));
        strBuilder.append(':');

        String orgProt = get4thField(protocol);
        int semiColonPos = orgProt.indexOf(';');
        // Drops everything from the first ';' on, so
        // "...:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01" ends as
        // "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01;DLNA.ORG_CI=0" once flags are
        // added. A fourth field that begins with ';' gives position 0 and is kept whole.
        if (semiColonPos > 0) {
            orgProt = orgProt.substring(0, semiColonPos);
        }

        strBuilder.append(orgProt);
        return attachAdditionalFlags(strBuilder.toString(), PROTOCOL_TYPE_ORIGINAL);
    }

    /**
     * Keeps only the input's MIME type, so "rtsp:x:audio/mp4:DLNA.ORG_PN=A" becomes
     * "http-get:*:audio/mp4:*", with no flags added.
     */
    public String convertToValidateProtocolWithout4thField(String protocol) {
        return build1stField()
                + ":" + bulid2ndField()
                + ":" + getMimeType(protocol) + ":*";
    }

    /**
     * To generates current source protocol string
     *
     * @return value for source protocol
     */
    public String getCurrentProtocolInfo() {
        // Joins every list entry with commas in list order. The list starts with 24 entries and
        // nothing here removes any, so deleteCharAt always has a trailing comma to drop.
        StringBuilder strb = new StringBuilder();
        for (String protocol : mProtocols) {
            strb.append(protocol);
            strb.append(',');
        }
        strb.deleteCharAt(strb.length() - 1);
        return strb.toString();
    }

    /**
     * To check whether the protocol is supported or not.
     *
     * @param protocol
     * @return true if current item protocol is matched with DMS's,
     *         otherwise false.
     */
    public boolean isSupportedProtocol(String protocol) {
        boolean found = false;
        if (protocol != null) {
            for (String sourceProt : mProtocols) {
                // A plain prefix test against each stored entry, so "*" is literal text, not a
                // pattern. Example: "http-get:*:video/mp4:*;x" matches the stored wildcard, but
                // "http-get:*:video/mp4:DLNA.ORG_OP=01" does not start with
                // "http-get:*:video/mp4:*" and passes only if some other entry is its prefix.
                if (protocol.startsWith(sourceProt)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Returns "" for null or empty input.
     */
    private String attachAdditionalFlags(String protocol, int type) {
        String result = "";

        if (protocol == null || protocol.isEmpty()) {
            return result;
        }

        // A wildcard fourth field stays as is when the whole string contains lower-case "jpeg" or
        // "png". Otherwise its last character is replaced with DLNA.ORG_OP=01, which relies on the
        // string ending in that "*"; for example, "http-get:*:video/avi:*" becomes
        // "http-get:*:video/avi:DLNA.ORG_OP=01".
        if (get4thField(protocol).equals("*")) {
            if (protocol.contains("jpeg") || protocol.contains("png")) {
                result = protocol;
            } else {
                /* replace the trailing '*' with the operation flag */
                result = protocol.substring(0, protocol.length() - 1) + "DLNA.ORG_OP=01";
            }
        } else {
            // A concrete fourth field gets OP and CI appended: CI=0 for PROTOCOL_TYPE_ORIGINAL,
            // and CI=1 for PROTOCOL_TYPE_SMALL, PROTOCOL_TYPE_MICRO or any other value.
            switch (type) {
                case PROTOCOL_TYPE_ORIGINAL:
                    result = protocol + ";DLNA.ORG_OP=01" + ";DLNA.ORG_CI=0";
                    break;

                case PROTOCOL_TYPE_SMALL:
                default:
                    result = protocol + ";DLNA.ORG_OP=01" + ";DLNA.ORG_CI=1";
                    break;
            }
        }
        return result;
    }

}
