/*
 * Holds options for opening a book, where cryptKey is the key for encrypted books, or null.
 */
package unnamed;

public final class ReadOptions {
	public byte[] cryptKey;
}
