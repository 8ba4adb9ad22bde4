/*
 * Backs a resource property with an optional local file. When a file is given, the constructor
 * sets the "size" attribute once from the file's length. Length, stream and path are read from the
 * file on each call, so they follow later changes to it, while "size" keeps the value taken at
 * construction. With no file they give 0, null and null.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class AbstractFileResourceProperty extends ResourceProperty {
    private File mContentFile = null;

    public AbstractFileResourceProperty(String url, String protocolInfo, File contentFile) {
        super(url, protocolInfo);
        mContentFile = contentFile;

        if (contentFile != null) {
            setAttribute("size", String.valueOf(contentFile.length()));
        }
    }

    @Override
    public long getContentLength() {
        return (mContentFile == null ? 0 : mContentFile.length());
    }

    @Override
    public InputStream getInputStream() {
        FileInputStream inputStream = null;
        try {
            // Gives null when there is no file or it can't be opened. The caller owns the returned
            // stream and must close it.
            if (mContentFile != null)
                inputStream = new FileInputStream(mContentFile);
        } catch (FileNotFoundException e) {
        }
        return inputStream;
    }

    @Override
    public void deleteContent() {
        try {
            // The boolean result of delete is dropped and any exception is swallowed, so callers
            // get no signal whether the file was removed.
            mContentFile.delete();
        } catch (Exception e) {
        }
    }

    @Override
    public String getFilePath() {
        if (mContentFile != null)
            return mContentFile.getAbsolutePath();
        else
            return null;
    }
}
