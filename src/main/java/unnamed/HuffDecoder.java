/*
 * Decompresses Huffman-coded text using a code-table record followed by dictionary records. The
 * constructor fills static tables and must run before decompress. The latest construction then
 * serves every decompress call. Decoding reads 32-bit windows of the bit stream, looks up each
 * code's length and index, and appends the matching dictionary entry. An entry that is still
 * compressed is decoded on first use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class HuffDecoder {
	private static final int[] table1 = new int[256];
	private static final long[] mincode = new long[33], maxcode = new long[33];
	private static byte[][] entries;
	private static boolean[] coded;

	public HuffDecoder(final RecordReader records, final int huffRecord, final int huffCount)
			throws IOException {
		final var huff = ByteBuffer.wrap(records.getRecord(huffRecord));
		for (var i = 0; i < 256; i++)
			table1[i] = huff.getInt(huff.getInt(8) + 4 * i);
		for (var len = 1; len <= 32; len++) {
			final var at = huff.getInt(12) + 8 * len - 8;
			// Bounds for each length from 1 to 32 are left-aligned to 32 bits so they compare
			// directly with a window. For length 3 with stored bounds 5 and 5, mincode is 5<<29
			// and maxcode is (6<<29)-1.
			mincode[len] = (huff.getInt(at) & 0xFFFFFFFFL) << 32 - len;
			maxcode[len] = ((huff.getInt(at + 4) & 0xFFFFFFFFL) + 1 << 32 - len) - 1;
		}
		var n = 0;
		for (var r = 1; r < huffCount; r++) {
			final var cdic = ByteBuffer.wrap(records.getRecord(huffRecord + r));
			if (r == 1) {
				// The first dictionary record gives the total entry count, and both arrays are
				// sized from it.
				entries = new byte[cdic.getInt(8)][];
				coded = new boolean[entries.length];
			}
			// Each record holds 2^k entries, with k at byte 12, capped by the entries still
			// unfilled.
			final var count = Math.min(1 << cdic.getInt(12), entries.length - n);
			for (var i = 0; i < count; i++, n++) {
				// Entry offsets are relative to byte 16. Each entry starts with a 16-bit length:
				// the top bit set means it is already plain, and the low 15 bits give the byte
				// count.
				final var at = 16 + (cdic.getShort(16 + 2 * i) & 0xFFFF);
				final var len = cdic.getShort(at) & 0xFFFF;
				entries[n] = Arrays.copyOfRange(cdic.array(), at + 2, at + 2 + (len & 0x7FFF));
				coded[n] = len < 0x8000;
			}
		}
	}

	public static int decompress(final byte[] src, final byte[] dst, final int length) {
		final var bytes = decode(src, length);
		// dst must have room for the whole decoded output, whose length is returned.
		System.arraycopy(bytes, 0, dst, 0, bytes.length);
		return bytes.length;
	}

	private static byte[] decode(final byte[] src, final int length) {
		final var out = new ByteArrayOutputStream();
		// Eight zero bytes of padding let getLong read a full window near the end of the input.
		final var bits = ByteBuffer.allocate(length + 8).put(src, 0, length);
		for (var pos = 0L;;) {
			// This takes the 32 bits starting at bit pos. For pos 13, the long at byte 1 is
			// shifted right by 27 and masked, which keeps its bits 5 to 36.
			final var code = bits.getLong((int) (pos >> 3)) >>> 32 - (pos & 7) & 0xFFFFFFFFL;
			final var entry = table1[(int) (code >>> 24)];
			var len = entry & 0x1F;
			long max;
			// When the 0x80 flag is set, the table entry fixes both the length and the maximum
			// code. Otherwise the length grows until the window reaches mincode for that length.
			if ((entry & 0x80) != 0)
				max = ((entry >>> 8) + 1L << 32 - len) - 1;
			else {
				while (code < mincode[len])
					len++;
				max = maxcode[len];
			}
			// Decoding stops once a code would run past the 8*length input bits, so the padding is
			// never decoded.
			if (pos + len > 8L * length)
				return out.toByteArray();
			pos += len;
			// Codes count down from the maximum of their length, so the index is max minus the
			// window, shifted down to len bits.
			final var index = (int) (max - code >>> 32 - len);
			if (coded[index]) {
				// The entry is decoded once and stored back, so later uses copy the plain bytes.
				entries[index] = decode(entries[index], entries[index].length);
				coded[index] = false;
			}
			out.writeBytes(entries[index]);
		}
	}
}
