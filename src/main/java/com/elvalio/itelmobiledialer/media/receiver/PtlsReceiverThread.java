/*
 * Runs a receiver thread that reads media packets from a TlsSocket and hands each one to
 * RtpHandler.processPacket. The thread starts paused with no connection. attach closes any old
 * socket, installs the new one with a 60-second timeout, clears paused and calls notify, which
 * releases run from its wait. While provider.ringbackPlaying is set, run plays ringback chunks
 * instead of reading. A read error other than a timeout sets paused, so the loop parks until the
 * next attach.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.RtpHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.tls.TlsSocket;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public class PtlsReceiverThread extends Thread {
	private static int instanceCount = 0;

	private SIPProvider provider;
	private MediaDataPlayer handler;
	private RtpHandler sink;

	volatile TlsSocket connection = null;

	private int packetCount = 0;

	private volatile boolean running;
	public volatile boolean paused;
	public int index = -1;


	/**
	 * The connection argument is not stored: the field stays null, so the thread always starts
	 * parked until attach supplies a socket.
	 */
	public PtlsReceiverThread(SIPProvider provider, MediaDataPlayer handler, RtpHandler sink,
			TlsSocket connection) {
		super(new StringBuilder("ReceiverThreadPTLS_").append(++instanceCount).toString());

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
	 * The interrupt wakes run if it is blocked in wait; because paused is set, a later pass
	 * through the loop waits again.
	 */
	public void pause() {
		this.paused= true;
		interrupt();
	}


	public void attach(TlsSocket connection, int index) { // ATTACH NEW CONNECTION TO THIS THREAD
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

		// notify has to be called while holding this object's monitor, the same lock run waits on.
		synchronized(this) {
			notify();
		}
	}


	public void run() {
		int packetLen = 0;

		this.running = true;

		byte[] packetSrc = new byte[1600];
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
					// When multiplexMode is above zero the packet is read with readPacket,
					// otherwise with readRecord; both fill packetSrc and return the byte count.
					if(provider.multiplexMode > 0) 
						packetLen = connection.readPacket(packetSrc);
					else
						packetLen = connection.readRecord(packetSrc);

					// A count above the 1600-byte buffer is dropped without being forwarded.
					if(packetLen > 1600) continue;

					packetCount++;

					// packet wraps the same packetSrc array on every pass, so its contents are
					// valid only until the next read overwrites them.
					packet.setData(packetSrc);
					packet.setLength(packetLen);

					sink.processPacket(packet);
					continue;
				}
				continue;
			} catch(SocketTimeoutException e) {
				// attach sets a 60-second timeout, so a quiet minute only retries the read.
				if(running) continue;
			} catch(ArrayIndexOutOfBoundsException e) {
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
			// Reached only when running is false after an exception.
			break;
		}
	}  

}
