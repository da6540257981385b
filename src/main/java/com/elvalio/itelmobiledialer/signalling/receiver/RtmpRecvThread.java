/*
 * Reads signalling records from a PseudoRtmpSocket on a background thread and forwards each to the
 * SIPProvider, stripping the header when the STUN info reports one. setConnection() closes the
 * previous connection and installs the new one with a timeout of 30000. It then clears
 * needsReconnect and wakes the thread with interrupt() and notify(). run() reads while
 * needsReconnect is false and the connection is open, and otherwise waits on its monitor. A read
 * failure on the installed connection sets needsReconnect and closes it, so the thread waits until
 * a new connection is supplied.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.tls.PseudoRtmpSocket;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public class RtmpRecvThread extends Thread {
    private SIPProvider provider;
    public volatile PseudoRtmpSocket connection = null;
    String threadName = "";
    public int connectionId = -1;
    /**
     * True until setConnection() and again after a failure on the installed connection; while it
     * is true, run() only waits.
     */
    public volatile boolean needsReconnect;
    boolean running;

    /**
     * Starts with no connection and needsReconnect set, so run() waits until setConnection().
     */
    public RtmpRecvThread(SIPProvider provider, String name, PseudoRtmpSocket socket) {
        super(name);
        this.provider = provider;
        needsReconnect = true;
        threadName = name;
        running = true;
    }

    /**
     * Closing the old connection makes a read blocked on it fail; run() then sees that connection
     * is no longer installed and leaves needsReconnect false.
     */
    public void setConnection(PseudoRtmpSocket connection, int connectionId) {

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception localException1) {}
        }
        try {
            Thread.sleep(5L);
        } catch (Exception localException2) {
            localException2.printStackTrace();
        }
        this.connection = connection;
        this.connectionId = connectionId;

        try {
            // If setting the timeout throws, the connection stays installed and reading still
            // starts.
            this.connection.setTimeout(30000);
        } catch (Exception localException3) {
            localException3.printStackTrace();
        }

        needsReconnect = false;
        // The fields are set before waking the thread; interrupt() breaks a wait or read in
        // progress and notify() wakes a waiting loop.
        interrupt();
        synchronized (this) {
            notify();
        }
    }

    /**
     * Closing the connection ends a blocked read and interrupt() breaks a wait, after which the
     * loop sees running cleared.
     */
    public void shutdown() {
        this.running = false;
        try {
            this.connection.close();
        } catch (Exception localException1) {
            localException1.printStackTrace();
        }
        interrupt();
        try {
            Thread.sleep(100L);
        } catch (Exception localException2) {
            localException2.printStackTrace();
        }
    }

    public void run() {
        ByteArray data = new ByteArray(2000);

        while ((SIPProvider.serviceRunning) && (this.running)) {
            data.reset();
            // the connection this pass reads: a failure of one that setConnection() has replaced
            // leaves the new one open
            PseudoRtmpSocket current = this.connection;
            try {
                if ((!needsReconnect) && (current != null)) {
                    if (!current.isClosed()) {
                        // readRecord() fills the buffer and returns the record length; a timeout
                        // throws and the pass is retried.
                        int i = current.readRecord(data.arr);
                        data.length = i;

                        if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
                            this.provider.stripHeader(data);
                        }

                        this.provider.processIncomingMessage(data);
                    } else {
                        // A closed connection does not set needsReconnect; the thread waits until
                        // setConnection() notifies it.
                        synchronized (this) {
                            wait();
                        }
                    }
                } else {
                    synchronized (this) {
                        wait();
                    }
                }
            } catch (SocketTimeoutException localSocketTimeoutException) {
            } catch (InterruptedException localInterruptedException) {
            } catch (SocketException localSocketException) {
                if (current == this.connection) {
                    needsReconnect = true;
                }

                try {
                    current.close();
                } catch (Exception localException1) {}
            } catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
                // Same handling for an index error, for instance a record larger than the buffer.
                if (current == this.connection) {
                    needsReconnect = true;
                }

                try {
                    current.close();
                } catch (Exception localException2) {}

            } catch (Exception localException) {
                // Any other failure is treated like a socket error.
                if (current == this.connection) {
                    needsReconnect = true;
                }
                try {
                    current.close();
                } catch (Exception localException3) {}
            }
        }
    }
}
