package app.tls;

import app.net.tls.TlsHelper;

import java.io.IOException;
import java.net.Socket;

/**
 * A plain TCP socket whose messages are framed as RTMP chunks: each message is one chunk with a
 * 12-byte type 0 header (chunk stream 3, timestamp 0, 3-byte big-endian length, message type 8,
 * stream id 0), as after a chunk size large enough for any message.
 */
public class PseudoRtmpSocket extends TlsSocketClient {

	public PseudoRtmpSocket() {
		super(new Socket());
	}

	public int readRecord(byte[] buf) throws IOException {
		TlsHelper.readFully(socket.getInputStream(), buf, 0, 12);
		int length = (buf[4] & 0xFF) << 16 | (buf[5] & 0xFF) << 8 | (buf[6] & 0xFF);
		TlsHelper.readFully(socket.getInputStream(), buf, 0, length);
		return length;
	}

	/**
	 * Reads a tunnelled message (multiplex mode) and returns the packet inside it.
	 */
	public int readPacket(byte[] buf) throws IOException {
		return unwrapTunnel(buf, readRecord(buf));
	}

	public void writeRecord(byte[] buf, int off, int len) throws IOException {
		byte[] chunk = new byte[12 + len];
		chunk[0] = 3;
		chunk[4] = (byte) (len >> 16);
		chunk[5] = (byte) (len >> 8);
		chunk[6] = (byte) len;
		chunk[7] = 8;
		System.arraycopy(buf, off, chunk, 12, len);
		write(chunk, 0, chunk.length);
	}
}
