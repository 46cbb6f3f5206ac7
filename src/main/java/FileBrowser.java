import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser {
	public static String status = "";
	private static List list;
	static boolean hasJumpEntry;
	/**
	 * "jb" is compared with ==, so only the literal assigned in this class matches. An equal
	 * string built at run time would not.
	 */
	static String currentDir; // null for the roots, "jb" for the jump list
	static Image folderIcon;
	static String rootNames[] = null;
	static byte[] charMap = null;
	static boolean charMapLoaded = false;
	
	// initializes the class and loads the filesystem roots
	public static final void loadRoots() {
		currentDir = null;
		// The roots and the jump entry are worked out once. A guide registered afterwards adds no
		// jump entry until restart.
		if (rootNames == null) {
			folderIcon = BookReaderMidlet.loadImage("/fm-folder.png");
			BookReaderMidlet.loadImage("/fm-file.png");
			// This relies on startApp having created mainList.
			list = BookReaderMidlet.mainList; 
			status = "list roots";
			rootNames = toArray(FileSystemRegistry.listRoots());
			// add an artificial root entry if entry 0 exists and is not a file
			hasJumpEntry = BookReaderMidlet.getSetting("0.0") != null
					&& BookReaderMidlet.getSetting("0.file") == null;
			if (hasJumpEntry) {
				String dummy[] = new String[rootNames.length + 1];
				System.arraycopy(rootNames, 0, dummy, 1, rootNames.length);
				dummy[0] = UiStrings.jumpLabel;
				rootNames = dummy;
			}
		}
	}

	/*---- communication with BookReader-Displayable ----*/

	// shows the root node or a directory of the filesystem
	public static final void open(String file) {
		loadRoots();
		String fName;
		BookReaderMidlet.showPage(2);
		if (file == null) {
			fName = null;
			currentDir = null;
		} else {
			// split file into path and filename
			int i = file.lastIndexOf('/', file.length() - (file.endsWith("/") ? 2 : 1));
			if (i != -1) {
				currentDir = file.substring(0, i + 1);
				fName = file.substring(i + 1);
			} else {
				currentDir = "jb";
				fName = file;
			}
		}
		try {
			showDirectory(fName);
		} catch (Exception e) {
			Alert msg = new Alert("FM.displayFS", status + "\n" + e.toString(),
					null, AlertType.ERROR);
			msg.setTimeout(Alert.FOREVER);
			BookReaderMidlet.display.setCurrent(msg);
		}
	}

	// appends "file:///" to name
	private static String toUrl(String name) {
		return "file:///" + name;
	}

	// shows the contents of a directory
	private static void showDirectory(String preselect) throws IOException {
		if (currentDir == null) {
			list.setTitle(UiStrings.rootsTitle);
		} else if (currentDir == "jb") {
			BookReaderMidlet.instance.showJumpList(true, preselect);
			return;
		} else {
			list.setTitle(currentDir);
		}

		String names[] = listFiles(currentDir);
		int index = 0;
		boolean txtOnly = null != BookReaderMidlet.getSetting("fs_txtonly");
		if (currentDir != null) {
			// add ".." folder
			BookReaderMidlet.setItem(index, "..", folderIcon);
			index++;
		}
		// add folders and files
		for (int isFile = 0; isFile < 2; isFile++)
			for (int i = 0; i < names.length; i++)
				if (isFile == 0 == names[i].endsWith("/")) {
					Image icon = folderIcon;
					if (isFile != 0) {
						icon = BookReaderMidlet
								.getIcon(BookReaderMidlet.getSetting("file." + currentDir + names[i]));
						// Only files are filtered, so folders always show.
						if (txtOnly)
							if (!names[i].toLowerCase().endsWith(".txt")) {
								continue;
							}
					}
					BookReaderMidlet.setItem(index, names[i], icon);
					if (names[i].equals(preselect))
						list.setSelectedIndex(index, true);
					index++;
				}
		// With no preselect, the first item after ".." is selected, or item 0 where there is none.
		if (preselect == null)
			list.setSelectedIndex(
					(index > 1 && list.getString(0).equals("..")) ? 1 : 0, true);
		// Remove any existing unnecessary items
		while (index < list.size())
			list.delete(index);
	}

	// registers a file in the database if needed and returns
	// the id under which it is stored.
	private static String openFile(String fullName) throws IOException {
		String jbString;
		int i = list.getSelectedIndex();
		// In the jump list, item i is entry i-1, because item 0 is "..".
		if ("jb".equals(currentDir))
			jbString = Integer.toString(i - 1);
		else if (!fileExists(fullName))
			return null;
		else {
			jbString = BookReaderMidlet.getSetting("file." + fullName);
			if (jbString == null) {
				int j = fullName.lastIndexOf('.');
				// The label runs from after the last slash up to the last dot. A dot that lies in
				// the folder part is ignored. "card/b.log" gives "b", and "card/v1.0/notes" gives
				// "notes".
				String fileName = fullName.substring(
						fullName.lastIndexOf('/') + 1, j < fullName.lastIndexOf('/') ? fullName
								.length() : j);
				// This takes the first id without "N.0", so ids fill from 0 upwards.
				for (j = 0; BookReaderMidlet.getSetting(Integer.toString(j) + ".0") != null;)
					j++; // find next unused ID
				jbString = Integer.toString(j);
				int sz = getFileSize(fullName);
				// "file.<path>" maps the path to its id, so opening the file again reuses the
				// entry.
				BookReaderMidlet.putSetting("file." + fullName, jbString);
				BookReaderMidlet.putEntry(jbString, fullName, sz, fileName);
				BookReaderMidlet.setItem(i, list.getString(i), BookReaderMidlet.getIcon(jbString));
			}
		}
		return jbString;
	}

	// processes user selection of a directory or file located by "file:///".
	//
	// if the selected entry represents a file its path and range
	// will be stored in the database
	public static final String handleCommand(Command c) {
		String jbString = null;
		try {
			int i = list.getSelectedIndex();
			String s = list.getString(i);
			if (s.equals("..") || c == BookReaderMidlet.backCommand) {
				// "back" item selected in file|memory manager
				if (currentDir == null)
					return "";
				status = "getParent(" + currentDir + ")";
				// k is the slash before the last part. "card/books/" gives k 4, which goes to
				// "card/" with "books/" preselected. A root like "card/" gives k -1, which goes
				// back to the roots.
				int k = currentDir.lastIndexOf('/', currentDir.length()
						- (currentDir.endsWith("/") ? 2 : 1));
				String preselect;
				if (currentDir != "jb" && k > 0
						&& k != currentDir.length() - 1) {
					preselect = currentDir.substring(k + 1);
					currentDir = currentDir.substring(0, k + 1);
				} else { // if number of slashes=1 then currentDir is a
						// filesystem/card directory
					preselect = currentDir == "jb" ? UiStrings.jumpLabel
							: currentDir;
					currentDir = null;
				}
				showDirectory(preselect);
			} else if (hasJumpEntry && currentDir == null && i == 0) {
				currentDir = "jb";
				// shows the jump list
				showDirectory(null);
			} else {
				// Roots are listed under their own names, so prefixing the current folder gives
				// the full path. In the jump list, the result is no path, and openFile uses the
				// index instead.
				s = (currentDir == null ? "" : currentDir) + s; // make an
																// absolute
																// path out of
																// it
				if (s.endsWith("/")) {
					// shows a directory
					currentDir = s;
					showDirectory(null);
				} else {
					// processes user selection of a file
					jbString = openFile(s);
				}
			}
		} catch (Exception e) {
			Alert msg = new Alert("FM.canProcessItem", status + "\n"
					+ e.toString(), null, AlertType.ERROR);
			msg.setTimeout(Alert.FOREVER);
			BookReaderMidlet.display.setCurrent(msg);
			jbString = null;
		}
		return jbString;
	}

	// lists the entries of a directory, or the roots if path is null
	private static String[] listFiles(String path) throws IOException {
		status = "listFiles(" + path + ")";
		if (path == null)
			return rootNames;

		FileConnection fconn = (FileConnection) Connector.open(toUrl(path),
				Connector.READ);
		Enumeration e = fconn.list();
		// closing the connection
		fconn.close();

		return toArray(e);
	}

	public static final int readBytes(String file, byte[] target, int pos,
			int off, int len) {
		status = "r(" + file + ", " + pos + ", " + off + ", " + len + ")";
		int read;
		try {
			// The char map is loaded at the first read only. Where the resource is missing, it
			// stays null for good.
			if (!charMapLoaded) {
				charMap = null;
				charMapLoaded = true;
				try {
					InputStream in;
					if ((in = BookReaderMidlet.instance.getClass().getResourceAsStream("/charreplace")) != null) {
						charMap = new byte[256];
						in.read(charMap);
						in.close();
					}
				} catch (IOException e) {
				}
			}

			FileConnection fc = (FileConnection) Connector.open(toUrl(file),
					Connector.READ);
			InputStream is = fc.openInputStream();
			// Each read opens the file anew and skips from its start to pos.
			if (pos > 0)
				skip(is, pos);
			read = is.read(target, off, len);
			is.close();
			fc.close();
			// There is no replacement for UTF-16 text, whose bytes are not single chars. Each byte
			// indexes the map unsigned, from 0 to 255.
			if (charMap != null && !BookReaderMidlet.instance.canvas.textSource.unicode) {
				if (null != BookReaderMidlet.getSetting("fs_charreplace"))
					for (int i = off, r = off + len; i < r; i++)
						target[i] = charMap[target[i] & 0xFF];
			}
		} catch (Exception e) {
			// Any failure gives -1, the same as the end of the text.
			read = -1;
		}
		return read;
	}

	// skips n bytes of in, or up to its end: one skip may stop short of n
	static void skip(InputStream in, long n) throws IOException {
		// A skip of 0 ends the loop, so n bytes may remain at the end of the stream.
		for (long k; n > 0 && (k = in.skip(n)) > 0;)
			n -= k;
	}

	public static final boolean fileExists(String fullName) {
		try {
			int fileSize = getFileSize(fullName);
			// getFileSize gives -1 for a file that does not exist.
			return fileSize >= 0;
		} catch (Exception e) {
			return false;
		}
	}

	private static int getFileSize(String fullName) throws IOException {
		status = "getFileSize(" + fullName + ")";
		int fileSize = -1;
		FileConnection fc = (FileConnection) Connector.open(toUrl(fullName),
				Connector.READ);
		if (fc.exists()) {
			fileSize = (int) fc.fileSize();
		}
		fc.close();
		return fileSize;
	}

	// converts an Enumeration object to a String array
	private static String[] toArray(Enumeration e) {
		// A null enumeration gives null, not an empty array.
		String s[] = null;
		if (e != null) {
			Vector vec = new Vector();
			while (e.hasMoreElements())
				vec.addElement(e.nextElement());
			s = new String[vec.size()];
			vec.copyInto(s);
		}
		return s;
	}

}
