/*
 * Carries a book's file name, without its directory.
 */
package unnamed;

public final class BookInfo {
	public final String fileName;

	public BookInfo(final String fileName) {
		this.fileName = fileName;
	}
}
