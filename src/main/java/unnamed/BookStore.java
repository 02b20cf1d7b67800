/*
 * Resolves book and companion file names against one directory, then opens them as record readers
 * or deletes them.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public final class BookStore {
	private final File dir;

	public BookStore(final File dir) {
		this.dir = dir;
	}

	public final RecordReader open(final String name) throws IOException {
		return new RecordReader(new File(dir, name));
	}

	public final void delete(final String name) {
		new File(dir, name).delete();
	}

	public final String companionName(final String name) {
		// Drops the last extension and adds .mbp, so book.mobi becomes book.mbp, and a name with
		// no dot just gains the suffix.
		return name.replaceFirst("\\.[^.]*$", "") + ".mbp";
	}
}
