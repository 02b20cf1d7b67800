/*
 * Turns a byte range into characters with the windows-1252 charset, giving one character per byte.
 */
package unnamed;

import java.nio.charset.Charset;

public final class Cp1252Decoder {
	public static char[] decode(final byte[] bytes, final int start, final int count) {
		return new String(bytes, start, count, Charset.forName("windows-1252")).toCharArray();
	}
}
