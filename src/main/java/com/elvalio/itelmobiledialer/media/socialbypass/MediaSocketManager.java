package com.elvalio.itelmobiledialer.media.socialbypass;

import app.tls.TlsSocketClient;
import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.receiver.TlsClientReceiverThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DeviceUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Relays outgoing media packets over a rotating set of TLS sockets. A connector thread keeps
 * packetQueue filled, and one TlsClientReceiverThread per slot reads on the socket attached to it.
 */
public class MediaSocketManager {

    private SIPProvider sipProvider = null;
    private ArrayBlockingQueue<TlsSocketClient> packetQueue = null;
    private int socketCount;
    private int sendingLimit;

    private long[] lastSendTimes = null;

    private TlsClientReceiverThread[] senderThreads = null;
    private HashSet<DatagramPacket> pendingPackets = new HashSet<DatagramPacket>(100);

    private MediaDataPlayer mediaSession;

    private volatile boolean active;

    private volatile int sendIndex;
    private volatile int sentCount;

    private SocketConnectorThread connectorThread;

    public MediaSocketManager(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        socketCount = SIPProvider.getStunInfo().socialMediaSocketCount;
        // socketCount from config is clamped to 4..25, so 2 becomes 4 and 40 becomes 25. It sizes
        // lastSendTimes and senderThreads, so every slot index is taken modulo it.
        if (socketCount < 4) {
            socketCount = 4;
        }

        if (socketCount > 25) {
            socketCount = 25;
        }
        sendingLimit = SIPProvider.getStunInfo().socialPacketSendingLimit;
        // The queue capacity limits how many connected sockets can wait at once; the connector's
        // put() blocks while it is full.
        packetQueue = new ArrayBlockingQueue<TlsSocketClient>(SIPProvider.getStunInfo().maxNumberOfTLSConnection);
        lastSendTimes = new long[socketCount];
        senderThreads = new TlsClientReceiverThread[socketCount];

        mediaSession = MediaDataPlayer.getInstance(sipProvider);

        // One reader per slot starts here with no socket and waits until dispatch attaches one.
        for (int i = 0; i < socketCount; ++i) {
            senderThreads[i] = new TlsClientReceiverThread(sipProvider, mediaSession, sipProvider.rtpHandler, null);
            senderThreads[i].start();
        }
        sendIndex = 0;
        sentCount = 0;
        connectorThread = new SocketConnectorThread();

        active = true;
    }

