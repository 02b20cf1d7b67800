/*
 * Holds one loaded page of decoded characters, where position is the character index at which
 * reading begins.
 */
package unnamed;

public final class PageText {
	public char[] text;
	public int start, span, textLength, position;
	public Utf8Util utf8Map;

	public final void setPosition(final int byteOffset) {
		// With a UTF-8 map, a byte offset becomes a character index; without one, the offset is
		// used unchanged.
		position = utf8Map == null ? byteOffset : utf8Map.charIndex(byteOffset);
	}
}
