package app.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records in the TLS record format over a plain stream: [content type][version, 2 bytes]
 * [2-byte big-endian length][payload].
 */
public class TlsHelper {

	/**
	 * Reads one record and puts its payload at buf[off]. Returns the payload length; the end of
	 * the stream throws EOFException.
	 */
	public static int readRecord(InputStream in, byte[] buf, int off) throws IOException {
		byte[] header = new byte[5];
		readFully(in, header, 0, 5);
		int length = (header[3] & 0xFF) << 8 | (header[4] & 0xFF);
		readFully(in, buf, off, length);
		return length;
	}

	/**
	 * Writes the bytes as one application data record (type 23, version 3.3).
	 */
	public static void writeRecord(OutputStream out, byte[] buf, int off, int len) throws IOException {
		byte[] record = new byte[5 + len];
		record[0] = 23;
		record[1] = 3;
		record[2] = 3;
		record[3] = (byte) (len >> 8);
		record[4] = (byte) len;
		System.arraycopy(buf, off, record, 5, len);
		out.write(record);
		out.flush();
	}

	public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		for (int n = 0; n < len; ) {
			int read = in.read(buf, off + n, len - n);
			if (read < 0)
				throw new EOFException("end of stream after " + n + " of " + len + " bytes");
			n += read;
		}
	}
}
