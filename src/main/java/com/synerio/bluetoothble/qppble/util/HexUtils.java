/*
 * Turns bytes into an uppercase hex string by splitting each byte into a high and a low nibble and
 * mapping each nibble to one digit.
 */
package com.synerio.bluetoothble.qppble.util;

import java.security.InvalidParameterException;

public class HexUtils {
    final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static char nibbleToChar(byte b)
	{
		// Values outside 0 to 15 throw; splitNibbles only produces 0 to 15, so only direct input
		// to nibblesToString can reach this.
		if (b < 0 || b > 15){		
			throw new InvalidParameterException();
		}else{		
			return HEX_DIGITS[b];
		}	
		
	}

	public static byte[] splitNibbles(byte[] src)
	{
		
		byte[] result = new byte[src.length*2];	
		int i = 0;
		for (i = 0; i < src.length; i++){		
			// The & 0xf drops the sign-extension bits: (byte)0xA0 is -96, >> 4 gives -6, and
			// masking yields 10.
			result[2*i] = (byte) ((src[i] >> 4) & 0xf);
			result[2*i+1] = (byte) (src[i] & 0xf);	
		}
		return result;
	}
	public static String nibblesToString(byte[] src)
	{
		
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		for (i = 0; i < src.length; i++){		
			buffer.append(nibbleToChar(src[i]));
		}
		return buffer.toString();
	}
	public static String bytesToHex(byte[] bytes)
	{
		// For example, {0x1F, (byte)0xA0} splits into {1, 15, 10, 0} and gives "1FA0".
		return nibblesToString(splitNibbles(bytes));
	}
}
