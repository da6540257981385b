package app.tls;

import java.io.IOException;

/**
 * A TLS connection read a record at a time: each read returns the data of one TLS record, which
 * is one message as the peer wrote it.
 */
public class TlsSocket extends TlsSocketClient {

	public TlsSocket() throws IOException {
		super();
	}

	public int readRecord(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * Reads a tunnelled record (multiplex mode) and returns the packet inside it.
	 */
	public int readPacket(byte[] buf) throws IOException {
		return unwrapTunnel(buf, readRecord(buf));
	}

	public void writeRecord(byte[] buf, int off, int len) throws IOException {
		write(buf, off, len);
	}
}
