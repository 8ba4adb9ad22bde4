/*
 * Builds the resource list and descriptive properties of UPnP item objects from the Android
 * MediaStore and from the media files themselves. update picks one of three loaders by the item's
 * UPnP class prefix. Each loader queries the item's content URI, reads columns, builds a protocol
 * string through ResourceProtocolParser and attaches ResourceProperty objects and plain properties
 * to the item. The audio and video loaders also scan WMA/WMV file headers in 256-byte chunks for
 * bit-rate values. The image and video loaders add thumbnail resources and write JPEG files when
 * one has to be produced. Every loader returns false at once when no server was given to the
 * constructor.
 */
package com.samsung.android.allshare.stack.mediaserver.mediastore;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.CursorWindowAllocationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import com.samsung.android.allshare.stack.mediaserver.upnp.ContentDirectoryService;
import com.samsung.android.allshare.stack.mediaserver.upnp.MediaServerUris;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.DefaultFileResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ObjectProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.Property;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProperty;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.ResourceProtocolParser;
import com.samsung.android.allshare.stack.mediaserver.upnp.object.SubtitleProperty;
import com.samsung.android.allshare.stack.upnp.xml.XML;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps one server reference, which supplies the content resolver, the content directory and the
 * cache directory. Image loading records its result in a static flag, so all instances share that
 * flag.
 */
class ContentResourceInfoUpdater {
    private static final String TAG = "ContentResourceInfoUpdater";

    /**
     * Serves both as the trigger and the target for image thumbnails: an image gets a micro
     * thumbnail only when a side exceeds 160, and calculateThumbnailResolution scales the longer
     * side down to 160.
     */
    private static final int IMAGE_THUMB_SIZE = 160;
    /**
     * Passed to resizeBitmap as both the width and the height bound for the frame taken from a
     * video.
     */
    private static final int VIDEO_THUMB_SIZE = 160;

    /**
     * Receives values from the WMA/WMV header parsers. Each field stays 0 when parsing is skipped
     * or fails, and that 0 is what reaches the protocol builders. Audio reads only
     * audioMaxBitRate; video reads the other four fields.
     */
    private static class AVQualityInfo {
        public int videoWidth;
        public int videoHeight;
        public int audioAvgBitRate;
        public int audioMaxBitRate;
        public int audioMediaType;
    }
    /**
     * Static, and overwritten on every loadImageResource call that reaches a cursor row, so it
     * holds only the result for the image most recently decoded.
     */
    private static boolean mNonSupportedMimeType = false;
    /**
     * Stays null when the constructor gets null, and then every loader returns false.
     */
    private MediaStoreMediaServer mServer = null;
    /**
     * Only loadImageResource consults this list. It is compared with the MIME type the bitmap
     * decoder reports, and a match makes the image yield no resources.
     */
    private ArrayList<String> mNonSupportMimeList = new ArrayList<String>();

    /**
     * Fills the rejected MIME list before the server check, so the list is complete even when the
     * server is null.
     */
    public ContentResourceInfoUpdater(MediaStoreMediaServer server) {
        this.mNonSupportMimeList.add("video/pyv");
        this.mNonSupportMimeList.add("audio/pyv");
        this.mNonSupportMimeList.add("audio/dcf");
        this.mNonSupportMimeList.add("audio/imelody");
        this.mNonSupportMimeList.add("video/pvv");
        this.mNonSupportMimeList.add("audio/pvv");
        this.mNonSupportMimeList.add("audio/midi");
        this.mNonSupportMimeList.add("audio/amr");
        this.mNonSupportMimeList.add("audio/ogg");
        this.mNonSupportMimeList.add("audio/application");
        this.mNonSupportMimeList.add("video/application");
        this.mNonSupportMimeList.add("image/application");
        this.mNonSupportMimeList.add("image/gif");
        this.mNonSupportMimeList.add("image/bmp");
        this.mNonSupportMimeList.add("image/webp");
        // A null server is only logged, which leaves mServer null and makes later update calls
        // return false.
        if (server != null)
            this.mServer = server;
        else
            DLog.d(TAG, "ContentResourceInfoUpdater", "ContentResourceInfoUpdater server is null");

    }

    /**
     * Returns false for a null node, a null UPnP class or a class outside the audio, image and
     * video item branches. Otherwise it returns the chosen loader's result.
     */
    public boolean update(ObjectProperty content) {
        return updateResourceInfo(content);

    }

    private boolean updateResourceInfo(ObjectProperty node) {
        boolean result = false;

        if (node == null) {
            DLog.d(TAG, "updateResourceInfo", "updateResourceInfo server is null");
        } else {
            String upnpClass = node.getUPnPClass();
            if (upnpClass == null) {
                DLog.d(TAG, "updateResourceInfo", "server is null");
            } else {
                // The prefix test lets subclasses such as object.item.audioItem.musicTrack take
                // the audio branch. The node must be a MediaStoreItemObject for these classes,
                // because the cast is not checked here.
                if (upnpClass.startsWith("object.item.audioItem")) {
                    result = loadAudioResource((MediaStoreItemObject) node);
                } else if (upnpClass.startsWith("object.item.imageItem")) {
                    result = loadImageResource((MediaStoreItemObject) node);
                } else if (upnpClass.startsWith("object.item.videoItem")) {
                    result = loadVideoResource((MediaStoreItemObject) node);
                }
            }
        }
        // Stays false for a null node, a null class and any class outside the three branches.
        return result;
    }

