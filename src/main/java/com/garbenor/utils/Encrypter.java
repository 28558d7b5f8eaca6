package com.garbenor.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypter {

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex digits, e.g. "e10adc3949ba59abbe56e057f20f883e"
	 * for "123456".
	 */
	public static String encryptByMD5(String s){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for(byte b : digest){
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
