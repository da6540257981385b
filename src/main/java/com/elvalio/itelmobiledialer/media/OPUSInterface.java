package com.elvalio.itelmobiledialer.media;

/**
 * Each instance owns one native codec state, selected by the integer handle passed to every native
 * call.
 */
public class OPUSInterface {
	
	private static int nextId;
	private int handle;
	
	static {	
		System.loadLibrary("opus_codec");		
	}
	
	
	
	public OPUSInterface(int sampleRate, int channels){
		// The handle is the next value of a counter shared by all instances, so each instance gets
		// a distinct id.
		handle = nextId++;
		open(handle, sampleRate, channels);
	}
	
	/**
	 * Opens a native OPUS instance under the given id
	 */
	private native void open(int id, int sampleRate, int channels);
	
	/**
	 * Encodes raw PCM samples into the output buffer; calls are serialized across all instances
	 * 
	 * @param input the input pcm array
	 * @param inputSize number of input samples to use
	 * @param output the output encoded byte array
	 */
	public int encodeFrame(short input[], int inputSize, byte output[]){
			// The lock is the class, not the instance, so encodes on different instances also run
			// one at a time.
			synchronized(OPUSInterface.class){
				return encode(handle, input, inputSize, output);
			}
	}
	
	/**
	 * Decodes an OPUS frame to a PCM frame
	 * 
	 * @param input_data an byte array containing the encoded opus frame
	 * @param inputOffset an offset where the frame begins
	 * @param inputSize the number of bytes to decode
	 * @param output the output pcm array
	 * @param frameSize the decoded frame size
	 */
	private native int decode(int handle, byte input_data[], int inputOffset, int inputSize, short output[], int frameSize);
	/**
	 * Encode a buffer of PCM data into an OPUS frame
	 */
	private native int encode(int handle, short input[], int inputSize, byte output[]);

	/**
	 * Closes the instance
	 */
	private native void close(int handle);
	private native int encodeForBitrate(int handle,short input[], int inputSize, byte output[],int bitrate);

}
