package com.samsung.android.allshare.stack.upnp.xml;

import android.net.Uri;

import com.samsung.android.allshare.stack.upnp.http.HTTP;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Subclasses supply string and stream parsing. The file, URI and URL overloads only open a stream
 * and pass it to parse(InputStream).
 */
abstract public class Parser {

    private static final String MTAG = "Parser";

    /**
     * Static, so one counter is shared by every parser instance and thread. It counts consecutive
     * retries of parse(URL, boolean) and goes back to 0 on success or when retries run out.
     */
    static int retryCount = 0;

    /**
     * Parses string representation of xml for the <code>Node</code> tree structure creation.
     * @param info xml to be parsed.
     * @return Root node of the Node parsed tree
     * @throws ParserException
     */
    abstract public Node parse(String info) throws ParserException;

    /**
     * Parses <code>InputStream</code> representation of xml for the <code>Node</code> tree structure creation.
     * @param inStream xml to be parsed.
     * @return Root node of the Node parsed tree
     * @throws ParserException
     */
    abstract public Node parse(InputStream inStream) throws ParserException;

    /**
     *Parses a File instance representation of xml for the <code>Node</code> tree structure creation.
     * @param file File to be parsed.
     * @return Root node of the Node parsed tree
     * @throws ParserException
     */
    public Node parse(File file) throws ParserException {
        FileInputStream inStream = null;
        Node rootElem = null;

        try {
            inStream = new FileInputStream(file);
            rootElem = parse(inStream);
        } catch (Exception e) {
            // Any failure, including a missing file, reaches the caller as a ParserException
            // wrapping the cause.
            throw new ParserException(e);
        } finally {
            // A failed close is only logged, so it does not replace the parse result or the
            // exception already thrown.
            try {
                if (null != inStream) {
                    inStream.close();
                }
            } catch (IOException e) {
                DLog.w(MTAG, "parse", "parse IOException", e);
            }
        }
        return rootElem;
    }

   /**
     * Parses a URI instance representation of xml for the <code>Node</code> tree structure creation.
     * @param uri represents xml file location to be parsed.
     * @return Root node of the Node parsed tree
     * @throws ParserException
     */
    public Node parse(Uri uri) throws ParserException {
        HttpURLConnection urlCon = null;
        Node rootElem = null;

        try {
            URL url = new URL(uri.toString());
            urlCon = (HttpURLConnection) url.openConnection();
            if (HTTP.getUserAgentValue() != null)
                urlCon.addRequestProperty("User-Agent", HTTP.getUserAgentValue());
            urlCon.setRequestProperty("USER-AGENT", HTTP.getUserAgentValue());
            if (urlCon != null) {
                rootElem = this.parse(urlCon.getInputStream());
                urlCon.disconnect();
            }
        } catch (Exception e) {
            throw new ParserException(e);
        } finally {
            if (urlCon != null)
                urlCon.disconnect();
        }
        return rootElem;
    }

    /**
     * Parses a URL instance representation of xml for the <code>Node</code> tree structure creation.
     * @param locationURL Used for getting the input stream from the url.
     * @param isDefault Indicates which connection library will be used.
     * @return Root node of the Node parsed tree.
     * @throws ParserException
     * @throws SocketTimeoutException
     * @throws SocketException
     */
    public Node parse(URL locationURL, boolean isDefault) throws ParserException, SocketTimeoutException, SocketException {
        // A null URL yields null without opening any connection.
        if (locationURL == null)
            return null;
        Node rootNode = null;
        InputStream urlInputStream = null;
        // Milliseconds: 3 s to connect and 25 s to read. The read timeout is applied only when
        // isDefault is false.
        final int CONNECTION_TIMEOUT = 3000;
        final int READ_TIMEOUT = 25000;

        // When true, the default proxy selection is used and only a connect timeout is set. When
        // false, proxies are bypassed and an explicit GET is made with both timeouts.
        if (isDefault) {
            HttpURLConnection urlCon = null;
            try {
                urlCon = (HttpURLConnection)locationURL.openConnection();
                if (HTTP.getUserAgentValue() != null)
                    urlCon.addRequestProperty("User-Agent", HTTP.getUserAgentValue());
                urlCon.setConnectTimeout(CONNECTION_TIMEOUT);
                urlCon.setRequestProperty("User-Agent", HTTP.getUserAgentValue());
                urlCon.setRequestProperty("TIMEOUT", String.valueOf(CONNECTION_TIMEOUT));
                if (null != urlCon) {
                    rootNode = this.parse(urlCon.getInputStream());
                    urlCon.disconnect();
                }
                // Resetting on success gives the next call the full three retries.
                retryCount = 0;
            } catch (SocketTimeoutException e) {
                throw e;
            } catch (ConnectException e) {
                DLog.v(MTAG, "parse", "parse ConnectException Fail to connect:" + locationURL.toString());
                // A refused connection is retried through retryParse. Once retries are used up,
                // null is returned instead of an exception.
                rootNode = retryParse(locationURL, isDefault, e);
            } catch (SocketException e) {
                throw e;
            } catch (Exception e) {
                throw new ParserException(e);
            } finally {
                if (null != urlCon)
                    urlCon.disconnect();
            }
        } else {

            try {
                // Proxy.NO_PROXY makes a direct connection whatever the system proxy settings are.
                HttpURLConnection urlCon = (HttpURLConnection) locationURL.openConnection(Proxy.NO_PROXY);
                urlCon.setConnectTimeout(CONNECTION_TIMEOUT);
                urlCon.setReadTimeout(READ_TIMEOUT);
                urlCon.setRequestMethod("GET");
                urlCon.setRequestProperty("USER-AGENT", HTTP.getUserAgentValue());
                urlInputStream = urlCon.getInputStream();
                rootNode = this.parse(urlInputStream);
                urlCon.disconnect();
                retryCount = 0;
            } catch (SocketTimeoutException e) {
                DLog.v(MTAG, "parse", "parse SocketTimeoutException(HttpURLConnection.getInputStream):" + e);
                throw e;
            } catch (ConnectException e) {
                DLog.v(MTAG, "parse", "parse ConnectException Fail to connect:" + locationURL.toString());
                throw e;
            } catch (IOException e) {
                DLog.d(MTAG, "parse", "SocketException - " + e);
                if (retryCount < 3) {
                    retryCount++;
                    DLog.d(MTAG, "parse", "retryCount: " + retryCount);
                    rootNode = parse(locationURL, isDefault);
                } else {
                    DLog.d(MTAG, "parse", "retryFail, retryCount:" + retryCount);
                    retryCount = 0;
                    throw new ParserException(e);
                }
            } catch (Exception e) {
                throw new ParserException(e);
            } finally {
                try {
                    if (null != urlInputStream)
                        urlInputStream.close();
                } catch (IOException e) {
                    DLog.w(MTAG, "parse", "IOException - ", e);
                }
            }
        }

        return rootNode;
    }

    /**
     * Increments the shared counter and re-enters parse with the same arguments. With the counter
     * at 3 it resets to 0 and returns null, so at most four attempts are made before the caller
     * gets null.
     */
    private Node retryParse(URL locationURL, boolean isDefault, ConnectException e)
            throws ParserException, SocketTimeoutException, SocketException {
        Node rootNode = null;
        if (retryCount < 3) {
            retryCount++;
            DLog.d(MTAG, "retryParse", "retryCount: " + retryCount);
            rootNode = parse(locationURL, isDefault);
        } else {
            DLog.d(MTAG, "retryParse", "retryFail, retryCount:" + retryCount);
            retryCount = 0;
        }
        return rootNode;
    }
}
