/*
 * Converts byte offsets in decoded UTF-8 text into Java char indexes.
 */
package unnamed;

public final class Utf8Util {
	private final byte[] bytes;
	private final int count;

	public Utf8Util(final byte[] decoded, final int count, final int byteOffset) {
		bytes = decoded;
		this.count = count;
	}

	public static int contentStart(final byte[] bytes) {
		var i = 0;
		// Leading continuation bytes (10xxxxxx) are skipped, so counting begins at the first lead
		// byte.
		while (i < bytes.length && (bytes[i] & 0xC0) == 0x80)
			i++;
		return i;
	}

	public final int charIndex(final int byteOffset) {
		var chars = 0;
		for (var i = contentStart(bytes); i < byteOffset && i < count; i++)
			if ((bytes[i] & 0xC0) != 0x80)
				chars += (bytes[i] & 0xF8) == 0xF0 ? 2 : 1;
		return chars;
	}
}
