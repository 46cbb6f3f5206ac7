import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the reader view
public class BookCanvas extends Canvas {
	public TextSource textSource = new TextSource();

	// opens an entry
	public void open(String id) {
	}

	protected void paint(Graphics g) {
	}
}
