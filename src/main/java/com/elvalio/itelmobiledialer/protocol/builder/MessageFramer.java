package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.net.tls.TlsHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads messages of extension "504" (MediaPacketEncoder): a 2-byte big-endian length, then the
 * frame. The end of the stream throws EOFException.
 */
public class MessageFramer {

	/**
	 * Reads one message and returns the whole frame in buf and its length (media).
	 */
	public static int readMessage(InputStream in, byte[] buf) throws IOException {
		TlsHelper.readFully(in, buf, 0, 2);
		int length = (buf[0] & 0xFF) << 8 | (buf[1] & 0xFF);
		TlsHelper.readFully(in, buf, 0, length);
		return length;
	}

	/**
	 * Reads one signalling message, [HEADER bytes][2-byte length][body], and returns its body at
	 * the start of buf, as FrameReader does.
	 */
	public static int readFrame(InputStream in, byte[] buf) throws IOException {
		int headerLength = SIPProvider.getStunInfo().getHeaderLength();
		readMessage(in, buf);
		int length = (buf[headerLength] & 0xFF) << 8 | (buf[headerLength + 1] & 0xFF);
		System.arraycopy(buf, headerLength + 2, buf, 0, length);
		return length;
	}
}
