/*
 * Turns the text records of a record-based book file into pages of characters and maps text
 * offsets to display page numbers. The constructor opens the record store, builds the header from
 * record 0, and rejects unsupported books. loadPage maps an offset to a record, either by fixed
 * record size or through an index table, strips trailing entries, decrypts, decompresses and
 * decodes the record by the header's encoding. The last page, the Huffman decoder and the index
 * table are kept between calls.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class MobiPageReader {
	public final BookHeader header;
	public final String fileName;
	public final RecordReader records;

	private HuffDecoder huffDecoder;
	private IndexTable indexTable;
	private int currentRecord;
	private final int maxRecord;
	private int blockSize = -1;
	private PageText cachedPage = null;

	/**
	 * Reads the first length bytes of src. Bytes 1–8 copy that many literals. 0x00 and 0x09–0x7F
	 * are single literals. 0xC0–0xFF emit a space plus the byte XOR 0x80, so 0xC1 gives " A".
	 * 0x80–0xBF start a two-byte back-reference. Decoding stops early rather than read past length
	 * or write past dst, and the method returns the bytes written.
	 */
	private static int decompressPalmDoc(byte src[], byte dst[], int length) {
		int srcPos = 0, dstPos = 0;
		int c, n, k;
		while (srcPos < length) {
			if ((c = src[srcPos++] & 0xFF) > 0 && c < 9) {
				if (srcPos + c > length || dstPos + c > dst.length)
					break;
				while (c-- != 0)
					dst[dstPos++] = src[srcPos++];
				continue;
			}
			if (c < 128) {
				if (dstPos >= dst.length)
					break;
				dst[dstPos++] = (byte) c;
				continue;
			}
			if (c >= 192) {
				if (dstPos + 2 > dst.length)
					break;
				dst[dstPos++] = ' ';
				dst[dstPos++] = (byte) (c ^ 128);
				continue;
			}
			if (srcPos >= length)
				break;
			// back-reference: 11-bit distance, 3-bit length (+3)
			k = ((c = (c << 8) + (src[srcPos++] & 0xFF)) & 0x3FFF) >> 3;
			n = (c & 7) + 3;
			// A distance reaching before the output start, or a copy overflowing dst, ends
			// decoding with what is already written.
			if (k > dstPos || dstPos + n > dst.length)
				break;
			// Example: bytes 0x80 0x1A give c=0x801A, distance (0x1A)>>3=3 and length 2+3=5, so
			// five bytes are copied from three back and the overlap repeats the pattern.
			while (n-- != 0) {
				dst[dstPos] = dst[dstPos - k];
				dstPos++;
			}
		}
		return dstPos;
	}

	/**
	 * Any failure closes the record store. Errors other than BookOpenException become READ_ERROR.
	 * An unsupported book has its file and companion file deleted before the exception.
	 */
	public MobiPageReader(final BookInfo info, final BookStore store, final ReadOptions ro)
			throws BookOpenException {
		try {
			fileName = info.fileName;
			records = store.open(fileName);
			header = new BookHeader(records.readHeader(), records.getRecord(0));
			if (!header.isSupported(ro)) {
				store.delete(store.companionName(fileName));
				store.delete(fileName);
				throw new BookOpenException(BookOpenException.UNSUPPORTED);
			}
			// Text records are numbered from 1 because record 0 holds the header.
			currentRecord = 1;
			maxRecord = header.textRecordCount;
		}catch(BookOpenException boe) {
			close();
			throw boe;
		}catch (Exception ex) {
			close();
			throw new BookOpenException(BookOpenException.READ_ERROR);
		}
	}

	// checkState: 0 = not checked, 1 = checked and failed, 2 = ready
	public final boolean isReady() {
		// State is set to 1 before decoding, so the check runs once per header. Only step 2 with
		// result 1 marks it ready.
		if (header.checkState == 0) {
			header.checkState = 1;
			final StateMachine dec = new PageDecoder(this);
			dec.start(0, false, null);
			for (boolean done = false; !done;) {
				switch (dec.step()) {
				case 0:
					done = true;
					break;
				case 1:
					done = true;
					break;
				case 2:
					if (dec.result(new boolean[1], new boolean[1]) == 1)
						header.checkState = 2;
					done = true;
					break;
				}
			}
		}
		return header.checkState == 2;
	}

	public final PageText loadPage(final int offset) {
		// A hit only needs the offset inside the cached page's start..start+span and below the
		// text length; just the position is moved.
		if (cachedPage != null && cachedPage.start <= offset && offset < header.textLength
				&& cachedPage.start + cachedPage.span > offset) {
			cachedPage.setPosition(offset - cachedPage.start);
			return cachedPage;
		}
		final var page = new PageText();
		currentRecord = recordForPage(offset);
		if (!(currentRecord > 0 && currentRecord <= maxRecord && offset < header.textLength)) {
			return null;
		}
		final var record = records.getRecord(currentRecord);
		byte[] decoded = null;
		var decodedCount = 0;
		var decodedLen = header.recordSize;
		// Trailing entries described by extraDataFlags are cut off before decryption or
		// decompression.
		int trailingSize = BookHeader.trailingEntriesSize(record, header.extraDataFlags);
		final var data = new byte[record.length - trailingSize];
		if (header.encryption != 0) {
			final var decryptor = new Decryptor();
			// For compression 0x48, the multibyte tail at the record end is copied unencrypted
			// after the rest is decrypted.
			if ((header.compression & 0xFF) == 72) {
				final var length = BookHeader.multibyteTailSize(record, record.length, header.encoding);
				final var encryptedLength = (record.length - trailingSize) - length;
				decryptor.decrypt(header.cryptKey, record, 0, data, 0,
								    encryptedLength, true);
				System.arraycopy(record, encryptedLength, data, encryptedLength, length);
			}else {
				decryptor.decrypt(header.cryptKey, record, 0, data, 0,
						record.length - trailingSize, true);
			}
		} else {
			System.arraycopy(record, 0, data, 0,
					record.length - trailingSize);
		}
		// end is the multibyte tail size. It is kept out of the decompressor input and appended
		// afterwards.
		var end = BookHeader.multibyteTailSize(data, data.length, header.encoding);
		switch (header.compression & 0xFF) {
		case 0x01: {
			decoded = data;
			decodedCount = data.length;
			if (header.encoding.equals("UTF-8")) {
				end = 0;
				decodedCount--;
			}
			break;
		}
		case 0x02:
			// Sixteen spare bytes beyond recordSize; the decompressor stops at the buffer end.
			decoded = new byte[header.recordSize + 16];
			decodedCount = decompressPalmDoc(data, decoded, data.length - end);
			end = BookHeader.appendMultibyteTail(decoded, decodedCount, data,
					header.encoding);
			break;
		case 0x48:
			// The decoder is built once. If construction throws, decoded stays null and the page
			// gets the error text.
			if (huffDecoder == null) {
				try {
					huffDecoder = new HuffDecoder(records, header.huffRecord,
							header.huffCount);
				} catch (IOException ex) {
					huffDecoder = null;
				}
				if (huffDecoder == null)
					break;
			}
			if (indexTable == null)
				createIndexReader();
			// Record lengths vary here, so the index table supplies them. Otherwise span stays
			// header.recordSize.
			decodedLen = indexTable.recordLength(currentRecord);
			decoded = new byte[decodedLen + end];
			decodedCount = HuffDecoder.decompress(data, decoded, data.length - end);
			end = BookHeader.appendMultibyteTail(decoded, decodedCount, data,
					header.encoding);
			break;
		default:
			end = 0;
			break;
		}
		decodedCount += end;
		var start = 0;
		if (decoded == null) {
			page.text = "An error occur, sorry".toCharArray();
		} else {
			if (header.encoding.equals("UTF-8"))
				start = Utf8Util.contentStart(decoded);
			if (header.encoding.equals("windows-1252")) {
				page.text = Cp1252Decoder.decode(decoded, start, decodedCount);
			} else {
				try {
					page.text = new String(decoded, start, decodedCount - start,
							header.encoding).toCharArray();
				} catch (UnsupportedEncodingException ex) {
					page.text = "An error occur, sorry".toCharArray();
				}
			}
		}

		// page.start is the absolute offset of the record's first character; the position is
		// relative to it.
		page.start = pageOffset(currentRecord);
		if(header.encoding.equals("UTF-8")){
			page.utf8Map = new Utf8Util(decoded,decodedCount,offset - page.start);
		}
		page.setPosition(offset - page.start);
		page.textLength = page.text.length;
		page.span = decodedLen;
		if (page.text != null) {
			cachedPage = page;
			return page;
		}
		return null;
	}

	private void createIndexReader() {
		indexTable = new IndexTable(records, header.indexRecord, header.indexCount);
	}

	private int recordForPage(int offset) {
		// Example with recordSize 4096: offset 5000 maps to record 5000/4096+1=2, and
		// pageOffset(2) gives 4096.
		if ((header.compression & 0xFF) == 72) {
			if (indexTable == null)
				createIndexReader();
			return indexTable.recordForOffset(offset);
		}
		return offset / header.recordSize + 1;
	}

	private int pageOffset(int record) {
		if ((header.compression & 0xFF) == 72) {
			if (indexTable == null)
				createIndexReader();
			return indexTable.recordStart(record);
		}
		return (record - 1) * header.recordSize;
	}

	public final byte[] readRecord(int page) {
		// Page 1 maps to firstResourceRecord. Results outside 1..recordCount-1 give null.
		page = (header.firstResourceRecord + page) - 1;
		if (page < records.recordCount() && page > 0)
			return records.getRecord(page);
		else
			return null;
	}

	public final void updateBlockSize(final int width, final int height,
			final int fontSize) {
		// Example: 480×800 at font 20 gives 480*800*14/400=13440, then >>3 gives 1680.
		blockSize = (width * height * 14 / (fontSize * fontSize)) >> 3;
	}

	public static int computeBlockSize(final int width, final int height,
			final int fontSize) {
		// Static and leaves the field alone. For 480×800 at font 20: (384000/400)<<2=3840, plus
		// (800/20)<<6=2560, giving 6400.
		int blockSize = ((width * height / (fontSize * fontSize)) << 2);
		blockSize += ((height / fontSize) << 6);
		return blockSize;
	}

	public final int pageForOffset(final int offset) {
		// Until updateBlockSize sets a positive size, every offset maps to page 1.
		if (blockSize <= 0)
			return 1;
		if (offset < 0)
			return 1;
		return (offset / blockSize) + 1;
	}

	public final int startOf(int page) {
		if (page < 1)
			return 0;
		// Inverse of pageForOffset: with blockSize 1680, page 3 starts at 3360.
		return (page - 1) * blockSize;
	}

	public final void close() {
		// The null check lets the constructor's catch blocks call this before records is assigned.
		if (records != null) {
			records.close();
		}
	}
}
