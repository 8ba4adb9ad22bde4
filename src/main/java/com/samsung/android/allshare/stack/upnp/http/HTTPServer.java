/*
 * Runs a small blocking HTTP server. open binds the listening socket, and start launches an accept
 * thread whose identity, stored in mServerThread, is the loop's run flag. Each accepted socket
 * gets a thread that reads one request under a read timeout, passes it to every registered
 * listener and closes the socket. stop clears the flag, and close closes the listening socket,
 * which ends a blocked accept with an exception. Listeners must answer on the connection thread
 * before they return, because the spooled body is deleted and the socket closed right afterwards.
 */
package com.samsung.android.allshare.stack.upnp.http;

import com.samsung.android.allshare.stack.upnp.util.ListenerList;
import com.samsung.android.allshare.stack.util.DLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on one address and port; each connection gets its own thread, which reads
 * one request, hands it to the listeners and closes the connection.
 */
public class HTTPServer implements Runnable {
    private static final String TAG = "HTTPServer";
    /**
     * Milliseconds a connection may stay silent while its request is read.
     */
    private static final int READ_TIMEOUT = 30000;

    /**
     * Set only after a successful bind, so a non-null value means the port is held; open on a
     * server that is already open keeps the existing socket and returns true.
     */
    private ServerSocket mServerSock = null;
    private ListenerList mListenerList = new ListenerList();
    /**
     * Compared by identity with the running thread; a later start replaces it, so an older accept
     * thread sees the mismatch and leaves its loop.
     */
    private volatile Thread mServerThread = null;

    public HTTPServer() {
    }

    /**
     * Binds to the address (null for the wildcard) and port. False when the port is taken.
     */
    public boolean open(InetAddress addr, int port) {
        if (mServerSock != null) {
            return true;
        }
        try {
            ServerSocket sock = new ServerSocket();
            try {
                // Lets a restarted device bind the port again while connections from its last run
                // linger in TIME_WAIT.
                sock.setReuseAddress(true);
                sock.bind(new InetSocketAddress(addr, port));
            } catch (IOException e) {
                // The unbound socket is closed before the outer catch logs and reports the
                // failure, so a failed bind keeps no descriptor.
                sock.close();
                throw e;
            }
            mServerSock = sock;
        } catch (IOException e) {
            DLog.w(TAG, "open", "open " + addr + ":" + port + " failed: " + e);
            return false;
        }
        return true;
    }

    public boolean close() {
        if (mServerSock == null) {
            return true;
        }
        try {
            mServerSock.close();
        } catch (IOException e) {
            DLog.w(TAG, "close", "close IOException", e);
            return false;
        } finally {
            // Cleared even when close fails, so a later open binds afresh.
            mServerSock = null;
        }
        return true;
    }

    public int getPort() {
        // 0 before open and after close; start puts this value in its thread's name.
        return (mServerSock != null) ? mServerSock.getLocalPort() : 0;
    }

    public void addRequestListener(IHTTPRequestListener listener) {
        mListenerList.add(listener);
    }

    public boolean start() {
        Thread thread = new Thread(this, "HTTPServer:" + getPort());
        mServerThread = thread;
        thread.start();
        return true;
    }

    /**
     * Ends the accept loop; close() unblocks a waiting accept.
     */
    public boolean stop() {
        mServerThread = null;
        return true;
    }

    @Override
    public void run() {
        // Read once. After close nulls the field, accept on the closed socket throws and ends the
        // loop.
        ServerSocket serverSock = mServerSock;
        while (serverSock != null && mServerThread == Thread.currentThread()) {
            final Socket sock;
            try {
                sock = serverSock.accept();
            } catch (IOException e) {
                DLog.d(TAG, "run", "accept ended: " + e);
                break;
            }
            // stop may have run while accept was blocked; the connection that woke it is closed
            // unserved.
            if (mServerThread != Thread.currentThread()) {
                closeSocket(sock);
                break;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleConnection(sock);
                }
            }, "HTTPServer-connection").start();
        }
    }

    private void handleConnection(Socket sock) {
        HTTPRequest httpReq = new HTTPRequest();
        try {
            // Without a timeout, a client that connects and sends nothing would hold its
            // connection thread forever.
            sock.setSoTimeout(READ_TIMEOUT);
            // Every registered listener gets the request, in list order, but only when read
            // reports the whole request as read.
            if (httpReq.read(sock, new BufferedInputStream(sock.getInputStream()), mListenerList)) {
                for (Object listener : mListenerList) {
                    ((IHTTPRequestListener) listener).httpRequestRecieved(httpReq);
                }
            } else {
                // A request that failed to read is answered through returnBadRequest and never
                // reaches the listeners.
                httpReq.returnBadRequest();
            }
        } catch (IOException e) {
            DLog.w(TAG, "handleConnection", "handleConnection IOException", e);
        } finally {
            // The listeners have used the spooled body by now (an upload copies it away).
            httpReq.deleteFileContent();
            closeSocket(sock);
        }
    }

    private static void closeSocket(Socket sock) {
        try {
            sock.close();
        } catch (IOException e) {
            DLog.w(TAG, "closeSocket", "closeSocket IOException", e);
        }
    }
}
