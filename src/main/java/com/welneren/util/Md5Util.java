/*
 * Returns the lowercase 32-character hex MD5 of the string's bytes, encoded in the platform
 * default charset, or null if MD5 is unavailable.
 */
package com.welneren.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
	public static String md5(String string) {
	    final char hexDigits[] = { 
	    		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
	    		'a', 'b', 'c', 'd', 'e', 'f' 
	    };
	    final byte[] bytes = string.getBytes();
	    try {
	        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
	        messageDigest.update(bytes);
	        final byte[] digest = messageDigest.digest();
	        final char[] chars = new char[digest.length << 1];
	        int k = 0;
	        for (int i = 0; i < digest.length; i++) {
	            byte b = digest[i];
	            // The byte is widened with sign extension before shifting, so the 0xf mask is what
	            // keeps only the high nibble; 0xAB yields 'a' then 'b'.
	            chars[k ++] = hexDigits[b >>> 4 & 0xf];
	            chars[k ++] = hexDigits[b & 0xf];
	        }        
	        return new String(chars);
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
}
