/*
 * Converts between bytes and standard base64 text with '=' padding, using the alphabet string
 * repeated in each method, where index 64 is '='. decode, encodeInPlace and encodeRange overwrite
 * part of the caller's array and return the number of bytes written. encode returns a new array
 * instead. Each encoder turns every 3 input bytes into 4 characters and pads a short final group
 * with '='.
 */
package com.elvalio.itelmobiledialer.util;

public class Base64Codec {
	/**
	 * Decodes length ASCII characters starting at offset and writes the bytes back over them,
	 * starting at offset. Example: for "TWE=" the '=' is at index 3, so paddingCount is 1 and out
	 * holds 4*3/4-1 = 2 bytes.
	 */
	public static int decode( byte[] in, int offset, int length){
		String a = new String(in, offset, length);
		// A length that is not a multiple of 4 is rejected before any work, so the loop can always
		// read four characters per step.
		if(a.length() % 4 != 0){
			throw new IllegalArgumentException("Invalid base64 input");
		}
		int paddingCount = 0;
		// Everything from the first '=' to the end counts as padding; a '=' at index 0 is not
		// counted.
		paddingCount = (a.indexOf('=') > 0)?a.length()-a.indexOf('='):0;
		byte[] out = new byte[a.length()*3/4 - paddingCount];
		
		char[] ca = a.toCharArray();
		int[] ia = new int[4];
		int j=0;
		for(int i=0; i<ca.length; i+=4){
			// indexOf maps each character to its 6-bit value, and '=' maps to 64, which the checks
			// below treat as padding.
			ia[0] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").indexOf(ca[i]);
			ia[1] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").indexOf(ca[i+1]);
			ia[2] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").indexOf(ca[i+2]);
			ia[3] = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=").indexOf(ca[i+3]);	    	    
	    	// The (byte) cast keeps only the low 8 bits and drops the bits shifted above them.
	    	out[j++] = (byte)(ia[0] << 2 | ia[1] >> 4);
	    	// A value of 64 means '=', so no byte is produced for this slot or the one after it.
	    	if(ia[2] < 64){
	    		out[j++] = (byte)(ia[1] << 4 | ia[2] >> 2);
	    		if(ia[3] < 64){
	    			out[j++] = (byte)(ia[2] << 6 | ia[3]);
	    		}
	    	}
		}
		// There are fewer decoded bytes than characters, so they fit inside the range that was
		// just read.
		System.arraycopy(out, 0, in, offset, out.length);
		return out.length;
	}
	
	/**
	 * Encodes length bytes starting at offset and writes the text back starting at offset. The
	 * array needs room there for 4*ceil(length/3) bytes, or arraycopy throws
	 * IndexOutOfBoundsException. Example: the single byte 0x4D gives 'T' (0x4D>>2 = 19), then 'Q'
	 * ((0x4D&3)<<4 = 16), then "==", four bytes in all.
	 */
	public static int encodeInPlace(byte[] in, int offset, int length){
		StringBuilder sb = new StringBuilder((length*4)/3);
		for(int i=0;i<length; i+=3){
			// The masks remove the sign extension a byte gets when it becomes an int. The top 6
			// bits of the first byte then pick the first character.
			sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt((in[offset+i]&0xFC)>>2));
			// s carries the first byte's low 2 bits into the second character.
			int s = (in[offset+i]&0x03)<<4;
			if(i+1<length){
				s = s | (in[offset+i+1]&0xF0)>>4;
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
				// s now carries the second byte's low 4 bits into the third character.
				s = (in[offset+i+1]&0x0F)<<2;
				if(i+2<length){
					sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s | (in[offset+i+2]&0xC0)>>6));
					sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(in[offset+i+2]&0x3F));
				} else {
					sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
                    sb.append('=');
				}
			} else {
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
          sb.append("==");
			}
		}
		// Every output character is ASCII, so each becomes a single byte.
		byte[] out = sb.toString().getBytes();
		System.arraycopy(out, 0, in, offset, out.length);
		return out.length;
	}

    /**
     * Encodes the same way as encodeInPlace, but reads from rangeStart and writes at offset.
     * Overlap within the array does no harm, because all input is read into the builder before
     * arraycopy runs.
     */
    public static int encodeRange(byte[] in, int rangeStart, int offset, int length){
        StringBuilder sb = new StringBuilder((length*4)/3);
        for(int i=0;i<length; i+=3){
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt((in[rangeStart+i]&0xFC)>>2));
            int s = (in[rangeStart+i]&0x03)<<4;
            if(i+1<length){
                s = s | (in[rangeStart+i+1]&0xF0)>>4;
                sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
                s = (in[rangeStart+i+1]&0x0F)<<2;
                if(i+2<length){
                    sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s | (in[rangeStart+i+2]&0xC0)>>6));
                    sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(in[rangeStart+i+2]&0x3F));
                } else {
                    sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
                    sb.append('=');
                }
            } else {
                sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
                sb.append("==");
            }
        }
        byte[] out = sb.toString().getBytes();
        System.arraycopy(out, 0, in, offset, out.length);
        return out.length;
    }
	
	/**
	 * Returns the encoded text as a new array and leaves in unchanged; an empty input gives an
	 * empty result.
	 */
	public static byte[] encode(byte[] in){
		StringBuilder sb = new StringBuilder((in.length*4)/3);
		for(int i=0;i<in.length; i+=3){
			sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt((in[i]&0xFC)>>2));
			int s = (in[i]&0x03)<<4;
			if(i+1<in.length){
				s = s | (in[i+1]&0xF0)>>4;
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
				s = (in[i+1]&0x0F)<<2;
				if(i+2<in.length){
					sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s | (in[i+2]&0xC0)>>6));
					sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(in[i+2]&0x3F));
				} else {
					sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
                    sb.append('=');
				}
			} else {
				sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".charAt(s));
          sb.append("==");
			}
		}
		return sb.toString().getBytes();
	}
}
