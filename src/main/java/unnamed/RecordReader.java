/*
 * Reads the records of a PDB file by random access. readHeader loads the 78-byte header and takes
 * the record count from bytes 76 and 77. getRecord then reads from a record's listed offset up to
 * the next one. readHeader must run first: until then the count is zero, and every lookup falls
 * back to the file length, giving empty records.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

public final class RecordReader {
	private final RandomAccessFile file;
	private int count;

	public RecordReader(final File path) throws IOException {
		file = new RandomAccessFile(path, "r");
	}

	public final byte[] readHeader() throws IOException {
		final var header = new byte[78];
		file.readFully(header);
		count = (header[76] & 0xFF) << 8 | header[77] & 0xFF;
		return header;
	}

	public final int recordCount() {
		return count;
	}

	public final byte[] getRecord(final int index) {
		try {
			final var start = offset(index);
			// The last record runs to the end of the file, because offset returns the file length
			// past the final entry.
			final var record = new byte[(int) (offset(index + 1) - start)];
			file.seek(start);
			file.readFully(record);
			return record;
		} catch (IOException ex) {
			// I/O failures, including reads after close, surface as this unchecked exception.
			throw new UncheckedIOException(ex);
		}
	}

	private long offset(final int index) throws IOException {
		if (index >= count)
			return file.length();
		// Entry i sits at 78 + 8i, and its first four bytes are the unsigned record offset.
		file.seek(78 + 8 * index);
		return file.readInt() & 0xFFFFFFFFL;
	}

	public final void close() {
		try {
			file.close();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
