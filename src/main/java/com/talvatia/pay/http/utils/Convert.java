/*
 * Static helpers that turn text and integers into hex strings and byte arrays. The MD5 helper only
 * delegates to HttpParams.md5.
 */
package com.talvatia.pay.http.utils;

import com.talvatia.pay.http.HttpParams;

public final class Convert {
	private Convert() {
	}

	public static String MD5EncodeToHex(String origin) {
		return HttpParams.md5(origin);
	}

	/**
	 * Splits num big-endian, most significant byte first, so 0x01020304 gives {1, 2, 3, 4}.
	 */
	public static byte[] intTo4Bytes(int num) {
		byte[] b = new byte[4];
		b[0] = (byte) ((num >> 24) & 0xFF);
		b[1] = (byte) ((num >> 16) & 0XFF);
		b[2] = (byte) ((num >> 8) & 0XFF);
		b[3] = (byte) (num & 0XFF);
		return b;
	}

	public final static String bytesToHexString(byte[] bArray) {
		return bytesToHexString(bArray, "");
	}

	public final static String bytesToHexStringSpace(byte[] bArray) {
		return bytesToHexString(bArray, " ");
	}

	/**
	 * Returns null, not an empty string, for a null or empty array. Each byte becomes two
	 * lowercase hex digits plus suffix, so {0x0A, 0xFF} with " " gives "0a ff ".
	 */
	public final static String bytesToHexString(byte[] bArray, String suffix) {
		if (bArray == null || bArray.length == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(bArray.length);
		for (int i = 0; i < bArray.length; i++) {
			// Masking with 0xFF stops a negative byte from sign-extending, so -1 gives "ff"
			// instead of "ffffffff".
			String sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp).append(suffix);
		}
		return sb.toString().toLowerCase();
	}

}
