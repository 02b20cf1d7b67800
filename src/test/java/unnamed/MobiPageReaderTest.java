/*
 * Tests MobiPageReader against sample books copied into a fresh temporary folder before each test,
 * so deleted or added files don't leak between tests. The tests cover full-text reads across
 * compression, encoding and encryption mixes, positioning inside a UTF-8 record, and refusal of
 * unsupported or unreadable files. They also cover raw record access and pagination.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BookOpenException.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class MobiPageReaderTest {
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void copyBooks() throws Exception {
		for (final var book : new File("src/test/resources").listFiles())
			Files.copy(book.toPath(), new File(dir.getRoot(), book.getName()).toPath());
	}

	private MobiPageReader open(final String name, final byte[] key) throws Exception {
		final var ro = new ReadOptions();
		ro.cryptKey = key;
		return new MobiPageReader(new BookInfo(name), new BookStore(dir.getRoot()), ro);
	}

	@Test
	public void readsWholeText() throws Exception {
		// The encrypted samples are expected to open with the key made of bytes 0 to 15.
		final var key = new byte[16];
		for (var i = 0; i < 16; i++)
			key[i] = (byte) i;
		for (final var name : "palmdoc-cp1252 none-utf8 huff-utf8 palmdoc-utf8-key huff-utf8-key".split(" ")) {
			final var reader = open(name + ".mobi", key);
			assertTrue(reader.isReady());
			final var text = new StringBuilder();
			// Pages are chained at start plus span, and each adds its text from position to
			// textLength, so together they must rebuild the whole book.
			for (var page = reader.loadPage(0); page != null; page = reader.loadPage(page.start + page.span))
				text.append(page.text, page.position, page.textLength - page.position);
			// Samples whose names contain cp are windows-1252 and expect 200 lines. The others
			// expect 290 lines that include multibyte and four-byte characters.
			final var cp = name.contains("cp");
			final var expected = new StringBuilder();
			for (var i = 0; i < (cp ? 200 : 290); i++)
				expected.append("Line " + i + (cp ? ": café € the quick brown fox jumps over the lazy dog.\n"
						: ": café € 𝄞𝄞𝄞 über 日本 brown fox.\n"));
			assertEquals(name, expected.toString(), text.toString());
		}
	}

	@Test
	public void positionsOffsetsInUtf8Record() throws Exception {
		final var reader = open("none-utf8.mobi", null);
		// Both byte offsets should set position at the first char of an über, which tests
		// byte-to-char conversion across multibyte text.
		for (final var offset : new int[] { 12292, 12349 }) {
			final var page = reader.loadPage(offset);
			assertEquals("über", new String(page.text, page.position, 4));
		}
		// An offset equal to textLength, one past the last byte, yields no page.
		assertNull(reader.loadPage(reader.header.textLength));
	}

	@Test
	public void refusesUnsupportedAndUnreadableBooks() throws Exception {
		// The folder counts check which files each failed open leaves behind.
		dir.newFile("huff-utf8-key.mbp");
		assertEquals(UNSUPPORTED, assertThrows(BookOpenException.class, () -> open("huff-utf8-key.mobi", null)).reason);
		assertEquals(4, dir.getRoot().list().length);
		// A short text file is not a book and must fail as a read error, not as unsupported.
		Files.writeString(dir.newFile("text.prc").toPath(), "no book");
		assertEquals(READ_ERROR, assertThrows(BookOpenException.class, () -> open("text.prc", null)).reason);
		assertEquals(5, dir.getRoot().list().length);
	}

	@Test
	public void readsResourcesAndPaginates() throws Exception {
		final var reader = open("palmdoc-cp1252.mobi", null);
		// Record 2 is expected to hold the byte values 0 to 255 repeated up to 768 bytes, and
		// record 4 is expected to be null for this sample.
		assertEquals(43, reader.readRecord(1).length);
		final var bytes = reader.readRecord(2);
		for (var i = 0; i < 768; i++)
			assertEquals((byte) i, bytes[i]);
		assertNull(reader.readRecord(4));
		assertEquals(3796, MobiPageReader.computeBlockSize(240, 320, 12));
		reader.updateBlockSize(240, 320, 12);
		assertEquals(6, reader.pageForOffset(5000));
		assertEquals(1866, reader.startOf(3));
		reader.close();
		// After close, reading a record must fail with an unchecked exception.
		assertThrows(RuntimeException.class, () -> reader.readRecord(1));
	}
}
