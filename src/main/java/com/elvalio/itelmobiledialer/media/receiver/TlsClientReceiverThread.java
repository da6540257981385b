/*
 * Runs a receiver thread that reads media from a TlsSocketClient, rebuilds an RTP packet in
 * packetSrc and forwards it to RtpHandler.processPacket. Each frame is the RTP header, a 2-byte
 * big-endian payload length, then the payload, which in multiplex mode starts with a 4-byte prefix
 * and ends with padding. The thread starts paused. attach installs a connection with a 60-second
 * timeout, clears paused and notifies the waiting loop. Ringback playback preempts reading, and
 * read failures other than timeouts park the thread until the next attach.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.RtpHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.tls.TlsSocketClient;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public class TlsClientReceiverThread extends Thread {
	private static int instanceCount = 0;

	private SIPProvider provider;
	private MediaDataPlayer handler;
	private RtpHandler sink;

	volatile TlsSocketClient connection = null;

	private int packetCount = 0;

	private volatile boolean running;
	public volatile boolean paused;
	public int index = -1;


	/**
	 * The connection parameter is discarded; only attach gives the thread something to read.
	 */
	public TlsClientReceiverThread(SIPProvider provider, MediaDataPlayer handler, RtpHandler sink,
			TlsSocketClient connection) {
		super(new StringBuilder("ReceiverThreadTLS_").append(++instanceCount).toString());

		this.provider = provider;
		this.handler = handler;
		this.sink = sink;


		this.connection = null;
		try {
			if(this.connection != null) this.connection.setTimeout(60*1000);
		} catch(Exception e) {
			e.printStackTrace();
		}

		this.running = true;
		this.paused = true;
	}



	/**
	 * The interrupt ends a pending wait; with paused set, a later pass waits again.
	 */
	public void pause() {
		this.paused= true;
		interrupt();
	}


	/**
	 * Closing the old connection first makes a read blocked on it fail before the replacement is
	 * installed.
	 */
	public void attach(TlsSocketClient connection, int index) { // ATTACH NEW CONNECTION TO THIS THREAD
		if(this.connection != null) {
			try {
				this.connection.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
			this.connection = null;
		}
		try{
			Thread.sleep(5);
		}
		catch(Exception e){}		
		this.connection = connection;
		try {
			if(this.connection != null) this.connection.setTimeout(60*1000);
		} catch(Exception e) {
			e.printStackTrace();
		}
		this.index = index;
		packetCount = 0;
		paused = false;

		// notify must be issued under this object's lock, matching the wait in run.
		synchronized(this) {
			notify();
		}
	}


	public void run() {
		int packetLen = 0;

		this.running = true;

		byte[] packetSrc = new byte[1600];
		// buffer holds the raw payload, and packetSrc receives the header followed by the stripped
		// payload.
		byte[] buffer = new byte[1600];
		DatagramPacket packet= new DatagramPacket(packetSrc, 1600); // wrapper, wrapping packetSrc

		while(running)
		{
			if(provider.ringbackPlaying) {
				handler.playRingbackChunk();						
				continue;
			}

			synchronized(this) {
				if(paused || connection == null || connection.isClosed())
				{
					try {
						wait();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(provider.ringbackPlaying) continue;
				}
			}

			try {								
				if(connection != null && !connection.isClosed()) {
					// bytes of the RTP header read directly into packetSrc
					int i= 0;

					// read may return fewer bytes than asked, so it is repeated until the whole
					// header sits at the start of packetSrc; i ends equal to the header length.
					for(i=0; i< SIPProvider.getStunInfo().getRtpHeaderLength(); ) {
						i+= connection.read(packetSrc, i, SIPProvider.getStunInfo().getRtpHeaderLength()-i);
					}

					byte[] lenBuf= new byte[2];
					// Collects both length bytes the same way; for example, bytes 0x01 0x2C give a
					// payload length of 300.
					for(int n= 0; n< 2; ) {
						n+= connection.read(lenBuf, n, 2-n);
					}

					packetLen= ((lenBuf[0]&0xFF)<<8)|(lenBuf[1]&0xFF);

					// An oversized payload is read and discarded in chunks so the next frame
					// starts at the right byte.
					if(packetLen > buffer.length) {
						for(int skipped=0; skipped< packetLen;)
						{
							int n= connection.read(buffer, 0, Math.min(buffer.length, packetLen-skipped));
							if(n < 0) break;
							skipped+= n;
						}
						continue;
					}

					// Loops until exactly packetLen payload bytes are in buffer.
					for(int received=0; received< packetLen;)
					{
						received+= connection.read(buffer, received, packetLen-received);
					}

					if(provider.multiplexMode > 0) {
						byte rtpId= buffer[0];
						byte rtpDtmf= buffer[1];

						// Bytes 2-3 give the padding length. For a 300-byte payload with 20 bytes
						// of padding, 276 bytes are copied from offset 4.
						packetLen= packetLen- ((buffer[2]&0xFF)<<8|(buffer[3]&0xFF))- 4;
						System.arraycopy(buffer, 4, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen);
					}
					else
						System.arraycopy(buffer, 0, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen);

					// Adds the header length so that the packet covers the header plus the
					// payload; a 12-byte header and 276 payload bytes give 288.
					packetLen+= i;

					packetCount++;

					packet.setData(packetSrc);
					packet.setLength(packetLen);

					sink.processPacket(packet);
					continue;
				}
				else {
					// Reached when the connection closed after the wait check; sleeping 5 ms
					// avoids a tight loop.
					Thread.sleep(5);
					continue;
				}
			} catch(SocketTimeoutException e) {
				// Timeouts from the 60-second limit just restart the read.
				if(running) continue;
			} catch(ArrayIndexOutOfBoundsException e) {
				// A bad length that overruns an array parks the thread until attach supplies a
				// connection again.
				if(running){
					paused = true;
					continue;
				}
			} catch(Exception e) {
				e.printStackTrace();
				if(running){
					paused = true;
					continue;
				}
			}
			// Exits only when running is false at the time of the exception.
			break;
		}
	}  

}
