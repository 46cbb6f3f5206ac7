/*
 * Command-line tool that decodes the 128 bytes 0x80 to 0xff with the charset named in the first
 * argument and saves the resulting chars as big-endian UTF-16, preceded by a byte order mark, to
 * enc-<name>.txt in the working directory.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EncodingWriter {
  public static void main(String[] args) {
    if (args.length == 0) {
      System.err.println(
        "You did not specify charset.\n" +
        "Usage: encwriter encoding-name");
      return;
    }
    String encodingName = args[0];
    try {
      File outFile = new File("enc-" + encodingName + ".txt");
      System.out.println("Write encoding : '" + encodingName + "'");
      System.out.println("To file: " + outFile.getAbsolutePath());
      EncodingWriter encWriter = new EncodingWriter();
      FileOutputStream fos = new FileOutputStream(outFile);
      boolean bNoteEncodingName = false;
      encWriter.write(fos, encodingName, bNoteEncodingName);
      fos.close();
    } catch (UnsupportedEncodingException e) {
      // Thrown by the String constructor in write for an unknown charset name, after the output
      // file has already been opened.
      System.out.println("Bad charset name: '" + encodingName + "'");
    } catch (IOException e) {
      System.out.println("I/O Error: " + e);
    } catch (Exception e) {
      System.out.println("Error: " + e);
    }
  }

  // Decodes the bytes 0x80 ... 0xff with the given charset
  // and writes the resulting chars to the stream as UTF-16 (big endian)
  public void write(FileOutputStream fos, String charset, boolean prependCharsetName)
    throws IOException {
    System.out.println("Write encoding : " + charset);
    byte[] range = new byte[128];

    for (int i = 0; i < range.length; i++) {
      // Index 0 maps to 0x80 and index 127 to 0xff; the cast wraps these to byte values -128 to
      // -1.
      range[i] = (byte) (i + 0x80);
    }
    String out = new String(range, charset);

    DataOutputStream dos = new DataOutputStream(fos);

    // byte order mark
    dos.write(0xfe);
    dos.write(0xff);

    // writeChar emits each char as two bytes, high byte first, matching the FE FF mark.
    for (int i = 0; i < out.length(); i++)
      dos.writeChar(out.charAt(i));
  }
}
