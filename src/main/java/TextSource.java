import java.io.InputStream;

// the text of an entry: its file, or the guide in the JAR where it has none
public class TextSource {
	public boolean unicode; // UTF-16 big endian, marked by FE FF
	String id, file;
	int from, pos, to;

	// takes the entry's file and range from the settings
	public void open(String id) {
		this.id = id;
		file = BookReaderMidlet.getSetting(id + ".file");
		from = BookReaderMidlet.getIntSetting(id + ".from");
		pos = BookReaderMidlet.getIntSetting(id + ".pos");
		to = BookReaderMidlet.getIntSetting(id + ".to");
		byte mark[] = new byte[2];
		// readBytes checks the canvas's TextSource, which is this one. Setting unicode first keeps
		// the mark bytes out of the char map.
		unicode = true; // no character replacement on the mark
		unicode = read(0, mark, 2) == 2 && mark[0] == (byte) 0xFE
				&& mark[1] == (byte) 0xFF;
		// from moves past the mark, so the mark is never shown.
		if (unicode && from < 2)
			from = 2;
		pos = Math.max(pos, from);
	}

	// reads up to len bytes at pos into buffer, never past "N.to"
	public int read(int pos, byte[] buffer, int len) {
		// Nothing is read past "N.to". When pos reaches to, len drops to 0 or below, and -1 marks
		// the end.
		len = Math.min(len, to - pos);
		if (len <= 0)
			return -1;
		if (file != null)
			return FileBrowser.readBytes(file, buffer, pos, 0, len);
		try {
			InputStream in = getClass().getResourceAsStream("/book.txt");
			// The guide is reopened and skipped to pos for each read.
			FileBrowser.skip(in, pos);
			int read = in.read(buffer, 0, len);
			in.close();
			return read;
		} catch (Exception e) {
			return -1;
		}
	}
}
