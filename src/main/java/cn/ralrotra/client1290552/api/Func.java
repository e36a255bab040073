package cn.ralrotra.client1290552.api;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Func {
	/**
	 * The hex MD5 of a text's UTF-8 bytes, 32 lower-case digits; names the cache files.
	 */
	public static String EncodeMD5Hex(String s) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			return "";
		}
	}
}
