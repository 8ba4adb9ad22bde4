/*
 * Keeps a media resource whose content is a file on local storage, so its length, stream, path and
 * deletion all go to that file. The nested default factory makes these resources for imported
 * items in four ways: it computes a file name only, saves an incoming stream to a new file, copies
 * a temporary file and then deletes it, or wraps a file that already exists. The first three ways
 * name the file the same way. The item title is XML-unescaped, characters a file name cannot hold
 * become underscores, and an extension is taken from the MIME type in the protocolInfo. A "(n)"
 * counter is added until the name is free in the save directory.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import com.samsung.android.allshare.stack.upnp.xml.XML;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class ImportResourceProperty extends ResourceProperty {
    private static final String TAG = "ImportResourceProperty";

    private static final ResourceProtocolParser PARSER = ResourceProtocolParser.getParser();

    /**
     * Regex character class. Each slash, backslash, question mark, percent, star, colon, pipe,
     * double quote or angle bracket is replaced by an underscore, so "a/b:c" becomes "a_b_c".
     */
    private static final String INVALID_FILE_CHARS = "[/\\?%*:|\"<>]";

    private File mMediaFile = null;

    /**
     * Returns a path in saveDir that did not exist when it was checked. If "Song.mp3" is taken the
     * loop tries "Song(1).mp3", then "Song(2).mp3", and so on, keeping the extension last.
     */
    private static File createDestFileName(File saveDir, String title, String mimeType) {
        File destFile = null;
        String fileTitle = replaceTitleToFileName(title);
        String mediaExt = ResourceProtocolParser.getParser().getFileExtensionByMimetype(mimeType);

        // Both MIME spellings of JPEG files end up with the shorter ".jpg" extension.
        if ((mediaExt != null) && (mediaExt.equals(".jpeg"))) {
            mediaExt = ".jpg";
        }

        destFile = new File(saveDir, fileTitle + mediaExt);
        int cnt = 0;

        // check duplicated file name
        while (destFile.exists()) {
            cnt++;
            destFile = new File(saveDir, fileTitle + "(" + Integer.toString(cnt) + ")" + mediaExt);
        }
        return destFile;
    }

    /**
     * A null title gets a time-based "FILE_" name, and every title then goes through the
     * invalid-character replacement.
     */
    private static String replaceTitleToFileName(String title) {
        String fileTitle = null;

        if (title == null) {
            fileTitle = "FILE_" + Long.toString(System.currentTimeMillis());
        } else {
            fileTitle = title;
        }
        fileTitle = fileTitle.replaceAll(INVALID_FILE_CHARS, "_");
        return fileTitle;
    }

    /**
     * Copies the whole source, calling transferTo until every byte has moved, since one call may
     * move fewer. Open and transfer errors are logged and then thrown, once the channels and
     * streams are closed.
     */
    private static void copyFile(File sFile, File tFile) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileInputStream fInputStream = null;
        FileOutputStream fOutputStream = null;
        // The failure is held rather than thrown at once, so every channel and stream below is
        // closed before the caller sees the error.
        IOException failure = null;

        try {
            fInputStream = new FileInputStream(sFile);
            fOutputStream = new FileOutputStream(tFile);

            inChannel = fInputStream.getChannel();
            outChannel = fOutputStream.getChannel();

            long size = inChannel.size();
            long copied = 0;
            long moved = 0;
            while (copied < size && (moved = inChannel.transferTo(copied, size - copied, outChannel)) > 0) {
                copied += moved;
            }
            if (copied < size) {
                throw new IOException("copied " + copied + " of " + size + " bytes");
            }
        } catch (Exception e) {
            DLog.w(TAG, "copyFile", "IOException on copyFile create Stream" + e);
            failure = new IOException(e);
        }

        if (inChannel != null)
            try {
                inChannel.close();
            } catch (Exception e) {
                DLog.w(TAG, "copyFile", "IOException on copyFile inChannel.close();" + e);
            }
        if (outChannel != null)
            try {
                outChannel.close();
            } catch (Exception e) {
                DLog.w(TAG, "copyFile", "IOException on copyFile outChannel.close();" + e);
            }
        if (fInputStream != null)
            try {
                fInputStream.close();
            } catch (Exception e) {
                DLog.w(TAG, "copyFile", "IOException on copyFile fInputStream.close();" + e);
            }
        if (fOutputStream != null)
            try {
                fOutputStream.close();
            } catch (Exception e) {
                DLog.w(TAG, "copyFile", "IOException on copyFile fOutputStream.close();" + e);
            }
        if (failure != null)
            throw failure;
    }

    /**
     * The uri becomes the res value and the protocol becomes the protocolInfo attribute through
     * the superclass constructor.
     */
    protected ImportResourceProperty(String uri, String protocol, File mediaFile) {
        super(uri, protocol);
        mMediaFile = mediaFile;
    }

    public File getMediaFile() {
        return mMediaFile;
    }

    @Override
    public long getContentLength() {
        // Reads the size from disk on each call, so it follows any change to the file. File.length
        // gives 0 for a file that does not exist.
        return mMediaFile.length();
    }

    @Override
    public InputStream getInputStream() {
        // Returns null when the file cannot be opened. On success the caller owns the stream and
        // must close it.
        InputStream is = null;
        try {
            is = new FileInputStream(mMediaFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public void deleteContent() {
        try {
            if (mMediaFile != null) {
                // The boolean result of delete is ignored, so a file that could not be removed is
                // not reported.
                mMediaFile.delete();
            }
        } catch (Exception e) {
            DLog.w(TAG, "deleteContent", "fail to deleteContent");
        }
    }

    @Override
    public String getFilePath() {
        return (mMediaFile != null) ? mMediaFile.getAbsolutePath() : null;
    }

    /**
     * Builds import resources under a save directory. Each create method returns null when it
     * cannot make the resource.
     */
    public interface IImportResourceFactory {
        String createFileName(File saveDir, ImportItemObject addItem, Property property);

        ImportResourceProperty create(File saveDir, String id, ImportItemObject addItem,
                Property property, InputStream fis);

        ImportResourceProperty create(File saveDir, String id, ImportItemObject addItem,
                Property property, File tempFile);

        ImportResourceProperty create(String id, ImportItemObject addItem, Property property,
                File fileToImport);
    }

    public static class DefaultImportResourcePropertyFactory implements IImportResourceFactory {

        @Override
        public String createFileName(File saveDir, ImportItemObject addItem, Property property) {
            String protocol = "";
            if (property != null) {
                protocol = property.getAttributeValue("protocolInfo");
            }

            String title = addItem.getTitle();
            // The title is unescaped before use, so "&amp;" becomes "&" in the file name.
            title = XML.unEscapeXMLChars(title);

            File destFile = createDestFileName(saveDir, title, PARSER.getMimeType(protocol));
            return destFile.getName();
        }

        @Override
        public ImportResourceProperty create(File saveDir, String id, ImportItemObject addItem,
                Property property, InputStream fis) {
            // Without a property the protocol stays "", which ResourceProperty does not record as
            // a protocolInfo attribute.
            String protocol = "";
            if (property != null) {
                protocol = property.getAttributeValue("protocolInfo");
            }
            String title = addItem.getTitle();
            title = XML.unEscapeXMLChars(title);

            File destFile = createDestFileName(saveDir, title, PARSER.getMimeType(protocol));
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(destFile);
                // A 300 KiB copy buffer. A null stream gives an empty destination file.
                byte buf[] = new byte[307200];
                int len = 0;
                if (fis != null) {
                    while ((len = fis.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                }
                // The finally block below closes both streams before this value is returned. The
                // method takes ownership of fis and always closes it.
                return new ImportResourceProperty(id, protocol, destFile);
            } catch (FileNotFoundException e) {
                // On a write failure null is returned, and the partly written destination file is
                // left on disk.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    DLog.w(TAG, "create", "IOException on ImportResourceProperty" + e);
                }
            }
            return null;
        }

        @Override
        public ImportResourceProperty create(File saveDir, String id, ImportItemObject addItem,
                Property property, File tempFile) {
            String protocol = "";
            if (property != null) {
                protocol = property.getAttributeValue("protocolInfo");
            }

            File destFile = null;

            String title = addItem.getTitle();
            title = XML.unEscapeXMLChars(title);

            // A null title yields no destination, and null is returned before anything touches the
            // disk.
            if (title != null) {
                destFile = createDestFileName(saveDir, title, PARSER.getMimeType(protocol));
            }

            if (destFile == null) {
                return null;
            }

            try {
                // Clears whatever is at the chosen path, so the copy starts from an empty target.
                // A failed delete is only logged.
                destFile.delete();
            } catch (Exception e) {
                DLog.w(TAG, "create", "fail to destFile.delete()");
            }

            try {
                copyFile(tempFile, destFile);
            } catch (IOException e) {
                // A failed copy gives no resource, and the partial destination is removed.
                DLog.w(TAG, "create", "IOException on ImportResourceProperty create" + e);
                destFile.delete();
                return null;
            }
            // Once copied, the temp file is consumed; callers must not reuse it.
            tempFile.delete();

            return new ImportResourceProperty(id, protocol, destFile);
        }

        @Override
        public ImportResourceProperty create(String id, ImportItemObject addItem,
                Property property, File fileToImport) {
            String protocol = "";
            if (property != null) {
                protocol = property.getAttributeValue("protocolInfo");
            }
            return new ImportResourceProperty(id, protocol, fileToImport);
        }
    }
}
