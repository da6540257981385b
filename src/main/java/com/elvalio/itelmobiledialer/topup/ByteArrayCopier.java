/*
 * Copies length bytes from index start into a new array; start 2, length 3 takes indices 2 to 4.
 */
package com.elvalio.itelmobiledialer.topup;

public class ByteArrayCopier {

    public static byte[] copyRange(byte[] array, int start, int length) {
        byte[] a = new byte[length];
        for(int i=0;i<length;i++){
        	a[i]=array[start++];
        } 
        return a;
    }
}
