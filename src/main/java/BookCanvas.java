import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the reader view: a page of the open entry's text
public class BookCanvas extends Canvas {
	public TextSource textSource = new TextSource();
	Vector lines = new Vector(); // the lines on screen
	int pageEnd; // the first byte that is not shown

	// opens an entry and shows the page where it was left
	public void open(String id) {
		textSource.open(id);
		show(textSource.pos);
	}

	// stores pos as the entry's position and wraps the text from there
	void show(int pos) {
		TextSource ts = textSource;
		BookReaderMidlet.putIntSetting(ts.id + ".pos", ts.pos = pos);
		byte b[] = new byte[4096];
		int step = ts.unicode ? 2 : 1;
		// The buffer caps a page at 4096 bytes, which is 2048 chars in UTF-16. An odd trailing
		// byte is dropped by the division. A -1 from read at the end becomes an empty page.
		char c[] = new char[Math.max(ts.read(pos, b, b.length), 0) / step];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) (ts.unicode ? (b[2 * i] & 0xFF) << 8
					| (b[2 * i + 1] & 0xFF) : b[i] & 0xFF);
		Font font = Font.getDefaultFont();
		lines.removeAllElements();
		int p = 0;
		// y is the bottom of the next line, so a line is added only if it fits entirely on the
		// screen.
		for (int y = font.getHeight(); y <= getHeight() && p < c.length; y += font.getHeight()) {
			int end = p, space = -1;
			while (end < c.length && c[end] != '\n') {
				if (c[end] == ' ')
					space = end;
				// The width includes c[end], so the line stops before the first char that would
				// overflow.
				if (font.charsWidth(c, p, end + 1 - p) > getWidth())
					break;
				end++;
			}
			int next = end;
			if (end < c.length && c[end] == '\n')
				next++;
			else if (end < c.length && space >= 0)
				next = (end = space) + 1;
			lines.addElement(new String(c, p, end - p));
			p = next;
		}
		// p counts chars and step turns them into bytes. For example, 300 UTF-16 chars past pos
		// 1000 give pageEnd 1600.
		pageEnd = pos + p * step;
		repaint();
	}

	protected void paint(Graphics g) {
		Font font = Font.getDefaultFont();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), 0, i * font.getHeight(),
					Graphics.TOP | Graphics.LEFT);
	}

	// DOWN or FIRE: the next page; UP: back by the bytes of this page
	protected void keyPressed(int key) {
		int action = getGameAction(key), pos = textSource.pos;
		if ((action == DOWN || action == FIRE) && pageEnd < textSource.to)
			show(pageEnd);
		else if (action == UP && pos > textSource.from)
			show(Math.max(textSource.from, 2 * pos - pageEnd));
	}
}
