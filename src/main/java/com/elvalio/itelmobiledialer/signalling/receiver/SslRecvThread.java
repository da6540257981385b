/*
 * Reads records from a TlsSocket on a background thread and forwards each to the SIPProvider,
 * stripping the header when one is configured. setConnection() closes any previous connection and
 * installs the new one with a timeout of 30000. It then clears needsReconnect and wakes the thread
 * with interrupt() and notify(). run() reads while needsReconnect is false and the connection is
 * open, and waits on its monitor otherwise. Any failure other than a timeout or an interrupt sets
 * needsReconnect and closes the connection the field holds at that moment, so the loop waits until
 * setConnection() runs again.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.tls.TlsSocket;

import java.net.SocketTimeoutException;

public class SslRecvThread extends Thread {
    private SIPProvider provider;
    public volatile TlsSocket connection = null;
    String threadName = "";
    public int connectionId = -1;
    /**
     * True until setConnection() and after any read failure; while set, run() only waits.
     */
    public volatile boolean needsReconnect;
    boolean running;

    /**
     * Starts with no connection and needsReconnect set, so run() waits.
     */
    public SslRecvThread(SIPProvider provider, String name, TlsSocket socket) {
        super(name);
        this.provider = provider;
        needsReconnect = true;
        threadName = name;
        running = true;
    }

    /**
     * Closing the old connection makes a read blocked on it fail before the new one is installed.
     */
    public void setConnection(TlsSocket connection, int connectionId) {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception localException1) {
            }
        }
        try {
            Thread.sleep(5L);
        } catch (Exception localException2) {
            localException2.printStackTrace();
        }
        this.connection = connection;
        this.connectionId = connectionId;
        try {
            this.connection.setTimeout(30000);
        } catch (Exception localException3) {
            localException3.printStackTrace();
        }
        // Fields are set before waking the thread; interrupt() breaks a read or wait in progress,
        // notify() a plain wait.
        needsReconnect = false;
        interrupt();
        synchronized (this) {
            notify();
        }
    }

    /**
     * The close ends a blocked read and interrupt() a wait; the loop then stops on running.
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
            try {
                if ((!needsReconnect) && (this.connection != null) && (!this.connection.isClosed())) {
                    // Returns the record length after filling the buffer; a timeout throws and the
                    // pass repeats.
                    int i = this.connection.readRecord(data.arr);
                    data.length = i;

                    if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
                        provider.stripHeader(data);
                    }

                    provider.processIncomingMessage(data);
                    // Skips the wait so the next record is read straight away.
                    continue;
                }
                // Reached when no usable connection is installed; only setConnection(), shutdown()
                // or an interrupt ends the wait.
                synchronized (this) {
                    wait();
                }

            } catch (SocketTimeoutException localSocketTimeoutException) {
            } catch (InterruptedException localInterruptedException) {
            } catch (Exception e) {
                // The stack trace printed is the read failure, not the close failure.
                needsReconnect = true;
                try {
                    this.connection.close();
                } catch (Exception e2) {
                    e.printStackTrace();
                }
            }
        }
    }
}
