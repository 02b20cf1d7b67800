/*
 * Signals that a book could not be opened, with reason set to UNSUPPORTED or READ_ERROR.
 */
package unnamed;

public final class BookOpenException extends Exception {
	public static final int UNSUPPORTED = 1, READ_ERROR = 2;
	public final int reason;

	public BookOpenException(final int reason) {
		this.reason = reason;
	}
}
