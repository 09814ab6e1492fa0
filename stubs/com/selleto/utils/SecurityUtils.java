/*
 * Stand-in for the maker's utilities (not served).
 */
package com.selleto.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class SecurityUtils {

	/**
	 * The MD5 of the text's UTF-8 bytes, in hex.
	 */
	public static String md5(String text) {
		return DigestUtils.md5Hex(text);
	}
}
