package ru.pelraro.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 text of byte arrays, over java.util.Base64.
 */
public class Base64Coder {

	/**
	 * Line length of encodeLines, as in MIME.
	 */
	private static final int LINE_LENGTH = 76;
	private static final byte[] LINE_SEPARATOR = {'\r', '\n'};

	private Base64Coder() {
	}

	/**
	 * Base64 text broken into lines of 76 characters, each ended by CR LF.
	 */
	public static String encodeLines(byte[] in) {
		String lines = Base64.getMimeEncoder(LINE_LENGTH, LINE_SEPARATOR).encodeToString(in);
		return lines.isEmpty() ? lines : lines + "\r\n";
	}

	/**
	 * Base64 text, on one line, of len bytes of in starting at off.
	 */
	public static String encodeToString(byte[] in, int off, int len) {
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(in, off, off + len));
	}
}
