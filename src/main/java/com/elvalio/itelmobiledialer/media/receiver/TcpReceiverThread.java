/*
 * Runs a receiver thread that reads framed media from a plain Socket, rebuilds an RTP packet in
 * packetSrc and hands it to RtpHandler.processPacket. The framing follows
 * SIPProvider.getStunInfo().mediaEncodeExtension: 504 uses MessageFramer, 505 uses FrameReader,
 * 507 uses a TLS-style record, and any other value, including 508, uses header bytes plus a 2-byte
 * length, with 508 adding Base64. attach installs a socket with a 60-second read timeout and
 * notifies the waiting loop. shutdown clears running and closes the socket. When multiplexMode is
 * positive, a 4-byte prefix and trailing padding are stripped from the payload.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.RtpHandler;
import com.elvalio.itelmobiledialer.protocol.builder.FrameReader;
import com.elvalio.itelmobiledialer.protocol.builder.MessageFramer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;

import app.net.tls.TlsHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpReceiverThread extends Thread {
	private static int instanceCount = 0;

	private SIPProvider provider;
	private MediaDataPlayer handler;
	private RtpHandler sink;

	public Socket socket = null;

	private int packetCount = 0;

	private volatile boolean running;
	public volatile boolean paused;
	public int index = -1;

	FrameReader reader;

	/**
	 * The socket argument is not kept. Names count from 0 here because instanceCount is
	 * post-incremented.
	 */
	public TcpReceiverThread(SIPProvider provider, MediaDataPlayer handler, RtpHandler sink, Socket socket) {
		super(new StringBuilder("ReceiverThreadTCP_").append(instanceCount++).toString());

		this.provider = provider;
		this.handler = handler;
		this.sink = sink;

		this.socket = null;

		this.running = true;
		this.paused = true;
		reader = new FrameReader();
	}


	/**
	 * Closing the socket makes a blocked read throw; with running false, the catch blocks fall to
	 * the final break.
	 */
	public void shutdown() {
		this.running = false;
		interrupt();
		if(socket != null) {
			try {
				socket.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Any previous socket is closed first, so a read blocked on it fails and run takes the
	 * exception path before the new socket arrives.
	 */
	public void attach(Socket socket, int index) { // ATTACH NEW CONNECTION TO THIS THREAD
		if(this.socket != null) {
			try {
				this.socket.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
			this.socket = null;
		}
		try{
			Thread.sleep(5);
		}
		catch(Exception e){}
		this.socket = socket;
		if(this.socket != null) {
			try {
				// The 60-second timeout turns an idle socket into a SocketTimeoutException, which
				// the loop treats as a retry.
				this.socket.setSoTimeout(60 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.index = index;
		paused = false;

		// Wakes run from its wait on this object's monitor.
		synchronized(this) {
			notify();
		}

		packetCount = 0;
	}


	public void run() {
		int packetLen = 0;

		this.running = true;
		int ret= 0;

		byte[] packetSrc = new byte[1600];
		byte[] buffer = new byte[1600];
		DatagramPacket packet= new DatagramPacket(packetSrc, 1600); // wrapper, wrapping packetSrc

		while(running)
		{
			if(provider.ringbackPlaying) {
				handler.playRingbackChunk();
				continue;
			}

			// Parks while paused or while no open socket is attached, until attach notifies or an
			// interrupt arrives.
			synchronized(this) {
				if(paused || socket == null || socket.isClosed())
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
				if(socket != null && !socket.isClosed()) {
					// bytes of the RTP header in packetSrc before the payload (504 counts them in packetLen)
					int i= 0;

					// 504 frame: the RTP header, 4 more bytes, a 2-byte padding length, the
					// payload, then padding. With a 12-byte header, ret 120 and padding 10,
					// packetLen is 120-10-6 = 104, and the copy moves 92 payload bytes to follow
					// the header.
					if(SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() == false && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("504")) {
						ret = MessageFramer.readMessage(socket.getInputStream(), buffer);
						// Shorter messages cannot hold the 6 extra bytes, so they are dropped.
						if(ret < 6) {
							continue;
						}

						int paddingOffset= SIPProvider.getStunInfo().getRtpHeaderLength()+4;
						int paddingLength= (buffer[paddingOffset]&0xFF)<<8|(buffer[paddingOffset+1]&0xFF);
						packetLen= ret- paddingLength- 6;

						System.arraycopy(buffer, 0, packetSrc, 0, SIPProvider.getStunInfo().getRtpHeaderLength());
						System.arraycopy(buffer, SIPProvider.getStunInfo().getRtpHeaderLength()+6, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen-SIPProvider.getStunInfo().getRtpHeaderLength());
					}
					else if(SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() == false && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("505")) {
						// 505: the frame carries only the payload, which is placed after the
						// header-length offset in packetSrc.
						ret= reader.readFrame(socket.getInputStream(), buffer);
						i= SIPProvider.getStunInfo().getRtpHeaderLength();

						if(provider.multiplexMode > 0) {
							byte rtpId= buffer[0];
							byte rtpDtmf= buffer[1];

							// In multiplex mode, bytes 2-3 hold the padding length. With ret 100
							// and padding 6, packetLen is 100-6-4 = 90, copied from offset 4.
							packetLen= ret- ((buffer[2]&0xFF)<<8|(buffer[3]&0xFF))- 4;
							System.arraycopy(buffer, 4, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen);
						}
						else {
							packetLen= ret;
							System.arraycopy(buffer, 0, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen);							
						}
					}
					else if(SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() == false && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("507")) {
						// 507: the record holds header-length bytes, a 2-byte length, then the
						// payload; a non-positive return skips the pass.
						ret= TlsHelper.readRecord(socket.getInputStream(), buffer, 0);

						if(ret > 0) {
							int bufPos= SIPProvider.getStunInfo().getRtpHeaderLength();
							i= bufPos;
							int packetLen0= ((buffer[bufPos++]&0xFF)<<8|(buffer[bufPos++]&0xFF)); // packet len

							if(provider.multiplexMode > 0) {
								byte rtpId= buffer[bufPos++];
								byte rtpDtmf= buffer[bufPos++];

								int packetLen1= ((buffer[bufPos++]&0xFF)<<8|(buffer[bufPos++]&0xFF));
								// For example, an outer length of 80 and a padding length of 4
								// give 80-4-4 = 72 payload bytes after the id, dtmf and padding
								// fields.
								packetLen= packetLen0- packetLen1- 4;

								System.arraycopy(buffer, bufPos, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen);
							}
							else {
								packetLen= packetLen0;
								System.arraycopy(buffer, bufPos, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen);							
							}
						}
						else {
							continue;
						}
					}
					else {
						// Default framing: the RTP header goes straight into packetSrc, followed
						// by a 2-byte big-endian payload length.
						i= SIPProvider.getStunInfo().getRtpHeaderLength();
						TlsHelper.readFully(socket.getInputStream(), packetSrc, 0, i);

						byte[] lenBuf= new byte[2];
						TlsHelper.readFully(socket.getInputStream(), lenBuf, 0, 2);

						packetLen= ((lenBuf[0]&0xFF)<<8)|(lenBuf[1]&0xFF);

						// A payload larger than the 1600-byte buffer is read and discarded so that
						// the stream stays aligned on the next frame.
						if(packetLen > buffer.length) {
							for(int skipped=0; skipped< packetLen;)
							{
								int n= socket.getInputStream().read(buffer, 0, Math.min(buffer.length, packetLen-skipped));
								if(n < 0) break;
								skipped+= n;
							}
							continue;
						}

						TlsHelper.readFully(socket.getInputStream(), buffer, 0, packetLen);

						if(SIPProvider.getStunInfo().mediaEncodeExtension.isEmpty() == false && SIPProvider.getStunInfo().mediaEncodeExtension.toString().equals("508")) {
							// 508 payloads are Base64 text; decoding is done in place and returns
							// the decoded length.
							packetLen= Base64Codec.decode(buffer, 0, packetLen);
						}

						if(provider.multiplexMode > 0) {
							byte rtpId= buffer[0];
							byte rtpDtmf= buffer[1];

							// Removes the 4-byte prefix and the padding whose length sits in bytes
							// 2-3, as in the 505 case.
							packetLen= packetLen- ((buffer[2]&0xFF)<<8|(buffer[3]&0xFF))- 4;
							System.arraycopy(buffer, 4, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen);
						}
						else
							System.arraycopy(buffer, 0, packetSrc, SIPProvider.getStunInfo().getRtpHeaderLength(), packetLen);
					}

					// The check covers the payload alone; the header offset i is added below.
					if(packetLen > 1600) continue;

					packetCount++;

					packet.setData(packetSrc);
					// The length sent to the sink covers the header bytes (i) plus the payload.
					packet.setLength(i+packetLen);

					sink.processPacket(packet);
					continue;
				}
				else {
					// Reached if the socket closed after the wait check. The short sleep keeps the
					// loop from spinning.
					Thread.sleep(5);
					continue;
				}
			} catch(SocketTimeoutException e) {
				// Read timeouts only mean no media arrived within 60 seconds.
				if(running) continue;
			} catch(ArrayIndexOutOfBoundsException e) {
				// A malformed length that overruns a buffer parks the thread until the next
				// attach.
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
			break;
		}
	}    

}
