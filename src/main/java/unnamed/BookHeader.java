/*
 * Reads the fields a MOBI reader needs from the PDB header and the first record, and provides
 * helpers for the data that trails each record. The constructor reads fixed big-endian offsets.
 * isSupported must be called with the read options before cryptKey holds a key.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class BookHeader {
	public int checkState;
	public final int compression, textLength, textRecordCount, recordSize, encryption, extraDataFlags;
	public final int firstResourceRecord, huffRecord, huffCount, indexRecord, indexCount;
	public final String encoding;
	public byte[] cryptKey;
	private final boolean mobi;

	public BookHeader(final byte[] pdbHeader, final byte[] record0) {
		// Padding record0 to 244 zero bytes lets each fixed-offset read below succeed on a short
		// record, where the missing fields read as zero.
		final var b = ByteBuffer.wrap(Arrays.copyOf(record0, 244));
		mobi = new String(pdbHeader, 60, 8).equals("BOOKMOBI");
		compression = b.getShort(0) & 0xFFFF;
		textLength = b.getInt(4);
		textRecordCount = b.getShort(8) & 0xFFFF;
		recordSize = b.getShort(10) & 0xFFFF;
		encryption = b.getShort(12);
		// Code page 65001 selects UTF-8, and any other value falls back to windows-1252.
		encoding = b.getInt(28) == 65001 ? "UTF-8" : "windows-1252";
		firstResourceRecord = b.getInt(108);
		huffRecord = b.getInt(112);
		huffCount = b.getInt(116);
		// The flags at 242 are read only when the value at offset 20 is at least 0xE4 (228).
		// Otherwise no trailing data is assumed.
		extraDataFlags = b.getInt(20) >= 0xE4 ? b.getShort(242) & 0xFFFF : 0;
		indexRecord = 0;
		indexCount = textRecordCount;
	}

	public final boolean isSupported(final ReadOptions ro) {
		// This stores the key as a side effect. A book with nonzero encryption is accepted only
		// when a key was given.
		cryptKey = ro.cryptKey;
		return mobi && (compression == 1 || compression == 2 || compression == 17480)
				&& (encryption == 0 || cryptKey != null);
	}

	/**
	 * For each set flag bit from 1 to 15, reads a size from up to four bytes ending at the current
	 * end and adds it to the total. A byte with its high bit set restarts the value at its low 7
	 * bits. For example, with flags 2 and a record ending 0x10 0x85, the value becomes 16 and then
	 * resets to 5, so 5 is returned.
	 */
	public static int trailingEntriesSize(final byte[] record, final int flags) {
		var size = 0;
		for (var bit = 1; bit < 16; bit++) {
			if ((flags >> bit & 1) == 0)
				continue;
			var value = 0;
			for (var i = Math.max(0, record.length - size - 4); i < record.length - size; i++)
				value = ((record[i] & 0x80) != 0 ? 0 : value << 7) | record[i] & 0x7F;
			size += value;
		}
		return size;
	}

	public static int multibyteTailSize(final byte[] data, final int length, final String encoding) {
		// For UTF-8, the low two bits of the byte at length-1, plus one, give the tail size; a
		// final byte 0x02 gives 3. Other encodings have no tail.
		return encoding.equals("UTF-8") ? (data[length - 1] & 3) + 1 : 0;
	}

	public static int appendMultibyteTail(final byte[] dst, final int pos, final byte[] data,
			final String encoding) {
		// The tail size counts the final byte itself, so only the n bytes just before it are
		// copied. A final byte 0x02 copies the two bytes before it, and the method returns 2.
		final var n = Math.max(multibyteTailSize(data, data.length, encoding) - 1, 0);
		System.arraycopy(data, data.length - 1 - n, dst, pos, n);
		return n;
	}
}
