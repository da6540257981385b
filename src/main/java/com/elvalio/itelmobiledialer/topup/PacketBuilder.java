/*
 * Encodes a packet in a fixed 8192-byte buffer: a 2-byte big-endian type, a 2-byte total length,
 * then parameters, each a 2-byte id, a 2-byte data length and the data. writeHeader must run first
 * because it sets the length to 4. Each add method then uses that length as its write position and
 * stores the new end back in bytes 2 and 3.
 */
package com.elvalio.itelmobiledialer.topup;

public class PacketBuilder{
	private byte[] buffer;
	private int type;
	private int paramCount;

	public PacketBuilder(int type){
		buffer = new byte[8192];
		this.type = type;
		paramCount = 0;
	}

	public static int readLength( byte[] buffer ){
		return readUnsignedShort( buffer, 2 );
	}

	public static byte[] copyPacket(byte[] buffer){
		int len = readLength( buffer );
		byte[] newpkt = new byte[len];

		for( int i = 0; i < len; i++){
			newpkt[i] = buffer[i];
		}
		return newpkt;
	}

	/**
	 * Reads two bytes big-endian as 0 to 65535; bytes 0x01 and 0x0A give 266.
	 */
	public static int readUnsignedShort( byte[] buffer, int i ){

		int b1 = (0x000000ff & (int)buffer[i]) << 8;
		int b2 = (0x000000ff & (int)buffer[i+1]);

		int val = b1 | b2;
		return val;
	}

	public void addIntParam( int id, int value ){
		int i = readLength( buffer );
		//Add parameter id
		buffer[i++] = (byte) (0x000000ff & (id >> 8));
		buffer[i++] = (byte) (0x000000ff & id);

		//add data byte length
		buffer[i++] = (byte) (0x0);
		buffer[i++] = (byte) (0x02);

		buffer[i++] = (byte) (0x000000ff & (value >> 8));
		buffer[i++] = (byte) (0x000000ff & value);

		buffer[2] = (byte) (0x000000ff & (i >> 8));
		buffer[3] = (byte) (0x000000ff & i);

		// Each int parameter adds 6 bytes and keeps only the low 16 bits of value, so right after
		// writeHeader the length goes from 4 to 10.
		paramCount++;
	}

	public void addStringParam( int id, String value ){
		int i = readLength( buffer );
		//Add parameter id
		buffer[i++] = (byte) (0x000000ff & (id >> 8));
		buffer[i++] = (byte) (0x000000ff & id);

		int valueLength = value.length();

		//add data byte length
		buffer[i++] = (byte) (0x000000ff & (valueLength >> 8));
		buffer[i++] = (byte) (0x000000ff & valueLength);

		for ( int j = 0; j < value.length(); j++ ) {
			// Each char is stored as its low byte and the length field counts chars, so a
			// three-character string adds 4 + 3 = 7 bytes.
			buffer[i++] = (byte)(0x000000ff & (int)value.charAt( j ));
		}

		buffer[2] = (byte) (0x000000ff & (i >> 8));
		buffer[3] = (byte) (0x000000ff & i);

		paramCount++;
	}

	public byte[] getBuffer(){
		return buffer;
	}

	public void writeHeader(){
		byte[] data = buffer;
		data[0] = (byte) (0x000000ff & (type >> 8));
		data[1] = (byte) (0x000000ff & type);
		data[2] = 0;
		data[3] = 4;
	}
}