    /**
     * read audio file addresses and relative info from Media DB, if the file is
     * WMA, get it's bitRate
     *
     * @param item
     */
    private boolean loadAudioResource(MediaStoreItemObject item) {
        // Audio needs the item's content URI and the server's resolver. A null item or server adds
        // nothing.
        if (item == null || mServer == null) {
            return false;
        }

        Uri uri = item.getUri();
        try {
            Cursor c = null;
            // With a null resolver the cursor stays null, the whole row branch is skipped and the
            // method still reaches return true.
            if (mServer.getContentResolver() != null) {
                c = mServer.getContentResolver().query(uri, null, null, null, null);
            }
            // Only the first row is read. An empty or null cursor adds nothing and still yields
            // true.
            if (c != null && c.moveToNext()) {
                int index = c.getColumnIndex(MediaStore.Audio.Media.DATA);
                String path = c.getString(index);
                int albumId = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                int mimeTypeIdx = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
                String type = c.getString(mimeTypeIdx);
                int durationIdx = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                long duration = c.getLong(durationIdx);
                int artisiIdx = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                String artist = c.getString(artisiIdx);
                // Null or empty tags are skipped so the item never carries blank artist or album
                // properties.
                if (artist != null && !artist.isEmpty()) {
                    item.setProperty("upnp:artist", artist);
                }
                int albumIdx = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                String album = c.getString(albumIdx);
                if (album != null && !album.isEmpty()) {
                    item.setProperty("upnp:album", album);
                }
                int yearIdx = c.getColumnIndex(MediaStore.Audio.Media.YEAR);
                long year = c.getLong(yearIdx);
                // YEAR is read as a number and turned back into text, so only the digit count
                // decides the format.
                String strDate = "" + year;
                // Only an eight-digit value is rewritten, as digits 1-4, 5-6 and 7-8 joined by
                // hyphens; for example 12345678 becomes "1234-56-78". Four-digit years and zero
                // add no dc:date.
                if (strDate.length() == 8) {
                    String strYear = strDate.substring(0, 4);
                    String strMonth = strDate.substring(4, 6);
                    String strDay = strDate.substring(6, 8);
                    strDate = strYear + "-" + strMonth + "-" + strDay;
                    item.setProperty("dc:date", strDate);
                }
                // Closed here and set to null because the genre and album queries follow. The
                // close after the branch then only handles a cursor that had no row.
                c.close();
                c = null;

                // The artist, album and date properties set above stay on the item even when this
                // returns false.
                if (type == null || path == null) {
                    return false;
                }

                // Genres are read from the "genres" sub-path of the audio item's own URI, and only
                // the NAME column is requested.
                Uri genreUri = Uri.withAppendedPath(uri, "genres");
                Cursor genreCursor = null;
                if (mServer.getContentResolver() != null) {
                    genreCursor = mServer.getContentResolver().query(genreUri,
                            new String[] {
                                MediaStore.Audio.Genres.NAME
                            },
                            null, null, null);
                }

                // Renames this one MIME type before the protocol is built; every other type passes
                // through unchanged.
                if ("audio/x-wav".equals(type)) {
                    type = "audio/wav";
                }

                // A null genre cursor ends the load before any resource is added.
                if (genreCursor == null) {
                    return false;
                }

                // Only the first genre row is used; extra genres are ignored.
                if (genreCursor.moveToFirst()) {
                    String genre = genreCursor.getString(0);
                    if (genre != null && !genre.isEmpty()) {
                        item.setProperty("upnp:genre", genre);
                    }
                }
                genreCursor.close();

                ResourceProtocolParser parser = ResourceProtocolParser.getParser();
                String protocol = null;
                AVQualityInfo audioInfo = new AVQualityInfo();
                // For paths not ending in "wma" the parser returns at once and audioMaxBitRate
                // stays 0. Its boolean result is ignored, so a failed parse also builds the
                // protocol with 0.
                parseWMAFileInfo(path, audioInfo);
                protocol = parser.buildAudioProtocol(type,
                        ResourceProtocolParser.PROTOCOL_TYPE_ORIGINAL, audioInfo.audioMaxBitRate);
                ResourceProperty resProp = new DefaultFileResourceProperty(item, protocol, new File(path));
                // The MediaStore duration is in milliseconds; formatTime turns it into HH:MM:SS
                // text.
                resProp.setAttribute("duration", formatTime(duration));
                item.addResource(resProp);
                // Album art is looked up only for a positive album ID. The first row of the
                // external albums table for that ID supplies the art file path.
                if (albumId > 0) {
                    Uri albumUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
                    Cursor albumCur = null;
                    if (mServer.getContentResolver() != null) {
                        albumCur = mServer.getContentResolver().query(albumUri, null, null,
                                null,
                                null);
                    }
                    if (albumCur != null && albumCur.moveToNext()) {
                        final int artCloumn = albumCur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                        String filePath = albumCur.getString(artCloumn);
                        if (filePath != null && !filePath.isEmpty()) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            // With inJustDecodeBounds only the header is read and no pixels are
                            // allocated. outMimeType stays null when the file can't be decoded.
                            BitmapFactory.decodeFile(filePath, opts);
                            String mimeType = opts.outMimeType;
                            if (mimeType == null) {
                                DLog.w(TAG, "loadAudioResource",
                                        "mimeType value is null. Set default mimeType value");
                                // The fallback keeps the protocol and profile non-null; such an
                                // item then gets the JPEG_TN profile.
                                mimeType = "image/jpeg";
                            }
                            String albumartProtocol = parser
                                    .buildImageProtocol(mimeType,
                                            ResourceProtocolParser.PROTOCOL_TYPE_ORIGINAL, 0, 0);
                            ResourceProperty resProp1 = new AlbumartProperty(item,
                                    albumartProtocol, new File(filePath));
                            item.addResource(resProp1);
                            // The album-art URL comes from the item ID, not from the file path, so
                            // the file itself is served through AlbumartProperty.
                            String albumUriStr = MediaServerUris
                                    .getContentAlbumArtExportURL(item.getID());
                            Property albumartCP = new Property("upnp:albumArtURI",
                                    albumUriStr);
                            // A PNG type gets PNG_TN; every other type, including the JPEG
                            // fallback, gets JPEG_TN.
                            if (mimeType.contains("image/png")) {
                                albumartCP.setAttribute("dlna:profileID",
                                        "PNG_TN");
                            } else {
                                albumartCP.setAttribute("dlna:profileID",
                                        "JPEG_TN");
                            }
                            item.addProperty(albumartCP);
                        }
                    }
                    if (albumCur != null)
                        albumCur.close();
                }
            }
            // Non-null here only when the first cursor was returned but had no row, since the
            // branch above already closed it and set it to null.
            if (c != null)
                c.close();
            // True means the query ran without an exception, even when the cursor was empty and
            // nothing was added.
            return true;
        } catch (CursorWindowAllocationException e) {
            // Cursor window allocation failures return false without a stack trace; any other
            // exception is printed first.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gives the unsigned value of a byte: (byte) 0xF4 is -12 in Java, and adding 256 yields 244.
     */
    private long trans1ByteToInt(byte byteValue) {
        long tmp = byteValue;

        if (tmp < 0) {
            tmp = tmp + 256l;
        }

        return tmp;
    }

    // left to right: true, high bytes at left
    private long trans4BytesToInt(boolean isLeftToRight, byte[] dataInBytes) {
        long value = 0;

        // Fewer than four bytes give 0 rather than a partial value.
        if (dataInBytes == null || dataInBytes.length < 4) {
            return 0;
        }

        // True reads byte 0 as the most significant. For {0x00, 0x01, 0xF4, 0x00} that is 65536 +
        // 244 * 256 = 128000. With false the same bytes are read from byte 3 down.
        if (isLeftToRight) {
            value = value + trans1ByteToInt(dataInBytes[0]) * 256 * 256 * 256;
            value = value + trans1ByteToInt(dataInBytes[1]) * 256 * 256;
            value = value + trans1ByteToInt(dataInBytes[2]) * 256;
            value = value + trans1ByteToInt(dataInBytes[3]);
        } else {
            value = value + trans1ByteToInt(dataInBytes[3]) * 256 * 256 * 256;
            value = value + trans1ByteToInt(dataInBytes[2]) * 256 * 256;
            value = value + trans1ByteToInt(dataInBytes[1]) * 256;
            value = value + trans1ByteToInt(dataInBytes[0]);
        }

        return value;
    }

    /**
     * Returns the first position where subBytes matches, or -1. Only positions below
     * sourceBytes.length - subBytes.length are tried; for the 264-byte window and an 8-byte mark
     * that means 0 to 255.
     */
    private int findSubBytes(byte[] sourceBytes, byte[] subBytes) {
        int index = 0;

        if (sourceBytes == null || subBytes == null || sourceBytes.length < subBytes.length) {
            return -1;
        }

        // The outer index is left on the match by the inner break, so the loop variable itself
        // carries the result.
        for (index = 0; index < (sourceBytes.length - subBytes.length); index++) {
            int subIndex = 0;

            for (subIndex = 0; subIndex < subBytes.length; subIndex++) {
                if (sourceBytes[index + subIndex] != subBytes[subIndex]) {
                    break;
                }
            }

            if (subIndex == subBytes.length) {
                break;
            }
        }

        // Reaching the loop bound means no match broke the loop, and the index is turned into -1.
        if (index >= (sourceBytes.length - subBytes.length)) {
            index = -1;
        }

        return index;
    }

    /**
     * Picks the byte order for the rest of a header scan from the first byte of the buffer alone.
     * A null buffer is logged and gives false, which selects little-endian.
     */
    private boolean getLeftToRight(byte[] sourceBytes) {
        boolean leftToRight = false;
        byte filePropertyMarkL2R = 0x75;

        if (sourceBytes == null) {
            DLog.e(TAG, "getLeftToRight", "read file header failed!");
        } else {
            // The buffer must have at least one element; in the parsers it is the freshly read
            // header window.
            if (filePropertyMarkL2R == sourceBytes[0]) {
                leftToRight = true;
                DLog.d(TAG, "getLeftToRight", "getLeftToRight = true");
            } else {
                DLog.d(TAG, "getLeftToRight", "getLeftToRight = false");
            }
        }

        return leftToRight;
    }

    /**
     * Flag 0 copies the saved eight bytes into the window's first eight slots. Any other flag
     * saves the window's last eight bytes. Together they carry the tail of one chunk to the front
     * of the next, so a pattern split across two reads can still be matched. Both arrays need at
     * least eight elements.
     */
    private void setCacheByte(byte[] cacheBytes, byte[] sourceBytes, int flag) {
        int i = 0;

        if (flag == 0) {
            for (i = 0; i < 8; i++) {
                sourceBytes[i] = cacheBytes[i];
            }
        } else {
            for (i = 0; i < 8; i++) {
                cacheBytes[i] = sourceBytes[sourceBytes.length - 8 + i];
            }
        }
    }

    /**
     * Only the combined value 0xc6 gives 1; every other value, including a missing read, gives 0.
     */
    private void setMediaType(long mediaType, AVQualityInfo videoInfo) {
        if (mediaType == 0xc6) {
            videoInfo.audioMediaType = 1;
        } else {
            videoInfo.audioMediaType = 0;
        }
    }

    /**
     * Parse wma file information.
     *
     * @param wmaFilePath : wma file path fetched from MediaStore.Audio.Media
     * @param audioInfo : receives the wma max bitrate
     * */
    private boolean parseWMAFileInfo(String wmaFilePath, AVQualityInfo audioInfo) {
        // Starts true and is cleared on any failure path. The header bytes are read into a window
        // that later slides through the file.
        boolean ret = true;
        FileInputStream wmaFileHandle = null;
        boolean leftToRight = false;

        byte[] filePropertyMark;
        // The same eight bytes in two orders. The copy matching the byte order chosen from the
        // file's first byte is the one searched for.
        byte[] filePropertyMarkL2R = {
                (byte) 0x8C, (byte) 0xAB, (byte) 0xDC, (byte) 0xA1, (byte) 0xA9, (byte) 0x47,
                (byte) 0x11, (byte) 0xCF

        };
        byte[] filePropertyMarkR2L = {
                (byte) 0xA1, (byte) 0xDC, (byte) 0xAB, (byte) 0x8C, (byte) 0x47, (byte) 0xA9,
                (byte) 0xCF, (byte) 0x11

        };

        // The window holds 8 carried bytes plus 256 newly read bytes, 264 in all, allocated once
        // sectionSize is known.
        byte[] sectionBytes = null;
        byte[] sectionCache = new byte[8];
        int sectionSize = 256;
        long headerSize = 0;
        int filePropertyFrameIndex = -1;
        int i = 0;
        byte[] bitRateBytes = new byte[4];
        Long littleUID = 0L;
        Long bigUID = 0L;
        String strLittleUID = null;
        String strBigUID = null;
        long tmp = 0;

        // The extension test is case-insensitive and needs no dot, so any path ending in "wma" is
        // tried. Other paths return false without opening a file.
        if (audioInfo == null || wmaFilePath == null || !wmaFilePath.toLowerCase().endsWith("wma")) {
            return false;
        }
        
        try {
            wmaFileHandle = new FileInputStream(new File(wmaFilePath));
            sectionBytes = new byte[sectionSize + 8];

            // Only the first 23 bytes are read here. A read failure is only logged, and parsing
            // continues on whatever the buffer holds.
            if (wmaFileHandle.read(sectionBytes, 0, 23) < 0) {
                DLog.e(TAG, "parseWMAFileInfo", "invalid file");
            }

            // The order is taken once from the header and used for the header size, the mark and
            // the bit-rate bytes.
            leftToRight = getLeftToRight(sectionBytes);

            // A new ByteBuffer reads big-endian, so the first two longs are taken in file order
            // regardless of the byte order picked above.
            ByteBuffer buffer = ByteBuffer.wrap(sectionBytes);

            littleUID = buffer.getLong();
            bigUID = buffer.getLong();
            // toHexString gives no leading zeros and lowercase letters; the upper-casing lets the
            // comparison below match the upper-case constants.
            strLittleUID = Long.toHexString(littleUID).toUpperCase();
            strBigUID = Long.toHexString(bigUID).toUpperCase();

            DLog.d(TAG, "parseWMAFileInfo", "UID = " + strLittleUID + " " + strBigUID);

            // Both 16-digit strings must match exactly; otherwise the file is rejected and the bit
            // rate stays untouched.
            if (!(0 == strLittleUID.compareTo("3026B2758E66CF11") && 0 == strBigUID
                    .compareTo("A6D900AA0062CE6C"))) {
                DLog.e(TAG, "parseWMAFileInfo", "Not a WMA file");
                ret = false;
            } else {
                // The order is switched only after the two identity longs, so it affects only the
                // header-size read that follows.
                if (true != leftToRight) {
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    filePropertyMark = filePropertyMarkR2L;
                } else {
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    filePropertyMark = filePropertyMarkL2R;
                }

                // This third long reads window bytes 16 to 23 in the chosen order. It bounds how
                // many 256-byte chunks are scanned.
                headerSize = buffer.getLong();

                DLog.d(TAG, "parseWMAFileInfo", "the header size of " + wmaFilePath + " is: "
                        + headerSize);

                // The long cast keeps the product from overflowing int. With a header size of
                // 5000, passes i = 0 to 19 run, since 19 * 256 = 4864 < 5000 but 20 * 256 does
                // not.
                for (i = 0; ((long) i * sectionSize) < headerSize; i++) {
                    // On the first pass the cache is still all zeros, so window bytes 0-7 are
                    // overwritten with zeros before the first chunk is matched.
                    setCacheByte(sectionCache, sectionBytes, 0);
                    // Each pass reads up to 256 new bytes behind the eight carried ones. A short
                    // or failed read is only logged, and the stale bytes stay in place.
                    if (wmaFileHandle.read(sectionBytes, 8, sectionSize) < 0) {
                        DLog.e(TAG, "parseWMAFileInfo", "invalid file");
                    }

                    filePropertyFrameIndex = findSubBytes(sectionBytes, filePropertyMark);
                    if (filePropertyFrameIndex >= 0) {
                        DLog.d(TAG, "parseWMAFileInfo", "the index of file property frame: "
                                + filePropertyFrameIndex);

                        // The tail is saved before breaking so the lookahead read below can put it
                        // in front of the next chunk.
                        setCacheByte(sectionCache, sectionBytes, 1);
                        break;
                    }

                    // Saves this chunk's tail for the next pass's front slots.
                    setCacheByte(sectionCache, sectionBytes, 1);
                }

                // Not finding the mark within the header-size bound leaves audioMaxBitRate
                // untouched.
                if (-1 == filePropertyFrameIndex) {
                    DLog.e(TAG, "parseWMAFileInfo",
                            "can NOT file file property frame in wma file");
                    ret = false;
                } else {
                    // The four bit-rate bytes sit 100 to 103 past the mark. The first form needs
                    // index + 99 <= 259, that is index <= 160.
                    if ((filePropertyFrameIndex + 100 - 1) <= (sectionSize + 4 - 1)) {
                        bitRateBytes[0] = sectionBytes[filePropertyFrameIndex + 100];
                        bitRateBytes[1] = sectionBytes[filePropertyFrameIndex + 101];
                        bitRateBytes[2] = sectionBytes[filePropertyFrameIndex + 102];
                        bitRateBytes[3] = sectionBytes[filePropertyFrameIndex + 103];
                    } else {
                        // The window's last 8 bytes, kept in the cache, go in front of the
                        // lookahead chunk, so bytes straddling the window end are kept too.
                        setCacheByte(sectionCache, sectionBytes, 0);
                        if (wmaFileHandle.read(sectionBytes, 8, sectionSize) < 0) {
                            DLog.e(TAG, "parseWMAFileInfo", "invalid file");
                        }

                        // After the lookahead, old window position p becomes p - 256. For a mark
                        // at 200 the bytes at old 300-303 are read at 44-47, which is 200 + 108 -
                        // 264.
                        bitRateBytes[0] = sectionBytes[filePropertyFrameIndex + 108 - sectionSize
                                - 8 + 0];
                        bitRateBytes[1] = sectionBytes[filePropertyFrameIndex + 108 - sectionSize
                                - 8 + 1];
                        bitRateBytes[2] = sectionBytes[filePropertyFrameIndex + 108 - sectionSize
                                - 8 + 2];
                        bitRateBytes[3] = sectionBytes[filePropertyFrameIndex + 108 - sectionSize
                                - 8 + 3];
                    }
                    // The four bytes are read in the same order the header was read.
                    long bitRate = trans4BytesToInt(leftToRight, bitRateBytes);

                    // Integer division drops the remainder, so 128000 becomes 128 and 127999
                    // becomes 127.
                    tmp = bitRate / 1000;
                    audioInfo.audioMaxBitRate = (int) tmp;
                    DLog.d(TAG, "parseWMAFileInfo", "wmaMaxBitRate.audioMaxBitRate = "
                            + audioInfo.audioMaxBitRate);
                }
            }
        } catch (FileNotFoundException e) {
            DLog.e(TAG, "parseWMAFileInfo", "new DataInputStream fail! Exception: " + e);

            ret = false;
        } catch (Exception e) {
            DLog.e(TAG, "parseWMAFileInfo", "parse WMA File fail! Exception: " + e);

            ret = false;
        } finally {
            // The stream is closed on every path. A close failure is only logged and does not
            // change ret.
            if (null != wmaFileHandle) {
                try {
                    wmaFileHandle.close();
                    wmaFileHandle = null;
                } catch (IOException e) {
                    DLog.e(TAG, "parseWMAFileInfo", "wmaFileHandle close fail, " + e.toString());
                }
            }
        }

        return ret;
    }

    /**
     * Parse wmv file information.
     *
     * @param wmvFilePath : wmv file path fetched from MediaStore.Video.Media
     * @param videoInfo : receives the parsed video information
     * @throws IOException if the retriever cannot be released; it reaches loadVideoResource's catch
     * */
    private boolean parseWMVFileInfo(String wmvFilePath, AVQualityInfo videoInfo) throws IOException {
        // Follows the same sliding-window scan as the WMA parser, but looks for two marks and then
        // reads the resolution through MediaMetadataRetriever. Any failure returns false.
        boolean ret = true;
        FileInputStream wmvFileHandle = null;
        boolean leftToRight = false;
        byte[] streamPropertyMark;
        byte[] streamBitratePropertyMark;
        // Each mark exists in two byte orders; the pair chosen by the file's first byte is
        // searched for.
        byte[] streamPropertyMarkL2R = {
                (byte) 0xB7, (byte) 0xDC, (byte) 0x07, (byte) 0x91,
                (byte) 0xA9, (byte) 0xB7, (byte) 0x11, (byte) 0xCF
        };
        byte[] streamPropertyMarkR2L = {
                (byte) 0x91, (byte) 0x07, (byte) 0xDC, (byte) 0xB7,
                (byte) 0xB7, (byte) 0xA9, (byte) 0xCF, (byte) 0x11
        };
        byte[] streamBitratePropertyMarkL2R = {
                (byte) 0x14, (byte) 0xE6, (byte) 0xA5, (byte) 0xCB,
                (byte) 0xC6, (byte) 0x72, (byte) 0x43, (byte) 0x32
        };
        byte[] streamBitratePropertyMarkR2L = {
                (byte) 0xCB, (byte) 0xA5, (byte) 0xE6, (byte) 0x14,
                (byte) 0x72, (byte) 0xC6, (byte) 0x32, (byte) 0x43
        };
        byte[] sectionBytes = null;

        byte[] sectionCache = new byte[8];
        int sectionSize = 256;
        int i = 0;
        int streamPropertyFrameIndex = -1;
        int streamBitratePropFrameIndex = -1;
        long mediaType = 0;
        byte byteType[] = new byte[2];
        long headerSize = 0;
        byte[] bitRateBytes = new byte[4];
        long bitRate = 0;
        long tmp = 0;
        Long littleUID = 0L;
        Long bigUID = 0L;
        // Cleared after a lookahead read inside a pass, so the next pass does not read a further
        // chunk at the top of the loop.
        boolean isReadFile = true;
        String strLittleUID = null;
        String strBigUID = null;

        // Only paths ending in "wmv" (any case) are parsed. Other files return false before
        // opening, leaving every videoInfo field 0.
        if (videoInfo == null || wmvFilePath == null || !wmvFilePath.toLowerCase().endsWith("wmv")) {
            return false;
        }
        
        try {
            wmvFileHandle = new FileInputStream(new File(wmvFilePath));
            sectionBytes = new byte[sectionSize + 8];

            if (wmvFileHandle.read(sectionBytes, 0, 23) < 0) {
                DLog.e(TAG, "parseWMVFileInfo", "invalid file");
            }

            leftToRight = getLeftToRight(sectionBytes);

            ByteBuffer buffer = ByteBuffer.wrap(sectionBytes);

            littleUID = buffer.getLong();
            bigUID = buffer.getLong();
            strLittleUID = Long.toHexString(littleUID).toUpperCase();
            strBigUID = Long.toHexString(bigUID).toUpperCase();

            DLog.d(TAG, "parseWMVFileInfo", "UID = " + strLittleUID + " " + strBigUID);

            if (!(0 == strLittleUID.compareTo("3026B2758E66CF11") && 0 == strBigUID
                    .compareTo("A6D900AA0062CE6C"))) {
                DLog.e(TAG, "parseWMVFileInfo", "Not a WMV file");
                ret = false;
            } else {
                // Picks the byte order for the header size, both marks and the bit-rate bytes
                // together.
                if (true != leftToRight) {
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    streamPropertyMark = streamPropertyMarkR2L;
                    streamBitratePropertyMark = streamBitratePropertyMarkR2L;
                } else {
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    streamPropertyMark = streamPropertyMarkL2R;
                    streamBitratePropertyMark = streamBitratePropertyMarkL2R;
                }

                headerSize = buffer.getLong();

                DLog.d(TAG, "parseWMVFileInfo", "the header size of " + wmvFilePath + " is: "
                        + headerSize);

                for (i = 0; ((long) i * sectionSize) < headerSize; i++) {
                    setCacheByte(sectionCache, sectionBytes, 0);
                    // Skipped once after a lookahead, since the window was already refilled by
                    // that read.
                    if (isReadFile && wmvFileHandle.read(sectionBytes, 8, sectionSize) < 0) {
                        DLog.e(TAG, "parseWMVFileInfo", "invalid file");
                    }
                    isReadFile = true;

                    // Each mark is searched only until found, so a later chunk can't overwrite the
                    // values read for it.
                    if (streamPropertyFrameIndex < 0) {
                        streamPropertyFrameIndex = findSubBytes(sectionBytes, streamPropertyMark);
                        if (streamPropertyFrameIndex >= 0) {
                            // The type bytes sit 78..79 bytes past the mark. They fit in the
                            // window only while index + 79 <= 263, which means index <= 184.
                            if ((streamPropertyFrameIndex + 79) <= (sectionSize + 8 - 1)) {
                                // Type bytes 78 and 79 past the mark, both inside this window.
                                byteType[0] = sectionBytes[streamPropertyFrameIndex + 78];
                                byteType[1] = sectionBytes[streamPropertyFrameIndex + 79];
                            } else {
                                // The window's last 8 bytes go in front of the lookahead chunk.
                                setCacheByte(sectionCache, sectionBytes, 1);
                                setCacheByte(sectionCache, sectionBytes, 0);
                                if (wmvFileHandle.read(sectionBytes, 8, sectionSize) < 0) {
                                    DLog.e(TAG, "parseWMVFileInfo", "invalid file");
                                }
                                // The next pass must not read again, because this pass already
                                // consumed the following chunk.
                                isReadFile = false;

                                // Old position p maps to p - 256 after the lookahead. For a mark
                                // at 200 the type bytes at old 278-279 are read at 22-23.
                                byteType[0] = sectionBytes[streamPropertyFrameIndex + 86 - sectionSize
                                        - 8 + 0];
                                byteType[1] = sectionBytes[streamPropertyFrameIndex + 86 - sectionSize
                                        - 8 + 1];
                            }

                            // Combines the two unsigned bytes as first + second * 100. For 0xC6
                            // and 0x00 that gives 198, which setMediaType maps to 1.
                            mediaType = trans1ByteToInt(byteType[0]);
                            tmp = trans1ByteToInt(byteType[1]) * 100;
                            mediaType = mediaType + tmp;

                            setMediaType(mediaType, videoInfo);
                        }
                    }
                    if (streamBitratePropFrameIndex < 0) {
                        streamBitratePropFrameIndex = findSubBytes(sectionBytes,
                                streamBitratePropertyMark);
                        if (streamBitratePropFrameIndex >= 0) {
                            // Bit-rate bytes sit 40 to 43 past the second mark. They are read in
                            // place only while index + 39 <= 259, that is index <= 220.
                            if ((streamBitratePropFrameIndex + 40 - 1) <= (sectionSize + 4 - 1)) {
                                bitRateBytes[0] = sectionBytes[streamBitratePropFrameIndex + 40];
                                bitRateBytes[1] = sectionBytes[streamBitratePropFrameIndex + 41];
                                bitRateBytes[2] = sectionBytes[streamBitratePropFrameIndex + 42];
                                bitRateBytes[3] = sectionBytes[streamBitratePropFrameIndex + 43];
                            } else {
                                // The window's last 8 bytes go in front of the lookahead chunk.
                                setCacheByte(sectionCache, sectionBytes, 1);
                                setCacheByte(sectionCache, sectionBytes, 0);
                                if (wmvFileHandle.read(sectionBytes, 8, sectionSize) < 0) {
                                    DLog.e(TAG, "parseWMVFileInfo", "invalid file");
                                }
                                isReadFile = false;

                                // For a mark at 230 the bytes at old 270-273 are read at 14-17,
                                // which is 230 + 48 - 264.
                                bitRateBytes[0] = sectionBytes[streamBitratePropFrameIndex + 48
                                        - sectionSize - 8 + 0];
                                bitRateBytes[1] = sectionBytes[streamBitratePropFrameIndex + 48
                                        - sectionSize - 8 + 1];
                                bitRateBytes[2] = sectionBytes[streamBitratePropFrameIndex + 48
                                        - sectionSize - 8 + 2];
                                bitRateBytes[3] = sectionBytes[streamBitratePropFrameIndex + 48
                                        - sectionSize - 8 + 3];
                            }
                            bitRate = trans4BytesToInt(leftToRight, bitRateBytes);
                            // Stored in thousands, with the remainder dropped, in the average
                            // bit-rate field.
                            tmp = bitRate / 1000;
                            videoInfo.audioAvgBitRate = (int) tmp;
                        }
                    }

                    // The loop ends early only once both marks are found; otherwise it runs until
                    // the header-size bound.
                    if (streamPropertyFrameIndex >= 0 && streamBitratePropFrameIndex >= 0) {
                        DLog.d(TAG, "parseWMVFileInfo", "the index of stream property frame: "
                                + streamPropertyFrameIndex);
                        DLog.d(TAG, "parseWMVFileInfo",
                                "the index of stream_bitrate property frame: "
                                        + streamBitratePropFrameIndex);

                        setCacheByte(sectionCache, sectionBytes, 1);
                        break;
                    }

                    setCacheByte(sectionCache, sectionBytes, 1);
                }

                // A missing mark makes the method return false, but any value already written into
                // videoInfo stays there.
                if (-1 == streamPropertyFrameIndex) {
                    DLog.e(TAG, "parseWMVFileInfo",
                            "can NOT find stream property frame in wmv file");
                    ret = false;
                } else if (-1 == streamBitratePropFrameIndex) {
                    DLog.e(TAG, "parseWMVFileInfo",
                            "can NOT find extended stream property frame in wmv file");
                    ret = false;
                }
            }
        } catch (FileNotFoundException e) {
            DLog.e(TAG, "parseWMVFileInfo", "new DataInputStream fail! Exception: " + e);

            ret = false;
        } catch (Exception e) {
            DLog.e(TAG, "parseWMVFileInfo", "parse WMV File fail! Exception: " + e);

            ret = false;
        } finally {
            if (null != wmvFileHandle) {
                try {
                    wmvFileHandle.close();
                    wmvFileHandle = null;
                } catch (IOException e) {
                    DLog.e(TAG, "parseWMVFileInfo", "wmvFileHandle close fail, " + e.toString());
                }
            }
        }

        // The file is closed by now, so the metadata read below opens the path on its own.
        if (!ret) {
            return false;
        }

        // The video resolution is read from the platform metadata after the header is parsed
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();

        try {
            // A failed setDataSource releases the retriever and returns false, leaving width and
            // height 0.
            mediaRetriever.setDataSource(wmvFilePath);
        } catch (Exception e) {
            DLog.e(TAG, "parseWMVFileInfo", "Exception at setDataSource");
            e.printStackTrace();
            mediaRetriever.release();
            return false;
        }

        // An empty or missing value returns false. A non-numeric value makes parseInt throw, and
        // that exception reaches the caller's catch.
        String wmvWidthStr = mediaRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        if (wmvWidthStr == null || wmvWidthStr.isEmpty()) {
            DLog.e(TAG, "parseWMVFileInfo", "wmvWidthStr is null or empty!");
            mediaRetriever.release();
            return false;
        }
        videoInfo.videoWidth = Integer.parseInt(wmvWidthStr);

        String wmvHeightStr = mediaRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (wmvHeightStr == null || wmvHeightStr.isEmpty()) {
            DLog.e(TAG, "parseWMVFileInfo", "wmvHeightStr is null or empty!");
            mediaRetriever.release();
            return false;
        }
        videoInfo.videoHeight = Integer.parseInt(wmvHeightStr);
        // Released only after both dimensions were stored.
        mediaRetriever.release();

        return true;
    }

    /**
     * load image resource from MediaStore, include the original, thumbnail and
     * small thumbnail
     *
     * @param item
     */
    private boolean loadImageResource(MediaStoreItemObject item) {
        // Builds up to three resources: the original, a micro thumbnail above 160 pixels, and a
        // small thumbnail from the MediaStore thumbnail table above 640x480.
        if (item == null || mServer == null) {
            DLog.w(TAG, "loadImageResource", "item=" + item + " , mServer=" + mServer);
            return false;
        }

        Uri uri = item.getUri();

        try {
            Cursor c = null;
            if (mServer.getContentResolver() != null) {
                c = mServer.getContentResolver().query(uri, null, null, null, null);
            }
            // Only the first row is used. A null or empty cursor returns true with nothing added.
            if (c != null && c.moveToNext()) {
                int idIdx = c.getColumnIndex(MediaStore.Images.Media._ID);
                int id = c.getInt(idIdx);
                int pathIdx = c.getColumnIndex(MediaStore.Images.Media.DATA);
                String path = c.getString(pathIdx);
                int rotation = 0;
                int idx4orientation = c
                        .getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                // The orientation read is guarded on its own, so a failure here leaves rotation 0
                // and the image still loads.
                try {
                    rotation = c.getInt(idx4orientation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // Reads only the header, so width, height and MIME type come from the file and not
                // from the database row. A decode failure leaves the type null.
                BitmapFactory.decodeFile(path, opts);
                int height = opts.outHeight;
                int width = opts.outWidth;
                String type = opts.outMimeType;

                // A null type is not in the list, so it passes this test and is rejected by the
                // null check below.
                mNonSupportedMimeType = mNonSupportMimeList.contains(type);
                c.close();
                c = null;

                // Null type, null path or a listed type yields false with nothing added.
                if (type == null || path == null || mNonSupportedMimeType) {
                    DLog.w(TAG, "loadImageResource", "type=" + type + " , path=" + path);
                    return false;
                }

                // Maps two MIME spellings onto the names the protocol builder receives; other
                // types pass unchanged.
                if (type.equals("image/x-ms-bmp")) {
                    type = "image/bmp";
                }

                if (type.contains("image/jpg")) {
                    type = "image/jpeg";
                }

                ResourceProtocolParser parser = ResourceProtocolParser.getParser();
                String protocol = parser.buildImageProtocol(type,
                        ResourceProtocolParser.PROTOCOL_TYPE_ORIGINAL, width, height);
                ResourceProperty resProp = null;

                // A positive orientation is passed to the resource as an "?rtt=" parameter with
                // the angle in degrees; 0 uses the plain constructor.
                if (rotation > 0) {
                    String rotateParam = "?rtt=" + String.valueOf(rotation);
                    resProp = new DefaultFileResourceProperty(item, rotateParam, protocol,
                            new File(path));
                } else {
                    resProp = new DefaultFileResourceProperty(item, protocol, new File(path));
                }

                // The resolution comes from the decoded header, so it is the stored, unrotated
                // size.
                resProp.setAttribute("resolution",
                        width + "x" + height);
                item.addResource(resProp);

                // Add thumbnail resource.
                if (IMAGE_THUMB_SIZE < width || IMAGE_THUMB_SIZE < height) {
                    // Added when either side exceeds 160, e.g. 200x100. A 160x160 or smaller image
                    // gets no micro thumbnail.
                    protocol = parser.buildImageProtocol("image/jpeg",
                            ResourceProtocolParser.PROTOCOL_TYPE_MICRO, IMAGE_THUMB_SIZE, IMAGE_THUMB_SIZE);
                    // This resource takes the item's content URI and the server instead of a file,
                    // so no thumbnail file is read here.
                    resProp = new ImageThumbnailProperty(
                            item, protocol, uri, mServer);

                    // Scaled thumbnail width and height.
                    Pair<Integer, Integer> thumbResolution = calculateThumbnailResolution(
                            width, height, 0);
                    // For 4000x3000 this gives "160x120", and for a portrait 1080x1920 it gives
                    // "90x160". The rotation argument is 0, so sides are never swapped here.
                    resProp.setAttribute("resolution", thumbResolution.first.toString() + "x"
                            + thumbResolution.second.toString());
                    // The orientation is given separately because the resolution above is not
                    // adjusted for rotation.
                    resProp.setAttribute("orientation", String.valueOf(rotation));
                    item.addResource(resProp);
                }

                // Uses OR, so a 700x100 image qualifies as well as a 600x500 one.
                if ((640 < width) || (480 < height)) {
                    Cursor thumbCur = null;
                    if (mServer.getContentResolver() != null) {
                        thumbCur = mServer.getContentResolver().query(
                                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null,
                                "image_id = ?", new String[] {
                                    String.valueOf(id)
                                }, null);
                    }

                    if (thumbCur != null && thumbCur.moveToNext()) {
                        int tDataIdx = thumbCur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                        String thumbPath = thumbCur.getString(tDataIdx);
                        // A listed thumbnail whose file is gone is requested again from
                        // MediaStore. The cursor still holds the old row, which
                        // updateItemThumbnailResource then reads.
                        if (new File(thumbPath).isFile() == false) {
                            DLog.w(TAG, "loadImageResource",
                                    "No File on URL - create small Thumnail!!");

                            MediaStore.Images.Thumbnails.getThumbnail(
                                    mServer.getContentResolver(),
                                    ContentUris.parseId(uri),
                                    MediaStore.Images.Thumbnails.MINI_KIND,
                                    null);
                        }

                        updateItemThumbnailResource(item, parser, thumbCur, rotation);
                    } else {
                        // Closed before the retry query, which may return a new cursor in this
                        // same variable.
                        if (thumbCur != null) {
                            thumbCur.close();
                            thumbCur = null;
                        }

                        DLog.w(TAG, "loadImageResource", "Thumbnail Not Found"
                                + " - Try to get thumbnail from DB ");

                        // The returned bitmap is not kept; the call is made for its effect on the
                        // thumbnail table before the second query.
                        MediaStore.Images.Thumbnails.getThumbnail(
                                mServer.getContentResolver(),
                                ContentUris.parseId(uri),
                                MediaStore.Images.Thumbnails.MINI_KIND,
                                null);


                        // Same query as above, repeated once. If it still finds no row, the item
                        // keeps only its other resources.
                        if (mServer.getContentResolver() != null) {
                            thumbCur = mServer.getContentResolver().query(
                                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                                    null,
                                    "image_id = ?",
                                    new String[] {
                                        String.valueOf(id)
                                    }, null);
                        }

                        if (thumbCur != null && thumbCur.moveToNext()) {
                            DLog.i(TAG, "loadImageResource", "retry SUCCESS");
                            updateItemThumbnailResource(item, parser, thumbCur, rotation);
                        } else {
                            DLog.w(TAG, "loadImageResource", "Thumbnail Not Found");
                        }
                    }

                    // Closes whichever cursor the variable holds now, the first one or the retry
                    // one.
                    if (thumbCur != null) {
                        thumbCur.close();
                    }
                }
            }
            // Non-null only when the first cursor was returned without a row.
            if (c != null)
                c.close();
            return true;
        } catch (CursorWindowAllocationException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the current row of thumbCur, so the caller must have moved the cursor onto a row. For
     * a rotated image it serves a rotated copy of the thumbnail when one exists or can be written.
     * The cursor is not closed here.
     */
    private void updateItemThumbnailResource(MediaStoreItemObject item,
            ResourceProtocolParser parser, Cursor thumbCur, int rotation) {
        int tWidthIdx = thumbCur.getColumnIndex(MediaStore.Images.Thumbnails.WIDTH);
        int tHeightIdx = thumbCur.getColumnIndex(MediaStore.Images.Thumbnails.HEIGHT);
        int tDataIdx = thumbCur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

        int w = thumbCur.getInt(tWidthIdx);
        int h = thumbCur.getInt(tHeightIdx);
        String thumbPath = thumbCur.getString(tDataIdx);
        // The protocol uses the table's width and height as stored, so rotation does not change
        // it.
        String protocol = parser.buildImageProtocol("image/jpeg",
                ResourceProtocolParser.PROTOCOL_TYPE_SMALL, w, h);

        // A null or empty path adds no small thumbnail resource.
        if (thumbPath == null || thumbPath.length() == 0) {
            DLog.d(TAG, "updateItemThumbnailResource", "updateItemThumbnailResource is null or empty");
        } else {
            if (rotation > 0) {
                try {
                    // The rotated file sits next to the stored thumbnail, named by angle. Files
                    // already written are reused instead of being rotated again.
                    String newPath = getRotateThumbnailPath(thumbPath, rotation);
                    if (newPath != null) {
                        if (!(new File(newPath).isFile())) {
                            // The MINI_KIND thumbnail is decoded fresh from MediaStore rather than
                            // from thumbPath, so the rotated copy always comes from the platform's
                            // thumbnail.
                            Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                                    mServer.getContentResolver(),
                                    ContentUris.parseId(item.getUri()),
                                    MediaStore.Images.Thumbnails.MINI_KIND,
                                    null);

                            Bitmap rotatedThumb = rotateBitmap(thumbnail, rotation);
                            // If writing fails, thumbPath keeps the unrotated file and the
                            // resource still gets added.
                            if (createThumbnailFile(newPath, rotatedThumb))
                                thumbPath = newPath;
                            // Both bitmaps are recycled once written, since the resource refers to
                            // the file and not to the bitmaps.
                            if (thumbnail != null && !thumbnail.isRecycled())
                                thumbnail.recycle();
                            if (rotatedThumb != null && !rotatedThumb.isRecycled())
                                rotatedThumb.recycle();
                        } else {
                            thumbPath = newPath;
                        }
                    }
                } catch (Exception e) {
                    // Any failure during rotation leaves thumbPath as it was, so the resource
                    // falls back to the unrotated thumbnail.
                    DLog.e(TAG, "updateItemThumbnailResource", "Exception on rotate image: ", e);
                    e.printStackTrace();
                }
            }

            // The resolution is the table's width and height, unchanged by rotation.
            ResourceProperty resProp = new SmallImageProperty(item, protocol, new File(thumbPath));
            resProp.setAttribute("resolution", String.valueOf(w) + "x" + String.valueOf(h));
            item.addResource(resProp);
        }
    }

    private String getRotateThumbnailPath(String path, int rotation) {
        String rotatePath = null;

        try {
            // Replaces the extension with the angle, e.g. "/t/a.jpg" and 90 give "/t/a_90.jpg".
            rotatePath = path.substring(0, path.lastIndexOf(".")) + "_" + rotation + ".jpg";
        } catch (Exception e) {
            DLog.w(TAG, "changeImageFile", "Exception: " + e);
            // A path without a dot makes substring throw, and the suffix is appended to the whole
            // path instead.
            rotatePath = path + "_rotated.jpg";
        }

        return rotatePath;
    }

    private boolean createThumbnailFile(String thumbPath, Bitmap thumbnail) {
        boolean returnValue = true;
        File fileCacheItem = new File(thumbPath);

        OutputStream out = null;
        try {
            // An existing file is kept and overwritten by the stream below.
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            // JPEG quality 80. A null bitmap throws here and takes the delete path.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            DLog.w(TAG, "createThumbnailFile", "Exception: " + e);
            e.printStackTrace();
            // Removes the partial file so a later call does not take it for a finished rotated
            // thumbnail.
            fileCacheItem.delete();
            returnValue = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    DLog.w(TAG, "createThumbnailFile", "IOException: " + e);
                    e.printStackTrace();
                    // A close failure also returns false even though compression finished, so the
                    // caller keeps the unrotated path.
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

    private Bitmap rotateBitmap(Bitmap src, int angle) {
        Bitmap bitmap = null;

        if (src == null)
            return bitmap;

        // Angle 0 returns the same bitmap object, so a caller recycling both must check
        // isRecycled.
        if (angle != 0) {
            Matrix m = new Matrix();
            m.preRotate(angle);

            // The filter flag smooths pixels when the rotation is not a multiple of 90.
            bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        } else {
            bitmap = src;
        }

        return bitmap;
    }

    /**
     * Keeps the aspect ratio while fitting the longer side to IMAGE_THUMB_SIZE. Images at or under
     * 160 on both sides come back unchanged.
     */
    private Pair<Integer, Integer> calculateThumbnailResolution(int nFullWidth,
            int nFullHeight, int nRotationAngle) {
        int nScaledWidth = 0;
        int nScaledHeight = 0;
        int nTmp;

        // A rotation of 90 or 270 swaps the sides first, so the result describes the image as
        // displayed.
        if (nRotationAngle == 90 || nRotationAngle == 270) {
            // Swap width and height.
            nTmp = nFullWidth;
            nFullWidth = nFullHeight;
            nFullHeight = nTmp;
        }
        nScaledWidth = nFullWidth;
        nScaledHeight = nFullHeight;

        // On equal sides the height branch runs; for 200x200 the height becomes 160 and the width
        // follows at 160.
        if (nFullWidth > nFullHeight) {
            if (nFullWidth > IMAGE_THUMB_SIZE) {
                nScaledWidth = IMAGE_THUMB_SIZE;
            }
        } else {
            if (nFullHeight > IMAGE_THUMB_SIZE) {
                nScaledHeight = IMAGE_THUMB_SIZE;
            }
        }

        if (nFullWidth > IMAGE_THUMB_SIZE || nFullHeight > IMAGE_THUMB_SIZE) {
            if (nFullWidth > nFullHeight) {
                // The float division and 0.5 round the derived side: 3000 * 160 / 4000 = 120.0
                // gives 120, and 1080 * 160 / 1920 = 90.0 gives 90.
                nScaledHeight = (int) (nFullHeight * nScaledWidth / (float) nFullWidth + 0.5f);
            } else {
                nScaledWidth = (int) (nFullWidth * nScaledHeight / (float) nFullHeight + 0.5f);
            }
        }

        return new Pair<Integer, Integer>(
                Integer.valueOf(nScaledWidth),
                Integer.valueOf(nScaledHeight));
    }

    /**
     * Adds the original video resource, subtitle resources found next to the file, and a frame
     * thumbnail written to the server's cache directory.
     */
    private boolean loadVideoResource(MediaStoreItemObject item) {
        if (item == null || mServer == null) {
            DLog.w(TAG, "loadVideoResource", "item=" + item + " , mServer=" + mServer);
            return false;
        }

        Uri uri = item.getUri();
        // Unlike the audio and image loaders, a null resolver here returns false.
        if (mServer.getContentResolver() == null) {
            return false;
        }
        
        try {
            Cursor c = mServer.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is used. An empty cursor returns true with nothing added.
            if (c != null && c.moveToNext()) {
                int pathIdx = c.getColumnIndex(MediaStore.Video.Media.DATA);
                String filePath = c.getString(pathIdx);
                int resIdx = c.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                String resolution = c.getString(resIdx);
                int durIdx = c.getColumnIndex(MediaStore.Video.Media.DURATION);
                long duration = c.getLong(durIdx);
                int typeIdx = c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
                String type = c.getString(typeIdx);
                // Closed early and set to null so the check after the branch only closes an empty
                // cursor.
                c.close();
                c = null;

                if (type == null || filePath == null) {
                    DLog.w(TAG, "loadVideoResource", "type=" + type + " , filePath=" + filePath);
                    return false;
                }

                // Folds three Matroska spellings into one type before the protocol is built.
                if (type.contains("video/x-mkv") ||
                        type.contains("video/mkv") ||
                        type.contains("video/x-matroska")) {
                    type = "video/x-mkv";
                }

                if (type.contains("video/flv")) {
                    type = "video/x-flv";
                }

                ResourceProtocolParser parser = ResourceProtocolParser.getParser();
                String protocol = null;
                AVQualityInfo videoInfo = new AVQualityInfo();
                // The boolean result is ignored. For non-WMV files or a failed parse the fields
                // stay 0, or keep any partial values, and the protocol is built with those.
                parseWMVFileInfo(filePath, videoInfo);
                protocol = parser.buildVideoProtocol(type,
                        ResourceProtocolParser.PROTOCOL_TYPE_ORIGINAL,
                        videoInfo.videoWidth,
                        videoInfo.videoHeight,
                        videoInfo.audioAvgBitRate,
                        videoInfo.audioMediaType);

                ContentDirectoryService cds = mServer.getContentDirectory();
                // Checked after the protocol is built but before any resource is added, so a
                // missing directory leaves the item unchanged.
                if (cds == null) {
                    DLog.w(TAG, "loadVideoResource", "cds=" + cds);
                    return false;
                }

                ResourceProperty resProp = new DefaultFileResourceProperty(item, protocol, new File(filePath));
                // The resolution string comes from the MediaStore row as stored, not from the WMV
                // metadata.
                resProp.setAttribute("resolution", resolution);
                resProp.setAttribute("duration", formatTime(duration));
                item.addResource(resProp);

                // Subtitle support
                updateSubtitleProperty(item, filePath);

                Bitmap bitmap = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);
                    // The argument is in microseconds, so this asks for a frame about 150 seconds
                    // in. An exception leaves bitmap null and skips the thumbnail.
                    bitmap = retriever.getFrameAtTime(150000000);
                } catch (Exception e) {
                    DLog.d(TAG, "loadVideoResource", "Got exception : " + e);
                } finally {
                    // Released on every path, since only the decoded bitmap is needed afterwards.
                    retriever.release();
                }

                if (bitmap != null) {
                    // A 1280x720 frame becomes 160x90; a frame already within 160 on both sides is
                    // returned as the same object.
                    Bitmap scaled = resizeBitmap(bitmap, VIDEO_THUMB_SIZE, VIDEO_THUMB_SIZE);

                    String url;
                    // The 160 defaults are used only when scaling gave no bitmap.
                    int scaledWidth = VIDEO_THUMB_SIZE;
                    int scaledHeight = VIDEO_THUMB_SIZE;
                    if (scaled != null) {
                        scaledWidth = scaled.getWidth();
                        scaledHeight = scaled.getHeight();
                    }

                    // The file name comes from the item's ID, so items with equal titles keep
                    // their own cache files.
                    File tempFile = new File(mServer.getCacheDirectory(),
                            item.getID() + ".thumb");

                    FileOutputStream fos = null;
                    try {
                        // The file is named from the item ID in the cache directory and is
                        // overwritten on each load.
                        fos = new FileOutputStream(tempFile);
                        if (scaled != null) {
                            try {
                                scaled.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            } catch (IllegalStateException e) {
                                DLog.d(TAG, "loadVideoResource", "retry to compress: " + filePath);
                                e.printStackTrace();
                                try {
                                    // Retry with a mutable ARGB_8888 copy
                                    scaled = scaled.copy(Bitmap.Config.ARGB_8888, true);
                                    // The copy replaces scaled before the second attempt, so the
                                    // finally block recycles the copy.
                                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                } catch (IllegalStateException exception) {
                                    DLog.w(TAG, "loadVideoResource", "retry FAIL");
                                    exception.printStackTrace();
                                }
                            }
                        }
                        // The resource is added even when both compress attempts failed.
                        fos.flush();
                        filePath = tempFile.getAbsolutePath();
                        // Video thumbnails reuse the album-art export URL, keyed by item ID like
                        // audio album art.
                        url = MediaServerUris.getContentAlbumArtExportURL(item.getID());
                        String albumartProtocol = parser.buildImageProtocol(
                                "image/jpeg",
                                ResourceProtocolParser.PROTOCOL_TYPE_MICRO,
                                scaledWidth,
                                scaledHeight);
                        ResourceProperty resProp1 = new VideoAlbumartProperty(
                                item, albumartProtocol, new File(filePath));
                        resProp1.setAttribute("resolution",
                                        String.valueOf(scaledWidth) + "x" + String.valueOf(scaledHeight));
                        // setProperty is used here, while the audio loader adds an attributed
                        // album-art property instead.
                        item.setProperty("upnp:albumArtURI", url);
                        item.addResource(resProp1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The isRecycled checks matter because resizeBitmap can return the
                            // original bitmap, making bitmap and scaled the same object.
                            if (bitmap != null && !bitmap.isRecycled())
                                bitmap.recycle();
                            if (scaled != null && !scaled.isRecycled())
                                scaled.recycle();
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Non-null only for a cursor that had no row; closed before the method reports
            // success.
            if (c != null)
                c.close();
            return true;
        } catch (CursorWindowAllocationException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finds subtitle files that share the video's base name and attaches each one as a resource
     * with its own caption property. One extra caption property points at the last file found.
     */
    private void updateSubtitleProperty(MediaStoreItemObject item, String filePath) {
        ArrayList<String> subtitleFormatList = new ArrayList<String>();
        subtitleFormatList.add("txt");
        subtitleFormatList.add("ttxt");
        subtitleFormatList.add("idx");
        subtitleFormatList.add("sub");
        subtitleFormatList.add("srt");
        subtitleFormatList.add("smi");

        // The path is unescaped first, since the file check must use the real file-system name.
        ArrayList<File> subtitleList =
                getSubTitleFileList(XML.unEscapeXMLChars(filePath), subtitleFormatList);
        if (subtitleList != null) {
            // Starts empty so that, when no subtitle file exists, the summary property after the
            // loop is skipped.
            String type = "";
            String subtitleURL = "";
            for (File subtitle : subtitleList) {

                String subFilePath = subtitle.getPath();
                if (subFilePath != null) {
                    int lastIndex = subFilePath.length();
                    // Only the last three characters are taken, whatever the extension length.
                    type = subFilePath.substring(lastIndex - 3, lastIndex); // ex: "abc.idx" type = idx
                    SubtitleProperty subProp = new SubtitleProperty(item, subtitle, type);
                    item.addResource(subProp);
                    // The URL comes from the subtitle resource; a null URL adds the resource but
                    // no CaptionInfoEx property.
                    subtitleURL = subProp.getValue();
                    if (subtitleURL != null) {
                        Property property = new Property("sec:CaptionInfoEx", subtitleURL);
                        property.setAttribute("sec:type", type.toUpperCase(Locale.ENGLISH));
                        item.addProperty(property);
                    }
                }
            }

            // After the loop, type and subtitleURL hold the last file's values, so CaptionInfo
            // names only that file.
            if (type != null && !type.isEmpty()) {
                Property property = new Property("sec:CaptionInfo", subtitleURL);
                item.addProperty(property);
            }
        }
    }

    /**
     * Scales the longer side down to its bound and keeps the aspect ratio. It returns null for
     * null input and the input object itself when both sides already fit.
     */
    private Bitmap resizeBitmap(Bitmap src, int nWidthThreshold, int nHeightThreshold) {
        Bitmap scaled = null;

        if (src == null) {
            return scaled;
        }

        int nWidth = src.getWidth();
        int nHeight = src.getHeight();
        int nScaledWidth;
        int nScaledHeight;

        if (nWidth > nWidthThreshold || nHeight > nHeightThreshold) {
            nScaledWidth = nWidth;
            nScaledHeight = nHeight;
            // Equal sides follow the width branch, so a square frame becomes threshold by
            // threshold.
            if (nWidth >= nHeight) {
                nScaledWidth = nWidth >= nWidthThreshold ? nWidthThreshold : nWidth;
                nScaledHeight = (int) (nHeight * nScaledWidth / (float) nWidth + 0.5f);
            } else {
                nScaledHeight = nHeight >= nHeightThreshold ? nHeightThreshold : nHeight;
                nScaledWidth = (int) (nWidth * nScaledHeight / (float) nHeight + 0.5f);
            }

            // The filter flag asks for smoothed scaling; the source bitmap is left for the caller
            // to recycle.
            scaled = Bitmap.createScaledBitmap(src, nScaledWidth, nScaledHeight, true);
        } else {
            scaled = src;
        }
        return scaled;
    }

    /**
     * Builds candidate names by swapping the extension for each format, in list order, and keeps
     * only files that exist. A null path, or one with no dot or a dot only at index 0, gives null
     * rather than an empty list.
     */
    public static ArrayList<File> getSubTitleFileList(String filePath,
            ArrayList<String> formatList) {
        if (filePath == null) {
            return null;
        }

        ArrayList<File> subFileList = new ArrayList<File>();
        int index = filePath.lastIndexOf(".");

        if (index <= 0) {
            return null;
        }

        String name = filePath.substring(0, index);
        for (String format : formatList) {
            // For "/v/movie.mp4" and "srt" the candidate is "/v/movie.srt"; the video's own
            // extension is never checked.
            String sub = name.concat(".").concat(format);
            File file = new File(sub);
            if (file.exists())
                subFileList.add(file);
        }
        return subFileList;
    }

    /**
     * Takes milliseconds and drops the remainder below a second. For 3725000 ms, sDur is 3725 and
     * the result is "01:02:05".
     */
    private String formatTime(long duration) {
        String strHour, strMin, strSec;
        long sDur = duration / 1000;

        // Anything under one second, zero included, gives the all-zero form straight away.
        if (sDur == 0)
            return "00:00:00";

        // Hours are not wrapped, so 100 hours or more gives a three-digit hour field.
        strSec = this.toDateString(sDur % 60);
        strMin = this.toDateString((sDur % 3600) / 60);
        strHour = this.toDateString((sDur / 3600));

        return strHour + ":" + strMin + ":" + strSec;
    }

    /**
     * Pads values below 10 to two digits, e.g. 5 becomes "05"; larger values are written as they
     * are.
     */
    private String toDateString(long duration) {
        String strDur;
        if (duration < 10)
            strDur = "0" + Long.toString(duration);
        else
            strDur = Long.toString(duration);
        return strDur;
    }
}
