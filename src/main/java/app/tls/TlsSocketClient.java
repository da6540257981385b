package app.tls;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS connection (javax.net.ssl) read and written as a byte stream. The subclasses read it as
 * records; the pseudo ones put a plain TCP socket in its place.
 */
public class TlsSocketClient {
	Socket socket;

	public TlsSocketClient() throws IOException {
		this(SSLSocketFactory.getDefault().createSocket());
	}

	TlsSocketClient(Socket socket) {
		this.socket = socket;
	}

	public void connect(SocketAddress address, int timeout) throws IOException {
		socket.connect(address, timeout);
	}

	public void setTimeout(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
	}

	public void setTcpNoDelay(boolean on) throws IOException {
		socket.setTcpNoDelay(on);
	}

	public boolean isConnected() {
		return socket.isConnected();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	public void close() throws IOException {
		socket.close();
	}

	/**
	 * Like readStream, but the end of the stream throws EOFException (its callers add up the counts).
	 */
	public int read(byte[] buf, int off, int len) throws IOException {
		int n = readStream(buf, off, len);
		if (n < 0)
			throw new EOFException();
		return n;
	}

	/**
	 * Returns -1 at the end of the stream.
	 */
	public int readStream(byte[] buf, int off, int len) throws IOException {
		return socket.getInputStream().read(buf, off, len);
	}

	public void write(byte[] buf, int off, int len) throws IOException {
		socket.getOutputStream().write(buf, off, len);
		socket.getOutputStream().flush();
	}

	/**
	 * A tunnelled record is [2-byte id][2-byte padding length][packet][padding]: moves the packet
	 * to the front of buf and returns its length.
	 */
	static int unwrapTunnel(byte[] buf, int length) {
		int packetLength = length - ((buf[2] & 0xFF) << 8 | (buf[3] & 0xFF)) - 4;
		System.arraycopy(buf, 4, buf, 0, packetLength);
		return packetLength;
	}
}
