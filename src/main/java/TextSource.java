// the text of an entry
public class TextSource {
	public boolean unicode; // UTF-16 big endian, marked by FE FF
}
