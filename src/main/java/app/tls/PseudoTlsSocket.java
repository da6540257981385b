package app.tls;

import app.net.tls.TlsHelper;

import java.io.IOException;
import java.net.Socket;

/**
 * A plain TCP socket whose messages are framed as TLS records (TlsHelper), with no handshake and
 * no encryption.
 */
public class PseudoTlsSocket extends TlsSocketClient {

	public PseudoTlsSocket() {
		super(new Socket());
	}

	public int readRecord(byte[] buf) throws IOException {
		return TlsHelper.readRecord(socket.getInputStream(), buf, 0);
	}

	/**
	 * Reads a tunnelled record (tunnel id set) and returns the packet inside it.
	 */
	public int readPacket(byte[] buf) throws IOException {
		return unwrapTunnel(buf, readRecord(buf));
	}

	public void writeRecord(byte[] buf, int off, int len) throws IOException {
		TlsHelper.writeRecord(socket.getOutputStream(), buf, off, len);
	}
}
