package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.net.tls.TlsHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the TCP frame [HEADER bytes][2-byte big-endian length][body], with the signalling HEADER
 * length, and leaves the body at the start of the buffer.
 */
public class FrameReader {
	private byte[] prefix = new byte[2];

	/**
	 * Returns the body length; the end of the stream throws EOFException.
	 */
	public int readFrame(InputStream in, byte[] buf) throws IOException {
		int headerLength = SIPProvider.getStunInfo().getHeaderLength();
		if (prefix.length < headerLength + 2)
			prefix = new byte[headerLength + 2];
		TlsHelper.readFully(in, prefix, 0, headerLength + 2);
		int length = (prefix[headerLength] & 0xFF) << 8 | (prefix[headerLength + 1] & 0xFF);
		TlsHelper.readFully(in, buf, 0, length);
		return length;
	}
}
