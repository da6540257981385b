/*
 * Receives one media packet per HTTPS response. setConnection hands run an open connection and
 * calls notify. run reads the whole response body, pulls out and joins the quoted data values,
 * Base64-decodes them and passes the bytes to RtpHandler.processPacket. A finally block then
 * disconnects and nulls the connection, so each response is handled once and the loop waits for
 * the next setConnection. disconnect sets idle, which also makes run wait. Ringback playback takes
 * priority over reading.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.RtpHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;

import javax.net.ssl.HttpsURLConnection;

public class SdnsReceiverThread extends Thread {
	private static int instanceCount = 0;

	private SIPProvider provider;
	private MediaDataPlayer handler;
	private RtpHandler sink;

	private HttpsURLConnection connection = null;

	private int packetCount = 0;

	private volatile boolean running;
	public volatile boolean idle;

	public SdnsReceiverThread(SIPProvider provider, MediaDataPlayer handler, RtpHandler sink) {
		super(new StringBuilder("ReceiverThreadSDNS_").append(++instanceCount).toString());

		this.provider = provider;
		this.handler = handler;
		this.sink = sink;

		this.running = true;
		this.idle = true;
	}

	// Joins the quoted "data" values found in the response text
	private String parseData(String arg) {
		// The split pattern matches two quote characters in a row. Each piece except the last
		// keeps the text after the 11-character marker "data": "\" and drops its own final
		// character. For example, {"data": "\"AbCd\""} yields the pieces {"data": "\"AbCd\ and },
		// and the result is AbCd.
		String[] parts = arg.split("\\\"\"");
		String result = "";
		for(int i=0;i<parts.length-1;i++) {
			result += parts[i].substring(parts[i].indexOf("\"data\": \"\\\"")+11, parts[i].length()-1);
		}

		return result;
	}

	/**
	 * Clears running and interrupts a waiting run, so the loop ends and idle is set again.
	 */
	public void shutdown() {
		this.running = false;
		interrupt();
	}

	public void disconnect() {
		this.idle = true;
		if(connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The connection is set before notify so that run sees a non-null value when it wakes.
	 * packetCount is reset after the wake-up.
	 */
	public void setConnection(HttpsURLConnection arg) { // ATTACH NEW CONNECTION TO THIS THREAD
		this.connection = arg;
		this.idle = false;
		
		synchronized (this) {
			notify();
		}
		packetCount = 0;
	}

	public void run() {
		// Uses Android's urgent-audio thread priority because this loop feeds audio playback.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		this.running = true;

		byte[] packetSrc = new byte[1600];
		DatagramPacket packet = new DatagramPacket(packetSrc, 1600); // wrapper, wrapping packetSrc
		String str;
		ByteArray data = new ByteArray(1600);

		while (running) {
			
			if(provider.ringbackPlaying) {
				handler.playRingbackChunk();
				continue;
			}
			
			synchronized (this) {
				// The finally block below nulls connection after every response, so this wait runs
				// before each new request is read.
				if (idle || connection == null) {
					try {
						wait();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if(provider.ringbackPlaying) continue;
				}
			}

			try {
				BufferedReader rd = null;				
				
				try {
					// If opening the stream fails, rd stays null. The readLine below then throws,
					// the outer catch logs it, and finally still disconnects.
					InputStream ins = new BufferedInputStream(connection.getInputStream());
					rd = new BufferedReader(new InputStreamReader(ins));
				} catch(IOException e) {
					e.printStackTrace();
				}

				String line = "";
				StringBuilder strBuilder = new StringBuilder();

				try {
					while ((line = rd.readLine()) != null) {
						strBuilder.append(line);
						strBuilder.append("\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//=========PARSE JSON DATA=========
				
				str = parseData(strBuilder.toString());

				// The text's bytes go into data through copy. Base64Codec.decode rewrites data.arr
				// from offset 0, and its return value becomes data.length.
				data.copy(str.getBytes());

				data.length = Base64Codec.decode(data.arr, 0, data.length);

				packetCount++;

				packet.setData(data.arr);
				packet.setLength(data.length);

				sink.processPacket(packet);
			} catch (Exception e) {
				e.printStackTrace();				
			}
			finally {
				// Disconnects whether or not parsing succeeded, then clears the field so the next
				// pass waits for setConnection.
				try {
					if(connection != null) connection.disconnect();
				} catch(Exception e) {
					e.printStackTrace();
				}
				connection = null;				
			}
		}

		// Marks the thread idle once shutdown has ended the loop.
		idle = true;
	}

}
