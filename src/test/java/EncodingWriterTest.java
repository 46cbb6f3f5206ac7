/*
 * Runs EncodingWriter.main with System.out and System.err captured into one buffer, restores both
 * in a finally block even if main throws, and checks the file it writes and the messages it
 * prints.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class EncodingWriterTest {
	// runs EncodingWriter and returns what it prints
	static String run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		System.setErr(new PrintStream(printed));
		try {
			EncodingWriter.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	@Test
	public void writesTheUpperHalfAsUtf16BigEndian() throws Exception {
		run("windows-1251");
		File file = new File("enc-windows-1251.txt");
		byte[] b = Files.readAllBytes(file.toPath());
		file.delete();
		// A two-byte FE FF mark, then one UTF-16 unit for each of the 128 bytes 0x80 to 0xFF: 2 +
		// 256 = 258.
		assertEquals(2 + 2 * 128, b.length);
		assertEquals(0xFEFF, (b[0] & 0xFF) << 8 | b[1] & 0xFF);
		// Byte 0xC0 is 64 places into the upper half, at offset 2 + 2 * 64 = 130.
		int c0 = 2 + 2 * (0xC0 - 0x80);
		assertEquals(0x0410, (b[c0] & 0xFF) << 8 | b[c0 + 1] & 0xFF);
	}

	@Test
	public void reportsABadCharsetAndAMissingOne() {
		assertTrue(run("no-such-charset").contains("Bad charset name: 'no-such-charset'"));
		new File("enc-no-such-charset.txt").delete();
		assertTrue(run().contains("You did not specify charset."));
	}
}
