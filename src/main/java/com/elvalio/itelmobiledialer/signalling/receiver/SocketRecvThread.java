/*
 * Receives signalling frames from a plain socket on a background thread and passes each one to the
 * SIPProvider, using a FrameReader to cut the stream into messages. setSocket() closes any old
 * socket, installs the new one and wakes run(). Otherwise run() waits while paused or while no
 * open socket is set. pause() and shutdown() close the socket so a blocked read fails. The
 * constructor stores no listener, so the finally-block report runs only if the listener field is
 * set elsewhere.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketRecvThread extends Thread {
    private SIPProvider provider;
    public Socket socket = null;
    SocketChangeListener listener;
    public int sessionId = -1;
    /**
     * Cleared while a socket is closed on purpose, so the finally block does not report that
     * close.
     */
    boolean socketValid = true;
    public volatile boolean paused;
    volatile boolean running;
    /**
     * One reader instance serves every socket this thread is given.
     */
    FrameReader messageReader;

    /**
     * Starts paused, without a socket and with a null listener.
     */
    public SocketRecvThread(SIPProvider provider, String name, Socket socket, SocketChangeListener listener, boolean paramBoolean) {
        super(name);
        this.provider = provider;
        this.listener = null;
        this.paused = true;
        running = true;
        messageReader = new FrameReader();
    }

    /**
     * Closes any open previous socket with socketValid cleared, waits 5 ms, then installs the new
     * socket and session id and unpauses; all of it runs under the monitor run() waits on.
     */
    public void setSocket(Socket socket, int sessionId) {

        synchronized (this) {
            if ((this.socket != null) && (!this.socket.isClosed())) {
                this.socketValid = false;
                try {
                    this.socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
            try {
                Thread.sleep(5L);
            } catch (Exception localException) {
            }
            this.socket = socket;
            this.sessionId = sessionId;
            this.paused = false;
            // Nested locking on the same monitor is allowed; run() resumes only after the outer
            // block exits.
            synchronized (this) {
                notify();
            }
            this.socketValid = true;
        }
    }

    /**
     * notify() lets a waiting loop re-check, finds socket null and wait again; the interrupt()
     * that follows makes that wait throw, and the loop then stops on running.
     */
    public void shutdown() {
        this.running = false;
        if ((this.socket != null) && (!this.socket.isClosed())) {
            this.socketValid = false;
            try {
                this.socket.close();
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            this.socket = null;
        }
        synchronized (this) {
            notify();
        }
        interrupt();
    }

    /**
     * paused is set first, so the read that fails on the closed socket sends the loop back to
     * waiting.
     */
    public void pause() {
        this.paused = true;
        if ((this.socket != null) && (!this.socket.isClosed())) {
            this.socketValid = false;
            try {
                this.socket.close();
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            this.socket = null;
        }
    }

    public void run() {
        ByteArray data = new ByteArray(2000);
        try {
            // A 200 ms delay before the first wait; an interrupt here is printed and the loop
            // still starts.
            Thread.sleep(200L);
        } catch (InterruptedException localInterruptedException1) {
            localInterruptedException1.printStackTrace();
        }

        while (SIPProvider.serviceRunning && running) {
            data.reset();
            try {
                synchronized (this) {
                    // Re-checked on every wake-up, since shutdown() also notifies with no socket
                    // set.
                    while (this.paused || socket == null || this.socket.isClosed()) {
                        wait();
                    }
                }
                data.reset();
                int readBytes;

                // The frame is read into the buffer from the socket's stream and its length
                // returned; a length of 0 is not forwarded below.
                readBytes = messageReader.readFrame(socket.getInputStream(), data.arr);
                data.length = readBytes;


                socketValid = true;

                // Stripping depends only on the configured header length.
                if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
                    provider.stripHeader(data);
                }

                if (readBytes > 0) {
                    provider.processIncomingMessage(data);
                }
            } catch (SocketTimeoutException localSocketTimeoutException) {
                socketValid = true;
            } catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
                this.paused = true;
                socketValid = true;
            } catch (Exception localException) {
                // Any other failure, including one caused by a deliberate close, pauses the loop;
                // socketValid is left as it was.
                localException.printStackTrace();
                this.paused = true;
            } finally {
                // With a listener and socketValid set, runs after every pass, a successful one
                // included: it closes the socket and reports it.
                if ((this.listener != null) && (socketValid)) {
                    try {
                        if (this.socket != null && !this.socket.isClosed()) {
                            this.socket.close();
                        }
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }

                    this.listener.onSocketChanged(this.socket, "finally");
                }
            }
        }
    }
}
