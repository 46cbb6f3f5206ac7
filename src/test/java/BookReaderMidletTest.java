/*
 * Runs the MIDlet headless in MicroEmulator against a temporary home. Its card holds a 200-word
 * a.txt, a short b.log and an empty books folder. The tests drive the MIDlet by calling
 * commandAction and keyPressed directly, then read mainList, the canvas lines and the settings.
 * The MIDlet, its settings and the card are shared by every test, so what one test stores, such as
 * the character-replacement option or a registered entry, stays for the others. Helpers pick list
 * items by their text and wait for display switches, which happen on the emulator's own thread.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// runs the MIDlet in MicroEmulator with one memory card, "card/"
public class BookReaderMidletTest {
	static File card;
	static String text = "";
	static BookReaderMidlet midlet;
	static List list;

	@BeforeClass
	public static void start() throws Exception {
		// A temp file name is made and then deleted so the path can serve as a fresh home
		// directory; setting user.home below points the emulator's file system at the card folder
		// inside it.
		File home = File.createTempFile("home", "");
		home.delete();
		card = new File(home, ".microemulator/filesystem/card");
		new File(card, "books").mkdirs();
		// Words are single-byte and separated by spaces, so byte offsets in the file equal indexes
		// into text.
		for (int i = 0; i < 200; i++)
			text += "word" + i + " ";
		write("a.txt", text.getBytes());
		write("b.log", "log".getBytes());
		System.setProperty("user.home", home.getPath());
		// The file-system implementation named here gives the MIDlet the card folder as a root.
		Headless.main(new String[] { "--usesystemclassloader", "--impl",
				"org.microemu.cldc.file.FileSystem", "BookReaderMidlet" });
		midlet = BookReaderMidlet.instance;
		list = BookReaderMidlet.mainList;
	}

	static void write(String name, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(card, name));
		out.write(bytes);
		out.close();
	}

	static String items() {
		String s = "";
		// Each item is followed by a space, so contains(" a.txt ") matches a whole item only.
		for (int i = 0; i < list.size(); i++)
			s += list.getString(i) + " ";
		return s;
	}

	static void select(String item) {
		// If no item matches, the old selection stays and SELECT_COMMAND acts on it.
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(item))
				list.setSelectedIndex(i, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	static String selected() {
		return list.getString(list.getSelectedIndex());
	}

	// waits for the display's switch, which MicroEmulator makes on its event thread
	static void assertShown(Displayable d) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, for about two seconds in all.
		for (int i = 0; i < 100 && BookReaderMidlet.display.getCurrent() != d; i++)
			Thread.sleep(20);
		assertSame(d, BookReaderMidlet.display.getCurrent());
	}

	static String firstLine() {
		return (String) midlet.canvas.lines.elementAt(0);
	}

	@Test
	public void browsesFoldersAndGoesBack() throws Exception {
		FileBrowser.open(null);
		assertEquals(UiStrings.rootsTitle, list.getTitle());
		// The jump-list entry is listed before the card's folder.
		assertEquals("Books/ card/ ", items());
		select("card/");
		assertEquals("card/", list.getTitle());
		assertTrue(items().startsWith(".. books/ "));
		assertTrue(items().contains(" a.txt ") && items().contains(" b.log "));
		select("books/");
		assertEquals("card/books/", list.getTitle());
		assertEquals(".. ", items());
		select("..");
		assertEquals("card/", list.getTitle());
		// Going up selects the folder just left.
		assertEquals("books/", selected());
		midlet.commandAction(BookReaderMidlet.backCommand, list);
		assertEquals("Books/ card/ ", items());
		assertEquals("card/", selected());
		midlet.commandAction(BookReaderMidlet.backCommand, list);
		assertShown(midlet.canvas);
	}

	@Test
	public void registersAnOpenedFileOnce() throws Exception {
		FileBrowser.open("card/b.log");
		select("b.log");
		// The file's id is looked up by its path, and its entry is expected to hold the label "b",
		// the name without its extension.
		String id = BookReaderMidlet.getSetting("file.card/b.log");
		String[][] entry = { { "file", "card/b.log" }, { "from", "0" }, { "pos", "0" },
				{ "to", "3" }, { "total", "3" }, { "label", "b" }, { "0", "0:-" } };
		for (int i = 0; i < entry.length; i++)
			assertEquals(entry[i][1], BookReaderMidlet.getSetting(id + "." + entry[i][0]));
		// Selecting the same file again returns the same id rather than a new entry.
		assertEquals(id, FileBrowser.handleCommand(List.SELECT_COMMAND));
		File dir = new File(card, "v1.0"); // a dot in the folder, none in the file
		dir.mkdir();
		write("v1.0/notes", "n".getBytes());
		FileBrowser.open("card/v1.0/notes");
		id = FileBrowser.handleCommand(List.SELECT_COMMAND);
		new File(dir, "notes").delete();
		dir.delete();
		// The dot in the folder name is not taken as the file's extension.
		assertEquals("notes", BookReaderMidlet.getSetting(id + ".label"));
	}

	@Test
	public void aFileGoneSinceListedGivesNull() throws Exception {
		write("gone.txt", "gone".getBytes());
		FileBrowser.open("card/gone.txt");
		new File(card, "gone.txt").delete();
		// null, since the file vanished between listing and opening.
		assertNull(FileBrowser.handleCommand(List.SELECT_COMMAND));
	}

	@Test
	public void pagesThroughATextUpToItsEnd() throws Exception {
		FileBrowser.open("card/a.txt");
		select("a.txt");
		BookCanvas canvas = midlet.canvas;
		String id = canvas.textSource.id;
		assertShown(canvas);
		assertTrue(firstLine().startsWith("word0 word1 "));
		// a.txt has no FE FF mark, so the page starts at index 0 of text, and a space right after
		// the first line shows the wrap fell between words.
		assertEquals(' ', text.charAt(firstLine().length())); // wrapped at a space
		int end = canvas.pageEnd;
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		// DOWN stores the old page end as the position, and the new page starts at that offset.
		assertEquals(end, BookReaderMidlet.getIntSetting(id + ".pos"));
		assertTrue(text.startsWith(firstLine(), end));
		midlet.commandAction(BookReaderMidlet.filesCommand, canvas);
		assertEquals("card/", list.getTitle());
		assertEquals("a.txt", selected());
		select("a.txt");
		assertEquals(end, canvas.textSource.pos);
		// UP goes back by pageEnd minus pos bytes: with pos 400 and pageEnd 700 it lands at 100,
		// and the result is clamped at from, which is 0 here.
		int back = 2 * end - canvas.pageEnd; // back by the bytes on screen
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		assertEquals(Math.max(0, back), BookReaderMidlet.getIntSetting(id + ".pos"));
		// Cutting the entry's end to byte 30 limits what read returns, so the page ends at 30, and
		// DOWN, with pageEnd not below to, leaves pos unchanged.
		BookReaderMidlet.putIntSetting(id + ".to", 30);
		canvas.open(id);
		int last = canvas.textSource.pos;
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(30, canvas.pageEnd);
		assertEquals(last, canvas.textSource.pos);
	}

	@Test
	public void decodesUnicodeAndReplacesCharactersOfOthers() throws Exception {
		// With replacement on, the two bytes outside ASCII are expected to show as straight double
		// quotes.
		write("q.txt", new byte[] { (byte) 0x93, 'h', 'i', (byte) 0x94 });
		// Encoding U+FEFF as UTF-16BE yields the FE FF mark that TextSource checks, and the mark
		// is skipped rather than shown.
		write("u.txt", "\uFEFF\u041F\u0440\u0438 \u2193".getBytes("UTF-16BE"));
		BookReaderMidlet.putSetting("fs_charreplace", "1");
		FileBrowser.open("card/q.txt");
		select("q.txt");
		assertEquals("\"hi\"", firstLine());
		FileBrowser.open("card/u.txt");
		select("u.txt");
		assertTrue(midlet.canvas.textSource.unicode);
		assertEquals("\u041F\u0440\u0438 \u2193", firstLine());
	}

	static void setTxtOnly(boolean txtOnly) {
		midlet.commandAction(BookReaderMidlet.optionsCommand, list);
		// Before the toggle, option 0 must show the opposite of the wanted state.
		assertEquals(!txtOnly, midlet.optionsList.isSelected(0));
		midlet.optionsList.setSelectedIndex(0, txtOnly);
		midlet.commandAction(BookReaderMidlet.okCommand, midlet.optionsList);
		FileBrowser.open("card/a.txt");
		assertTrue(items().startsWith(".. books/ ") && items().contains(" a.txt "));
	}

	@Test
	public void optionsListOnlyTxtFiles() {
		setTxtOnly(true);
		assertFalse(items().contains(" b.log "));
		setTxtOnly(false);
		assertTrue(items().contains(" b.log "));
	}

	@Test
	public void jumpListLeadsToTheGuideAndOpenedFiles() {
		FileBrowser.open("card/a.txt");
		select("a.txt");
		FileBrowser.open(null);
		select(UiStrings.jumpLabel);
		assertEquals(UiStrings.jumpLabel, list.getTitle());
		// The jump list starts with "..", then the guide as entry 0, then a.txt's entry under its
		// label "a".
		assertTrue(items().startsWith(".. " + UiStrings.bookLabel + " "));
		assertTrue(items().contains(" a "));
		select("..");
		// ".." leads back to the roots with the jump-list item selected.
		assertEquals(UiStrings.jumpLabel, selected());
		select(UiStrings.jumpLabel);
		select(UiStrings.bookLabel);
		assertEquals("0", midlet.canvas.textSource.id);
		assertEquals("BookReader guide", firstLine());
	}
}
