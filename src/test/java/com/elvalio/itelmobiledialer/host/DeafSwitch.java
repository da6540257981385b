// The switch's port once the switch is down: a socket there that answers nothing by itself and keeps
// each datagram the app sends, decoded, with where it came from; a test may answer in its place.
package com.elvalio.itelmobiledialer.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DeafSwitch implements AutoCloseable {
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
	public final List<InetSocketAddress> senders = Collections.synchronizedList(new ArrayList<>());
	private final DatagramSocket socket;

	DeafSwitch(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		socket.setSoTimeout(100);
		Thread listener = new Thread(() -> {
			byte[] buffer = new byte[4000];
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
					received.add(Base64.getDecoder().decode(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).trim()));
					senders.add((InetSocketAddress) packet.getSocketAddress());
				} catch (SocketTimeoutException e) {
					// go on listening
				} catch (Exception e) {
					return;
				}
			}
		}, "DeafSwitch");
		listener.setDaemon(true);
		listener.start();
	}

	/** What the app sent whose text starts so (a request's method), as text, in order. */
	public List<String> sent(String start) {
		synchronized (received) {
			return received.stream().map(data -> new String(data, StandardCharsets.UTF_8)).filter(text -> text.startsWith(start)).collect(Collectors.toList());
		}
	}

	public long count(String start) {
		return sent(start).size();
	}

	/** The Call-ID of a packet's text. */
	public static String callId(String packet) {
		int start = packet.indexOf("Call-ID: ") + 9;
		return packet.substring(start, packet.indexOf("\r\n", start));
	}

	/** A packet to the app, as the switch sends it. */
	public void send(byte[] packet, InetSocketAddress to) throws IOException {
		byte[] data = Base64.getEncoder().encode(packet);
		socket.send(new DatagramPacket(data, data.length, to));
	}

	// the switch's answer to a request of the app
	public static byte[] answer(String request, int code, String reason) {
		StringBuilder answer = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
		for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n")) {
			if (line.startsWith("Via: ") || line.startsWith("From: ") || line.startsWith("To: ") || line.startsWith("Call-ID: ") || line.startsWith("CSeq: ")) {
				answer.append(line).append("\r\n");
			}
		}
		return answer.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		socket.close();
	}
}
