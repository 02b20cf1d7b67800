/*
 * Maps text offsets to record numbers, using the text length and record size read at bytes 4 and
 * 10 of the given record. Text records are numbered from 1 and each covers recordSize bytes, with
 * the last one cut short at textLength.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class IndexTable {
	private final int textLength, recordSize;

	public IndexTable(final RecordReader records, final int indexRecord, final int indexCount) {
		final var record0 = ByteBuffer.wrap(records.getRecord(indexRecord));
		textLength = record0.getInt(4);
		recordSize = record0.getShort(10) & 0xFFFF;
	}

	public final int recordForOffset(final int offset) {
		// Offsets outside 0 to textLength-1 give 0. With a record size of 4096, offset 5000 falls
		// in record 2.
		return offset < 0 || offset >= textLength ? 0 : offset / recordSize + 1;
	}

	public final int recordStart(final int record) {
		return (record - 1) * recordSize;
	}

	public final int recordLength(final int record) {
		// With textLength 10000 and recordSize 4096, record 3 spans min(12288, 10000) - 8192 =
		// 1808 bytes.
		return Math.min(record * recordSize, textLength) - recordStart(record);
	}
}
