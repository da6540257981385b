package com.elvalio.itelmobiledialer.media.receiver;

import app.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.RtpHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Reads records from a PseudoTlsSocket and passes them to the RtpHandler; a positive tunnel id
 * switches to reads with header.
 */
public class TlsReceiverThread extends Thread {

    private static int threadCounter = 0;
    volatile PseudoTlsSocket socket = null;
    private SIPProvider provider;
    private MediaDataPlayer mediaSession;
    private RtpHandler packetSink;
    private volatile boolean running;
    private int packetCount = 0;
    public volatile boolean socketIdle;
    public int streamId = -1;

    public TlsReceiverThread(SIPProvider provider, MediaDataPlayer mediaSession, RtpHandler packetSink,
            PseudoTlsSocket socket) {
        super(new StringBuilder("ReceiverThreadPTLS_").append(++threadCounter).toString());
        // The constructor's socket argument is not kept; a socket is attached only through
        // setSocket.
        this.socket = null;
        try {
            if (this.socket != null) {
                this.socket.setTimeout(60000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.provider = provider;
        this.mediaSession = mediaSession;
        this.packetSink = packetSink;
        running = true;
        socketIdle = true;
    }

    public void stopReceiving() {
        running = false;
        interrupt();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Interrupting breaks a pending wait or read; the next loop pass sees socketIdle and waits
     * again.
     */
    public void markIdle() {
        socketIdle = true;
        interrupt();
    }

    /**
     * socket must not be null, since equals is called on it. A different current socket is closed
     * first; the same one is kept and its timeout left as is.
     */
    public void setSocket(PseudoTlsSocket socket, int streamId) {
        if (this.socket != null && !this.socket.equals(socket)) {
            try {
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.socket = null;
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
        }
        if (!socket.equals(this.socket)) {
            this.socket = socket;
            try {
                if (this.socket != null) {
                    this.socket.setTimeout(60000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.streamId = streamId;
        packetCount = 0;
        socketIdle = false;
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void run() {
        running = true;
        byte[] buffers = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffers, buffers.length);

        while (running) {
            if (provider.ringbackPlaying) {
                mediaSession.playRingbackChunk();
                continue;
            }
            synchronized (this) {
                if (socketIdle || socket == null || socket.isClosed()) {
                    try {
                        wait();
                    } catch (Exception ex) {
                    }
                    if (provider.ringbackPlaying) {
                        continue;
                    }
                }
            }

            try {
                if (socket != null && !socket.isClosed()) {
                    int packetLength = 0;
                    if (provider.tunnelId > 0) {
                        packetLength = socket.readPacket(buffers);
                    } else {
                        packetLength = socket.readRecord(buffers);
                    }
                    // A length beyond the 1600-byte buffer is skipped without passing anything on.
                    if (packetLength > 1600) {
                        continue;
                    }
                    packetCount++;
                    packet.setData(buffers);
                    packet.setLength(packetLength);
                    packetSink.processPacket(packet);
                }
            } catch (SocketTimeoutException ex) {
                if (running) {
                    continue;
                } else {
                    break;
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                if (running) {
                    socketIdle = true;
                    continue;
                } else {
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (running) {
                    socketIdle = true;
                    continue;
                } else {
                    break;
                }
            }
        }
    }
}
