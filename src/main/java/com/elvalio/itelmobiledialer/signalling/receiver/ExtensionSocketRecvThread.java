/*
 * Receives signalling messages from a plain socket on a background thread and hands each one to
 * the SIPProvider. run() blocks on the thread's own monitor until setSocket() supplies an open
 * socket and clears paused. pause() and shutdown() close the socket, so a blocked read fails and
 * the loop goes back to waiting. Each pass reads one message in one of two ways: for most
 * extensions, a header of getHeaderLength() bytes, then a two-byte length, then a payload that is
 * Base64-decoded in one service state; for extension "504", through MessageFramer. The header is
 * then stripped and the message forwarded.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.protocol.builder.MessageFramer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.net.tls.TlsHelper;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ExtensionSocketRecvThread extends Thread {
    private SIPProvider provider;
    public Socket socket = null;
    SocketChangeListener listener;
    public int sessionId = -1;
    /**
     * Cleared while setSocket(), pause() or shutdown() close the socket on purpose, so the finally
     * block in run() does not report that close to the listener.
     */
    boolean socketValid = true;
    public volatile boolean paused;
    volatile boolean running;

    /**
     * The thread starts paused with no socket, so run() waits until setSocket() is called.
     */
    public ExtensionSocketRecvThread(SIPProvider provider, String name, Socket socket, SocketChangeListener listener, boolean paramBoolean) {
        super(name);
        this.provider = provider;
        this.listener = listener;
        this.paused = true;
        running = true;
    }

    /**
     * Closes any open previous socket with socketValid cleared, waits 5 ms, then installs the new
     * socket and session id, unpauses and wakes run(); the whole swap runs under the monitor run()
     * waits on.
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
            // Re-entering the same monitor is allowed; the woken run() can only continue once the
            // outer block has exited.
            synchronized (this) {
                notify();
            }
            this.socketValid = true;
        }
    }

    /**
     * notify() comes before interrupt(): a woken loop still finds socket null and waits again, and
     * the pending interrupt then makes that wait throw, so the outer loop ends on running being
     * false.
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
     * paused is set before the close, so when the closed socket makes the read fail, the loop
     * waits instead of reading again; no notify is needed.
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
        while (SIPProvider.serviceRunning && running) {
            data.reset();
            try {
                synchronized (this) {
                    // The condition is re-checked after every wake-up because notify() also comes
                    // from shutdown(), which leaves the socket null.
                    while (this.paused || socket == null || this.socket.isClosed()) {
                        wait();
                    }
                }
                int readBytes;

                if (!SIPProvider.getStunInfo().getCurrentSignalingExtension().equals("504")) {

                    // Skip the signaling header
                    int bytesRead = 0;
                    // Reads until getHeaderLength() bytes have arrived. The end of the stream
                    // throws EOFException.
                    while (bytesRead < SIPProvider.getStunInfo().getHeaderLength()) {
                        // A result of -1 is added before the check, but the throw that follows
                        // discards bytesRead.
                        int result = socket.getInputStream().read(data.arr, bytesRead, SIPProvider.getStunInfo().getHeaderLength() - bytesRead);
                        bytesRead += result;
                        if (result < 0) {
                            throw new EOFException();
                        }
                    }


                    // Two-byte big-endian payload length, then the payload
                    bytesRead = 0;
                    TlsHelper.readFully(socket.getInputStream(), data.arr, 0, 2);

                    // Big-endian example: bytes 0x01 0x2C give (1 << 8) | 44 = 300.
                    int length = (data.arr[0] & 0xff) << 8 | data.arr[1] & 0xff;
                    if (length > data.arr.length) {
                        throw new IOException("Payload length " + length + " exceeds buffer size " + data.arr.length);
                    }
                    // The payload is read from index 0, overwriting the header and length bytes.
                    data.reset();
                    while (bytesRead < length) {
                        int result = socket.getInputStream().read(data.arr, bytesRead, length - bytesRead);
                        bytesRead += result;
                        if (result < 0) {
                            throw new EOFException();
                        }
                    }
                    data.length = length;

                    // When DialerService.state is 103 the payload is decoded in place and
                    // data.length becomes the decoded size, while readBytes keeps the wire length.
                    if(DialerService.state == 103) {
                        data.length = Base64Codec.decode(data.arr, data.offset, data.length);
                    }

                    readBytes = length;
                } else {
                    // The frame length read here serves both as the message length and as
                    // readBytes for the forwarding check.
                    readBytes = MessageFramer.readFrame(socket.getInputStream(), data.arr);
                    data.length = readBytes;
                }

                socketValid = true;

                // Header stripping depends only on the header length from the STUN info, not on
                // which read path ran.
                if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
                    provider.stripHeader(data);
                }

                // An empty message is read but not forwarded.
                if (readBytes > 0) {
                    provider.processIncomingMessage(data);
                }
            } catch (SocketTimeoutException localSocketTimeoutException) {
                socketValid = true;
            } catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
                this.paused = true;
                socketValid = true;
            } catch (Exception localException) {
                localException.printStackTrace();
                this.paused = true;
            } finally {
                // Runs after every pass, including a successful read: with a listener and
                // socketValid set, it closes the socket and passes it, now closed, to the
                // listener.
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
