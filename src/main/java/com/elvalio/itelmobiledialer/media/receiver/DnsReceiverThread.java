package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.RtpHandler;
import com.elvalio.itelmobiledialer.protocol.domain.PacketCodec;
import com.elvalio.itelmobiledialer.protocol.domain.PacketDecryptor;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Like ReceiverThread, but each datagram is decoded with the session key before use. Decoded
 * payloads of 15 bytes or fewer are dropped.
 */
public class DnsReceiverThread extends Thread {

    static int threadCounter = 0;

    public DatagramSocket socket = null;
    private SIPProvider provider;
    private MediaDataPlayer mediaSession;
    private RtpHandler packetSink;
    private volatile boolean running;
    private int packetCount = 0;
    public volatile boolean socketIdle;
    private String sessionKey = null;
    private byte[] lastDecoded = null;

    public DnsReceiverThread(SIPProvider provider, MediaDataPlayer mediaSession, RtpHandler packetSink,
            DatagramSocket socket) {
        super(new StringBuilder("ReceiverThreadDNSDF_").append(threadCounter++).toString());
        // The constructor's socket argument is not kept; a socket arrives only through setSocket.
        this.socket = null;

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
            socket.close();
        }
    }

    /**
     * sessionKey comes with the socket and decodes every datagram until the next call.
     */
    public void setSocket(DatagramSocket socket, String sessionKey) {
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

        this.socket = socket;
        this.sessionKey = sessionKey;
        if (socket != null) {
            try {
                socket.setSoTimeout(60000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        socketIdle = false;
        synchronized (this) {
            notify();
        }
        packetCount = 0;
    }

    @Override
    public void run() {
        running = true;

        byte[] buffers = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffers, buffers.length);

        // Ends only when running is false at the top, or on an exception after stopReceiving.
        while (true) {
            if (!running) {
                return;
            }
            if (provider.ringbackPlaying) {
                mediaSession.playRingbackChunk();
                continue;
            }

            synchronized (this) {
                if (socketIdle || socket == null || socket.isClosed()) {
                    try {
                        wait();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (provider.ringbackPlaying) {
                        continue;
                    }
                }
            }
            packet.setData(buffers);

            try {
                if (socket != null) {
                    socket.receive(packet);
                    // In READY or INITIATING the datagram is discarded and the thread goes idle
                    // until setSocket wakes it.
                    if (SIPProvider.callState == CallState.READY || SIPProvider.callState == CallState.INITIATING) {
                        socketIdle = true;
                        continue;
                    }
                    String log2 = getName() + "receiving data Length: " + packet.getLength()
                            + " Seq No: " + (int) packet.getData()[packet.getLength() - 1]
                            + " from local port: " + socket.getLocalPort() + " from remote address: " + packet.getSocketAddress();
                    packetCount++;
                    byte[] decoded;
                    // usePacketDecryptor chooses between the two decoders; a null result drops the
                    // datagram.
                    if (SIPProvider.usePacketDecryptor) {
                        decoded = PacketDecryptor.decrypt(packet.getData(), sessionKey);
                    } else {
                        decoded = PacketCodec.decode(packet.getData(),
                                "###",
                                sessionKey);
                    }
                    lastDecoded = decoded;
                    if (decoded != null) {
                        packet.setData(decoded);
                        byte lastByte = packet.getData()[packet.getLength() - 1];
                        // Only decoded payloads longer than 15 bytes reach the handler.
                        if (packet.getLength() > 15) {
                            packetSink.processPacket(packet);
                        }
                    }
                }
            } catch (Exception ex) {
                // While running, errors are only logged and the loop retries.
                if (running) {
                    String log2 = "ReceivedPacket: " + packetCount + " Exception reading data: Exception: " + ex;
                } else {
                    break;
                }
            } finally {
                // the socket is closed after every receive attempt
                if (socket != null && !socket.isClosed()) {
                    // Because of this close, the next pass waits for setSocket, so each socket
                    // serves a single receive.
                    socket.close();
                }
            }
        }
    }
}
