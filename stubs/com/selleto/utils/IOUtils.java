/*
 * Stand-in for the maker's utilities (not served).
 */
package com.selleto.utils;

import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	public static long copy(InputStream in, OutputStream out) throws java.io.IOException {
		return in.transferTo(out);
	}
}
