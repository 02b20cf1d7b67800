/*
 * Runs the reader's loadPage behind the StateMachine calls. start records an offset, and step
 * loads the page there, returning 1 when there is none and 2 otherwise. result then reports
 * whether that page is the first or the last in the text.
 */
package unnamed;

public final class PageDecoder implements StateMachine {
	private final MobiPageReader reader;
	private int offset;
	private PageText page;

	public PageDecoder(final MobiPageReader reader) {
		this.reader = reader;
	}

	public final void start(final int offset, final boolean flag, final Object arg) {
		this.offset = offset;
	}

	public final int step() {
		page = reader.loadPage(offset);
		return page == null ? 1 : 2;
	}

	public final int result(final boolean[] first, final boolean[] last) {
		// Call this only after step has returned 2, because the page is read without a null check.
		first[0] = page.start == 0;
		last[0] = page.start + page.span >= reader.header.textLength;
		return 1;
	}
}
