package com.elvalio.itelmobiledialer.media.socialbypass;

import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.receiver.TcpReceiverThread;
import com.elvalio.itelmobiledialer.protocol.builder.MediaPacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.DeviceUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Sends media packets over a pool of TCP sockets, one stream at a time. Connector threads open
 * sockets into socketQueue, and receiver workers are attached to whichever socket is at the head.
 */
public class TcpMediaSocketProvider {
	byte[] packetBuffer = new byte[4000];

	private volatile int sendIndex;
	private SIPProvider provider = null;
	private volatile int sentCount;

	private volatile boolean enabled;
	private ArrayBlockingQueue<Socket> socketQueue = null;
    private boolean active = false;
	private long[] lastSendTimes = null;
    private TcpReceiverThread[] senderWorkers = null;
    private int socketCount;
    private MediaDataPlayer mediaSession;
	private SocketConnectorThread[] connectors;
    private int packetSendingLimit;
    public TcpMediaSocketProvider(SIPProvider provider) {
        this.provider = provider;
        // Clamps the configured count to 4..25, then doubles anything up to 10. For example 3
        // becomes 8, 10 becomes 20, 11 stays 11 and 30 becomes 25.
        socketCount = SIPProvider.getStunInfo().socialMediaSocketCount;
        if (socketCount < 4) socketCount = 4;
        if (socketCount > 25) socketCount = 25;
        if (socketCount <= 10) socketCount *= 2;
        packetSendingLimit = SIPProvider.getStunInfo().socialPacketSendingLimit;
        // The queue capacity bounds how many open connections can wait. put() in the connector
        // blocks while the queue is full.
        socketQueue = new ArrayBlockingQueue(SIPProvider.getStunInfo().maxNumberOfTCPConnection);

        lastSendTimes = new long[socketCount];
        senderWorkers = new TcpReceiverThread[socketCount];
        mediaSession = MediaDataPlayer.getInstance(provider);
        for (int i = 0; i < socketCount; i++) {
            // One worker per slot, started right away. Each stays paused until a socket is
            // attached to it.
            senderWorkers[i] = new TcpReceiverThread(provider, mediaSession, provider.rtpHandler, null);
            senderWorkers[i].start();
        }

        this.sendIndex = 0;
        this.sentCount = 0;

        if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
            // Bypass mode uses two connector threads to fill the queue; otherwise one is enough.
            connectors = new SocketConnectorThread[2];
        } else {
            connectors = new SocketConnectorThread[1];
        }
        for (int i = 0; i < connectors.length; i++) {

            connectors[i] = new SocketConnectorThread();
        }

