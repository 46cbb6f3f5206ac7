/*
 * Runs the reader. startApp builds the file list, the options list and the reader view once,
 * registers the guide in the JAR as entry 0, and hands control to FileBrowser. Commands from all
 * three screens arrive at commandAction, which switches screens, saves the options, or passes
 * other commands to FileBrowser and opens the id it returns. Everything that outlives a run lives
 * in one string table, loaded lazily from record 1 of the RecordStore "settings" and written back
 * whole on every change. An entry is a group of keys "N.from", "N.pos", "N.to", "N.total",
 * "N.file", "N.label" and "N.0", and the jump list walks them from 0 up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet implements CommandListener {
	/**
	 * Set by startApp, and the static methods reach the canvas through it.
	 */
	static BookReaderMidlet instance;
	static Display display;
	static List mainList;
	static Command backCommand = new Command("Back", Command.BACK, 1);
	static Command optionsCommand = new Command("Options", Command.SCREEN, 2);
	static Command okCommand = new Command("OK", Command.OK, 1);
	static Command filesCommand = new Command("Files", Command.SCREEN, 1);
	static Command exitCommand = new Command("Exit", Command.EXIT, 2);
	/**
	 * Indexes match the items of optionsList: index 0 is the txt-only choice and index 1 the
	 * character replacement; an option counts as on when its key holds any value.
	 */
	static final String optionKeys[] = { "fs_txtonly", "fs_charreplace" };
	static Hashtable settings; // loaded from the RecordStore "settings" on first use
	static Hashtable images = new Hashtable();
	BookCanvas canvas;
	List optionsList;

	protected void startApp() {
		// startApp runs again when the MIDlet resumes, and this guard keeps the screens and the
		// guide entry from being built a second time.
		if (instance != null)
			return;
		instance = this;
		display = Display.getDisplay(this);
		mainList = new List(UiStrings.rootsTitle, List.IMPLICIT);
		mainList.addCommand(backCommand);
		mainList.addCommand(optionsCommand);
		mainList.setCommandListener(this);
		optionsList = new List("Options", List.MULTIPLE, new String[] {
				UiStrings.txtOnlyLabel, UiStrings.charReplaceLabel }, null);
		optionsList.addCommand(okCommand);
		optionsList.setCommandListener(this);
		canvas = new BookCanvas();
		canvas.addCommand(filesCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		// the guide in the JAR becomes entry 0, shown in the jump list
		InputStream in;
		// The guide is registered only when no "0.0" key exists, so its stored position survives
		// restarts. Its size is counted one byte at a time, and if reading fails partway, the
		// count so far becomes its range.
		if (getSetting("0.0") == null
				&& (in = getClass().getResourceAsStream("/book.txt")) != null) {
			int size = 0;
			try {
				while (in.read() != -1)
					size++;
				in.close();
			} catch (Exception e) {
			}
			putEntry("0", null, size, UiStrings.bookLabel);
		}
		FileBrowser.open(null);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			notifyDestroyed();
		} else if (c == filesCommand) {
			// For the guide, "0.file" was stored as null, so the key is absent and FileBrowser
			// gets null, the same as at start.
			FileBrowser.open(getSetting(canvas.textSource.id + ".file"));
		} else if (c == optionsCommand) {
			for (int i = 0; i < optionKeys.length; i++)
				optionsList.setSelectedIndex(i, getSetting(optionKeys[i]) != null);
			display.setCurrent(optionsList);
		} else if (c == okCommand) {
			for (int i = 0; i < optionKeys.length; i++)
				putSetting(optionKeys[i], optionsList.isSelected(i) ? "1" : null);
			display.setCurrent(mainList);
		} else {
			// A null id means nothing to open. An empty id shows the reader on the text already
			// open, and any other id is opened at its stored position first.
			String id = FileBrowser.handleCommand(c);
			if (id != null) {
				if (id.length() > 0)
					canvas.open(id);
				showPage(0);
			}
		}
	}

	/*---- settings ----*/

	// returns the value stored under key, or null
	public static String getSetting(String key) {
		// Loaded once; a missing or unreadable store leaves the table empty, and errors are
		// swallowed.
		if (settings == null) {
			settings = new Hashtable();
			try {
				RecordStore rs = RecordStore.openRecordStore("settings", true);
				if (rs.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(
							new ByteArrayInputStream(rs.getRecord(1)));
					// Record layout: an int count, then that many key/value pairs, each written
					// with writeUTF.
					for (int n = in.readInt(); n > 0; n--)
						settings.put(in.readUTF(), in.readUTF());
				}
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return (String) settings.get(key);
	}

	// stores value under key, or removes the key where value is null
	public static void putSetting(String key, String value) {
		// Forces the lazy load first, so the write below does not replace the stored settings with
		// only this key.
		getSetting(key);
		if (value == null)
			settings.remove(key);
		else
			settings.put(key, value);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(settings.size());
			// The whole table is rewritten as one record on each call, so putEntry's seven calls
			// make seven writes.
			for (Enumeration e = settings.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				out.writeUTF(k);
				out.writeUTF((String) settings.get(k));
			}
			byte[] record = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(record, 0, record.length);
			else
				rs.setRecord(1, record, 0, record.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void putIntSetting(String key, int value) {
		putSetting(key, Integer.toString(value));
	}

	public static int getIntSetting(String key) {
		// For a missing key, parseInt gets null and throws NumberFormatException.
		return Integer.parseInt(getSetting(key));
	}

	// stores a book entry: its file (null for the guide in the JAR), range and label
	public static void putEntry(String id, String file, int size, String label) {
		putIntSetting(id + ".from", 0);
		putIntSetting(id + ".pos", 0);
		putSetting(id + ".file", file);
		putIntSetting(id + ".to", size);
		putIntSetting(id + ".total", size);
		putSetting(id + ".label", label);
		// The ".0" key marks the entry as existing: showJumpList stops at the first N without it,
		// so ids must run from 0 without gaps.
		putSetting(id + ".0", "0:-");
	}

	/*---- mainList and images ----*/

	// loads an image resource once; null where it is missing
	public static Image loadImage(String name) {
		Image image = (Image) images.get(name);
		// A failed load is not cached, so a missing image is tried again on each call and null is
		// returned.
		if (image == null)
			try {
				image = Image.createImage(name);
				images.put(name, image);
			} catch (Exception e) {
			}
		return image;
	}

	// the icon of an entry's file
	public static Image getIcon(String id) {
		// Returns the same cached image for every id.
		return loadImage("/fm-file.png");
	}

	// sets the item of mainList at index, or appends it
	public static void setItem(int index, String text, Image icon) {
		if (index < mainList.size())
			mainList.set(index, text, icon);
		else
			mainList.append(text, icon);
	}

	// shows mainList (2) or the reader view (0)
	public static void showPage(int n) {
		// Any n other than 2 shows the canvas.
		display.setCurrent(n == 2 ? mainList : instance.canvas);
	}

	// lists the labels of the entries 0, 1, ... on mainList
	public void showJumpList(boolean withParent, String preselect) {
		mainList.setTitle(UiStrings.jumpLabel);
		int index = 0, selected = 0;
		if (withParent)
			setItem(index++, "..", FileBrowser.folderIcon);
		for (int n = 0; getSetting(n + ".0") != null; n++)
			setItem(index++, getSetting(n + ".label"), getIcon(Integer.toString(n)));
		while (index < mainList.size())
			mainList.delete(index);
		// When several items equal preselect, the last one wins; when none does, the first item is
		// selected.
		for (int i = 0; i < index; i++)
			if (mainList.getString(i).equals(preselect))
				selected = i;
		mainList.setSelectedIndex(selected, true);
	}
}