    /**
     * Binds socket to slot index % socketCount; with 4 slots, index 6 lands in slot 2. Returns
     * without binding while alternate addresses exist and a tunnel id is set, or when the socket
     * or slot is null.
     */
    private void dispatch(TlsSocketClient socket, int index) {
        if(SIPProvider.alternateAddresses.size() > 0 && sipProvider.tunnelId != -1)
            return;
        final int pos = index % socketCount;
        if (senderThreads[pos] == null || socket == null) {
            return;
        }
        // Rebinds when the slot is paused and bypass is off, or mode 1 has sent nothing yet. It
        // also rebinds when the slot holds another index and the socket is still open. A dead
        // reader is replaced before attaching.
        if (((SIPProvider.getStunInfo().enableSocialBypass == 0
                || (SIPProvider.getStunInfo().enableSocialBypass == 1 && sentCount == 0))
                && senderThreads[pos].paused)
                || (senderThreads[pos].index != index && !socket.isClosed())) {
            try {
                if (senderThreads[pos].isAlive()) {
                    senderThreads[pos].pause();
                    senderThreads[pos].attach(socket, index);
                } else {
                    senderThreads[pos] = new TlsClientReceiverThread(sipProvider, mediaSession, sipProvider.rtpHandler, null);
                    senderThreads[pos].start();
                    senderThreads[pos].attach(socket, index);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The copy keeps the same data array and only the length; offset and address are not carried
     * over.
     */
    private DatagramPacket copyPacket(DatagramPacket packet) {
        return new DatagramPacket(packet.getData(), packet.getLength());
    }

    /**
     * Shared frame buffer that sendPacket fills in place, so sends must not overlap. Its 2000
     * bytes must hold header, framing, payload and padding together.
     */
    byte[] packetBuffer = new byte[2000];

    private void sendPacket(TlsSocketClient socket, DatagramPacket packet) throws IOException {
        try {
            // The header area takes the media header, cut to the configured header length; if the
            // media header is shorter, the remaining header bytes are random.
            byte[] headerPrefix = SIPProvider.getRtpHeaderPrefix();
            if (SIPProvider.getStunInfo().getRtpHeaderLength() > 0) {
                System.arraycopy(headerPrefix, 0, packetBuffer, 0, (headerPrefix.length > SIPProvider.getStunInfo().getRtpHeaderLength() ? SIPProvider.getStunInfo().getRtpHeaderLength() : headerPrefix.length));
                for (int i = headerPrefix.length; i < SIPProvider.getStunInfo().getRtpHeaderLength(); i++) {
                    packetBuffer[i] = (byte) (DeviceUtils.randomPositiveInt() & 0xFF);
                }
            }
            int payloadLength = 0;
            // Without a tunnel the frame is a 2-byte big-endian payload length, then the payload.
            // A 172-byte packet with a 12-byte header gives length 160 and writes 174 bytes.
            if (sipProvider.tunnelId == -1) {
                payloadLength = packet.getLength() - SIPProvider.getStunInfo().getRtpHeaderLength();
                packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()] = (byte) ((payloadLength >> 8) & 0xff);
                packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 1] = (byte) (payloadLength & 0xff);
                System.arraycopy(packet.getData(), SIPProvider.getStunInfo().getRtpHeaderLength(), packetBuffer, SIPProvider.getStunInfo().getRtpHeaderLength() + 2, payloadLength);
                payloadLength = packet.getLength() + 2;
            } else {
                int randomLength;
                // Padding length is drawn from [min, max) when max exceeds min, otherwise it is
                // exactly min.
                if (SIPProvider.getStunInfo().dialerMaxRandomLength > SIPProvider.getStunInfo().dialerMinRandomLength) {
                    randomLength = SIPProvider.getStunInfo().dialerMinRandomLength + (DeviceUtils.randomPositiveInt() % (SIPProvider.getStunInfo().dialerMaxRandomLength - SIPProvider.getStunInfo().dialerMinRandomLength));
                } else {
                    randomLength = SIPProvider.getStunInfo().dialerMinRandomLength;
                }
                int dataLength = packet.getLength() - SIPProvider.getStunInfo().getRtpHeaderLength();
                // frame: length, tunnel id, padding length, payload, random padding
                packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()] = (byte) ((4 + dataLength + randomLength >> 8) & 0xff);
                packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 1] = (byte) ((4 + dataLength + randomLength) & 0xff);
                packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 2] = (byte) ((sipProvider.tunnelId >> 8) & 0xff);
                packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 3] = (byte) ((sipProvider.tunnelId) & 0xff);
                packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 4] = (byte) ((randomLength >> 8) & 0xff);
                packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 5] = (byte) ((randomLength) & 0xff);
                System.arraycopy(packet.getData(), SIPProvider.getStunInfo().getRtpHeaderLength(), packetBuffer, SIPProvider.getStunInfo().getRtpHeaderLength() + 6, dataLength);
                for (int i = 0; i < randomLength; i++) {
                    packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 6 + dataLength + i] = (byte) ((DeviceUtils.randomPositiveInt()) & 0xff);
                }
                // Bytes to write are header + 6 + data + padding, which equals packet length + 6 +
                // padding.
                payloadLength = 6 + packet.getLength() + randomLength;
            }

            // A null or closed socket is dropped from the queue and the connector is woken; this
            // packet is neither written nor kept.
            if (socket == null || socket.isClosed()) {
                try {
                    packetQueue.remove(socket);
                } catch (Exception ex) {
                }
                connectorThread.signal();
            } else {
                socket.write(packetBuffer, 0, payloadLength);
                // sentCount only counts in bypass mode 1 with a positive limit and known
                // addresses. relay rotates sockets when it reaches a multiple of sendingLimit.
                if (SIPProvider.getStunInfo().enableSocialBypass == 1 && sendingLimit > 0 && SIPProvider.socialBypassAddresses.size()>0) {
                    ++sentCount;
                }
            }
        } catch (Exception ex) {
            // On any failure the queue head is removed and the connector woken. A copy of the
            // packet is kept for the next relay call, then the exception is rethrown.
            try {
                packetQueue.remove();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            connectorThread.signal();
            pendingPackets.add(copyPacket(packet));
            throw ex;
        }
    }

    /**
     * Pauses every reader and sets its index to -1 so the next dispatch rebinds. Then it closes
     * and drops all queued sockets and ends the connector thread.
     */
    public void stop() {
        active = true;
        for (int i = 0; i < socketCount; ++i) {
            if (senderThreads[i] != null) {
                senderThreads[i].pause();
                senderThreads[i].index = -1;
            }
        }
        for (TlsSocketClient socket : packetQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        packetQueue.clear();
        connectorThread.stopThread();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Like stop, but the connector thread is only paused, not ended, so restart can resume it;
     * sentCount starts again from 0.
     */
    public void reset() {
        active = true;
        sentCount = 0;
        connectorThread.pause();

        for (int i = 0; i < socketCount; ++i) {
            if (senderThreads[i] != null) {
                senderThreads[i].pause();
                senderThreads[i].index = -1;
            }
        }

        for (TlsSocketClient socket : packetQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        packetQueue.clear();
    }

    /**
     * resumeConnecting only wakes the connector if it is both paused and idle, as reset leaves it.
     */
    public void restart() {
        active = false;
        pendingPackets.clear();
        sendIndex = 0;
        sendingLimit = SIPProvider.getStunInfo().socialPacketSendingLimit;
        connectorThread.resumeConnecting();
        for (int i = 0; i < socketCount; ++i) {
            if (senderThreads[i] != null) {
                senderThreads[i].index = -1;
            }
        }
    }

    /**
     * Does nothing while no bypass addresses are known. Packets kept from earlier failures go out
     * before the current one, on the queue head socket.
     */
    public void relay(DatagramPacket packet) throws IOException {
        if (SIPProvider.socialBypassAddresses.size() == 0) {
            return;
        }
        TlsSocketClient socket = packetQueue.peek();
        dispatch(socket, sendIndex);

        // With no connected socket the packet is dropped and the connector is woken.
        if (socket == null) {
            connectorThread.signal();
        } else {
            // A closed head socket is discarded and the packet kept for the next call.
            if (socket.isClosed()) {
                packetQueue.remove(socket);
                pendingPackets.add(copyPacket(packet));
                return;
            }
            if (pendingPackets.size() > 0) {
                DatagramPacket[] queuedPackets = pendingPackets.toArray(new DatagramPacket[0]);
                pendingPackets.clear();
                for (DatagramPacket queuedPacket : queuedPackets) {
                    sendPacket(socket, queuedPacket);
                    // Every sendingLimit counted sends the socket is retired. The counter resets,
                    // sendIndex moves on, and the next queued socket takes over.
                    if (sentCount > 0 && (sentCount % sendingLimit) == 0) {
                        sentCount = 0;

                        connectorThread.signal();
                        ++sendIndex;
                        if (socket != null) {
                            packetQueue.remove(socket);
                        }

                        socket = packetQueue.peek();
                        dispatch(socket, sendIndex);

                        if (socket != null && socket.isClosed()) {
                            packetQueue.remove(socket);
                            pendingPackets.add(copyPacket(packet));
                            return;
                        }
                    }
                }
            }
            sendPacket(socket, packet);
        }
        // Same rotation, checked after the current packet.
        if (sentCount > 0 && (sentCount % sendingLimit) == 0) {
            sentCount = 0;
            connectorThread.signal();
            ++sendIndex;
            if (socket != null) {
                packetQueue.remove(socket);
            }
        }
    }

    /**
     * Opens TLS connections to bypass addresses and queues them. It waits while paused, idle or
     * with no addresses.
     */
    private class SocketConnectorThread extends Thread {

        private boolean running = false;
        private boolean paused = true;
        private boolean idle = true;
        int connectCount;
        private int attemptCount;

        public SocketConnectorThread() {
            super("SocketProviderTLS");
            connectCount = 0;
            attemptCount = 0;
            running = true;
            paused = true;
            start();
        }

        public void stopThread() {
            running = false;
            interrupt();
        }

        public void signal() {
            // idle is cleared before notify so the woken loop does not wait again straight away.
            idle = false;
            synchronized (this) {
                notify();
            }
        }

        public void pause() {
            paused = true;
            idle = true;
        }

        public void resumeConnecting() {
            if (paused && idle) {
                paused = false;
                idle = false;
                attemptCount = 0;
                connectCount = 0;
                synchronized (this) {
                    notify();
                }
            }
        }

        @Override
        public void run() {
            running = true;
            connectCount = 0;
            while (running) {
                synchronized (this) {
                    if (paused || idle || SIPProvider.socialBypassAddresses.size()==0) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                            // stopThread: the loop ends without connecting another socket
                            ex.printStackTrace();
                            continue;
                        }
                    }
                }

                try {
                    int count = SIPProvider.socialBypassAddresses.size();
                    if (count > 0) {
                        SocketAddress socketAddr;
                        // Without a tunnel and outside mode 1 the first address is always used.
                        // Otherwise addresses rotate by attempt: with 3 addresses, attempt 4 picks
                        // index 1.
                        if (sipProvider.tunnelId == -1 && SIPProvider.getStunInfo().enableSocialBypass != 1) {
                            socketAddr = SIPProvider.socialBypassAddresses.get(0);
                        } else {
                            socketAddr = SIPProvider.socialBypassAddresses.get(attemptCount % SIPProvider.socialBypassAddresses.size());
                        }

                        TlsSocketClient newSocket = new TlsSocketClient();
                        // Connect waits up to 1000 ms; reads then time out after 60000 ms.
                        newSocket.connect(socketAddr,1000);
                        newSocket.setTimeout(60000);
                        newSocket.setTcpNoDelay(true);
                        if (newSocket.isConnected()) {
                            int pos = connectCount % socketCount;

                            // Blocks while the queue is full.
                            packetQueue.put(newSocket);
                            lastSendTimes[pos] = System.currentTimeMillis();
                            // In mode 1 the loop keeps connecting so spare sockets are ready for
                            // rotation; otherwise it goes idle after one socket until signalled.
                            if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
                                ++connectCount;
                            } else {
                                idle = true;
                            }
                            ++attemptCount;
                        }
                    } else {
                        Thread.sleep(100);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed attempt still advances attemptCount, so rotation moves on to the
                    // next address.
                    ++attemptCount;
                }
            }
        }
    }

}
