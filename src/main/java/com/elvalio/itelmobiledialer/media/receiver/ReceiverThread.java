package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.RtpHandler;
import com.elvalio.itelmobiledialer.media.socialbypass.SocialBypassProvider;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Reads UDP media from one socket and passes each datagram to the RtpHandler. It waits while idle
 * or when there is no open socket.
 */
public class ReceiverThread extends Thread {

    static int threadCounter = 0;
    
    public DatagramSocket socket = null;
    private SIPProvider provider;
    private MediaDataPlayer mediaSession;
    private RtpHandler packetSink;
    private volatile boolean running;
    private int packetCount = 0;
    public volatile boolean socketIdle;

    public ReceiverThread(SIPProvider provider, MediaDataPlayer mediaSession, RtpHandler packetSink,
            DatagramSocket socket) 
    {
        // Each instance takes the next number of the shared counter for its name.
        super(new StringBuilder("ReceiverThread_").append(threadCounter++).toString());
        this.socket = socket;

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
     * A different socket closes the old one first; the same socket stays open. Clears idle and
     * wakes run.
     */
    public void setSocket(DatagramSocket socket) {
        if (this.socket != null && !this.socket.equals(socket)) {
            try {
                this.socket.close();
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
            this.socket = null;
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) 
        {
        }

        this.socket = socket;
        if (socket != null) {
            try {
                // The 60 s read timeout makes receive return now and then, so the loop can see
                // running cleared.
                socket.setSoTimeout(60000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        socketIdle = false;
        synchronized(this)
        {
            notify();
        }
        packetCount = 0;
    }

    @Override
    public void run() {
        running = true;

        byte[] buffers = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffers, buffers.length);

        while (running) {
            // While ringback plays, the loop only plays ringback chunks and does not receive.
            if(provider.ringbackPlaying)
            {
                mediaSession.playRingbackChunk();
                continue;
            }
            synchronized(this)
            {
                if (socketIdle || socket == null || socket.isClosed()) {
                    try {
                        wait();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if(provider.ringbackPlaying)
                        continue;
                }
            }
            // Restores the full buffer length, since receive shrinks the packet length to the last
            // datagram.
            packet.setData(buffers);

            try {
                if (socket != null) {
                    socket.receive(packet);
                    // The "Seq No" shown is just the last byte of the datagram.
                    String log2 = getName() + "receiving data Length: " + packet.getLength()
                            + " Seq No: " + (int) packet.getData()[packet.getLength() - 1]
                            + " from local port: " + socket.getLocalPort() + " from remote address: " + packet.getSocketAddress();
                    packetCount++;
                    SocialBypassProvider.mediaReceived = true;
                    packetSink.processPacket(packet);
                }
            } catch (Exception ex) {
                // Receive errors, timeouts included, are retried while running; after
                // stopReceiving the loop ends.
                if (running) 
                {
                    continue;
                }
                else
                    break;
            }
            
        }
    }
}
