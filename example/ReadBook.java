/*
 * Opens the book file named by the first argument, prints whether the reader is ready, then prints
 * the whole text page by page.
 */
import java.io.File;
import unnamed.*;

public class ReadBook {
	public static void main(final String[] args) throws Exception {
		final var file = new File(args[0]).getAbsoluteFile();
		final var reader = new MobiPageReader(new BookInfo(file.getName()),
				new BookStore(file.getParentFile()), new ReadOptions());
		System.out.println(reader.isReady());
		// Each page starts where the last one ended, at start plus span, and a null page ends the
		// loop.
		for (var page = reader.loadPage(0); page != null; page = reader.loadPage(page.start + page.span))
			System.out.print(new String(page.text, page.position, page.textLength - page.position));
		reader.close();
	}
}