        this.enabled = true;
    }

	public void stop() {
		this.enabled = true;
		this.active = false;
        for (int i = 0; i < socketCount; i++) {
            if (senderWorkers[i] != null) {
                senderWorkers[i].paused = true;
                senderWorkers[i].index = -1;
            }
        }

        for(Socket s: this.socketQueue) {
            if (s != null) {
                try {s.close();} catch (Exception e) {e.printStackTrace();}
            }
        }
        socketQueue.clear();

        for (SocketConnectorThread sth: connectors) sth.terminate();
	}

    public boolean isEnabled() {
        return enabled;

    }
    public void reset() {
        this.enabled = true;
        this.active = false;
        this.sentCount = 0;

		for (SocketConnectorThread sth: connectors) sth.pauseConnecting();
        for (int i = 0; i < socketCount; i++) {
            if (senderWorkers[i] != null) {
                senderWorkers[i].paused = true;
                senderWorkers[i].index = -1;
            }
        }
        for(Socket s: this.socketQueue) {
            if (s != null) {
                try {s.close();} catch (Exception e) {e.printStackTrace();}
            }
        }
        socketQueue.clear();
    }

    public void restart() {
        this.enabled = false;
        this.active = false;
        this.sendIndex = 0;
        this.packetSendingLimit = SIPProvider.getStunInfo().socialPacketSendingLimit;
        for (SocketConnectorThread sth: connectors) sth.resumeConnecting();
        for (int i = 0; i < socketCount; i++) {
            if (senderWorkers[i] != null) {
                // An index of -1 never equals a send index, so the next send re-attaches this
                // worker.
                senderWorkers[i].index = -1;
            }
        }
    }

    public void sendPacket(DatagramPacket audioPacket) throws IOException {
        if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
            // in bypass mode, sending starts only once the socket queue has been filled
            if (SIPProvider.mediaServerAddresses.size() == 0 || (active == false && socketQueue.remainingCapacity() > 0)) {
                return;
            }
        }

        // Once set, sending no longer waits for a full queue, until reset or stop clears it.
        active = true;
        Socket s = null;

        s = socketQueue.peek();

        int currentIndex = sendIndex;

		if (SIPProvider.alternateServerAddresses.size() <= 0 || provider.payloadInfoType == -1) {
			// The worker slot follows sendIndex, so each socket rotation moves to the next worker,
			// wrapping at socketCount.
			int currentTCPIndex = currentIndex % socketCount;
			if (senderWorkers[currentTCPIndex] != null && s != null) {
				// Attach when the slot's worker is paused (bypass: only before the first packet on
				// this socket), or when it still holds an older send index.
				if ((((SIPProvider.getStunInfo().enableSocialBypass == 0) ||
						(SIPProvider.getStunInfo().enableSocialBypass == 1 && sentCount == 0)) &&
						senderWorkers[currentTCPIndex].paused)
						|| (senderWorkers[currentTCPIndex].index != currentIndex && !s.isClosed())) {
					try {
						senderWorkers[currentTCPIndex].paused = true;
						senderWorkers[currentTCPIndex].attach(s, currentIndex);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

        if (s != null) {
            // A closed head socket is dropped and connectors are woken to replace it. The packet
            // is not sent.
            if (s.isClosed()) {
                socketQueue.remove(s);
				for (SocketConnectorThread sth: connectors) sth.wake();
                return;
            }

            try {

                byte[] headerPrefix = SIPProvider.getRtpHeaderPrefix();

                if (SIPProvider.getStunInfo().getRtpHeaderLength() > 0) {

                    // The header prefix is copied up to the header length. Any remaining header
                    // bytes are filled with random values.
                    System.arraycopy(headerPrefix, 0, packetBuffer, 0, (headerPrefix.length > SIPProvider.getStunInfo().getRtpHeaderLength()) ? SIPProvider.getStunInfo().getRtpHeaderLength() : headerPrefix.length);
                    for (int i = headerPrefix.length; i < SIPProvider.getStunInfo().getRtpHeaderLength(); i++) {
                        int m = DeviceUtils.randomPositiveInt();
                        packetBuffer[i] = (byte)(m & 0xFF);
                    }
                }
                // Body length without the header. For example a 172-byte packet with a 12-byte
                // header gives 160.
                int len = (audioPacket.getLength()) - SIPProvider.getStunInfo().getRtpHeaderLength();
                int frameLength = 0;
				byte last = 0;

                if (provider.payloadInfoType == -1) {
					// Plain framing is a 2-byte big-endian body length, then the body. Sent size
					// is 172 + 2 = 174 for the example above.
					packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()] = (byte)((len >> 8) & 0xFF);
					packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 1] = (byte)(len & 0xFF);

					frameLength += audioPacket.getLength();
                    System.arraycopy(audioPacket.getData(), SIPProvider.getStunInfo().getRtpHeaderLength(), packetBuffer, SIPProvider.getStunInfo().getRtpHeaderLength()+2, len);
					last = audioPacket.getData()[audioPacket.getLength()-1];
					frameLength += 2;
                } else {
					// The random padding is between min and max-1, or exactly min when max is not
					// larger.
					int random = SIPProvider.getStunInfo().dialerMaxRandomLength > SIPProvider.getStunInfo().dialerMinRandomLength ? SIPProvider.getStunInfo().dialerMinRandomLength +  (DeviceUtils.randomPositiveInt() % (SIPProvider.getStunInfo().dialerMaxRandomLength - SIPProvider.getStunInfo().dialerMinRandomLength)) : SIPProvider.getStunInfo().dialerMinRandomLength;
                    // Padded framing is length, type, padding length, body, then padding. The
                    // length field is len + 4 + random, e.g. 160 + 4 + 10 = 174, and 188 bytes are
                    // sent. Header + 6 + len + random must fit in the 4000-byte buffer.
                    packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()] = (byte)(((len + 4 + random) >> 8) & 0xFF);
                    packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength() + 1] = (byte)((len + 4 + random) & 0xFF);

                    packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()+2] = (byte)((provider.payloadInfoType >> 8) & 0xFF);
                    packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()+3] = (byte)(provider.payloadInfoType & 0xFF);
					frameLength += audioPacket.getLength() + 6;

					packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()+4] = (byte)(random >> 8 & 0xFF);
					packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()+5] = (byte)(random & 0xFF);
                    System.arraycopy(audioPacket.getData(), SIPProvider.getStunInfo().getRtpHeaderLength(), packetBuffer, SIPProvider.getStunInfo().getRtpHeaderLength()+6, len);
					last = audioPacket.getData()[audioPacket.getLength()-1];


                    for (int i=0;i<random;i++){
						packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()+6+len+i] =  (byte) (DeviceUtils.randomPositiveInt() & 0xFF);
					}
					frameLength += random;
                }

				if (!SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty())
				{
					if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("508"))
					{
						// Every byte after the length field is XORed with the low byte of its
						// count. The value returned by encode becomes both the length field and
						// the body size sent.
						int v = frameLength - SIPProvider.getStunInfo().getRtpHeaderLength() - 2;
						int ofs = SIPProvider.getStunInfo().getRtpHeaderLength() + 2;
						byte k1 = (byte)(v & 0xFF);


						for (int i1=0;i1<v;i1++)
						{
							packetBuffer[ofs + i1] ^= k1;
						}
						int encodedLength = Base64Codec.encodeInPlace(packetBuffer, ofs, v);
						packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()] = (byte)(encodedLength>>8 & 0xFF);
						packetBuffer[SIPProvider.getStunInfo().getRtpHeaderLength()+1] = (byte)(encodedLength & 0xFF);
						frameLength = SIPProvider.getStunInfo().getRtpHeaderLength() + 2 + encodedLength;
					} else if (SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("504"))
					{
						// The encoder rewrites the buffer in place and returns the new size to
						// send.
						frameLength = MediaPacketEncoder.encode(packetBuffer, frameLength);
					}
				}

                if (!s.isClosed()) {
                    s.getOutputStream().write(packetBuffer, 0, frameLength);
                    s.getOutputStream().flush();

                    if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
                        if (packetSendingLimit > 0) {
                            sentCount++;
                        }
                    }
                } else {
                    try {
                        socketQueue.remove(s);
                    } catch (Exception e) {
                    }
                    for (SocketConnectorThread sth: connectors) sth.wake();
                }
            } catch (Exception e) {
                try {
                    // The socket is dropped from the queue and connectors are woken before the
                    // exception is passed on to the caller.
                    socketQueue.remove();
                } catch (Exception e2) {}
                for (SocketConnectorThread sth: connectors) sth.wake();
                throw e;
            }

        } else {
            for (SocketConnectorThread sth: connectors) sth.wake();
        }


        // After packetSendingLimit packets the head socket leaves the queue without being closed.
        // Its worker keeps it, and sendIndex moves on to a fresh socket.
        if (sentCount > 0 && sentCount % packetSendingLimit == 0) {

            sentCount = 0;
			for (SocketConnectorThread sth: connectors) sth.wake();
            sendIndex++;
            if (s != null) {
                socketQueue.remove(s);
            }
        }
    }

    private class SocketConnectorThread extends Thread {
        /**
         * Threads start suspended and sendReady, so they wait until resumeConnecting.
         */
        private boolean running = false, suspended = true, sendReady = true;
        int connectCount;
        private int attemptCount;

        public SocketConnectorThread() {
            super("SocketProviderTCPMedia");
            connectCount = 0;
            attemptCount = 0;
            running = true;
            suspended = true;
            start();
        }

        public void terminate() {
            running = false;
            interrupt();
        }

        /**
         * Clearing sendReady lets the loop open another connection after waking.
         */
        public void wake() {
            sendReady = false;
            synchronized(this) {
                notify();
            }
        }

        public void pauseConnecting() {
            suspended = true;
            sendReady = true;
        }

        public void resumeConnecting() {
            // Acts only after pauseConnecting or at first start. Repeated calls while connecting
            // do nothing.
            if (suspended == true && sendReady == true) {
                suspended = false;
                sendReady = false;
                attemptCount = 0;
                connectCount = 0;
                synchronized(this) {
                    notify();
                }
            }
        }

        @Override
        public void run() {
            running = true;
	        connectCount = 0;
            while (running) {
                // Sleeps while paused, after a non-bypass connect, with no servers, or when the
                // queue is full.
                if (suspended || sendReady || SIPProvider.mediaServerAddresses.size() == 0 || socketQueue.remainingCapacity() == 0) {
                    synchronized(this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    if (SIPProvider.mediaServerAddresses.size() > 0) {
                        Socket s = new Socket();

						// Servers are tried round robin by attemptCount, except that plain mode
						// without bypass always uses the first one.
						if (provider.payloadInfoType == -1 && SIPProvider.getStunInfo().enableSocialBypass != 1)
							s.connect(SIPProvider.mediaServerAddresses.get(0), 1000);
						else
                        	s.connect(SIPProvider.mediaServerAddresses.get(attemptCount % SIPProvider.mediaServerAddresses.size()), 1000);
                        // Connect gives up after 1 s and reads after 60 s. Nagle is off so small
                        // media packets go out at once.
                        s.setSoTimeout(60000);
                        s.setTcpNoDelay(true);

                        if (s.isConnected()) {
	                        int index = connectCount % socketCount;
                            socketQueue.put(s);
                            lastSendTimes[index] = System.currentTimeMillis();
                            if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
                                connectCount++;
                            } else {
                                // Outside bypass mode only one socket is opened per wake.
                                sendReady = true;
                            }
                            attemptCount++;
                        }
                    } else {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    attemptCount++;
                }
            } // while -end
        }
    }
}
