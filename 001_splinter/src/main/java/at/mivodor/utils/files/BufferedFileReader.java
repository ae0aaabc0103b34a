package at.mivodor.utils.files;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a UTF-8 file line by line and keeps each line's number and start offset. The terminators
 * "\n", "\r\n" and "\r" are counted with their exact length, so the offsets are the character
 * offsets Eclipse JDT gives.
 */
public class BufferedFileReader implements Closeable {

	private final PushbackReader reader;
	private int position = 0;
	private int lineNumber = 0;

	public BufferedFileReader(File file) throws IOException {
		reader = new PushbackReader(
				new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)));
	}

	/**
	 * @return the next line, or null at the end of the file
	 */
	public Line readLine() throws IOException {
		// Offset of this line's first character, counted in chars like the JDT offsets.
		int start = position;
		int c = reader.read();
		// An empty file gives no line, and a file ending in a terminator gives no empty last line.
		if (c == -1) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		while (c != -1 && c != '\n' && c != '\r') {
			sb.append((char) c);
			position++;
			c = reader.read();
		}
		// The first terminator char counts one.
		if (c != -1) {
			position++;
		}
		if (c == '\r') {
			// "\r\n" is one terminator of length 2; any other char after a lone "\r" is pushed
			// back to start the next line.
			int n = reader.read();
			if (n == '\n') {
				position++;
			} else if (n != -1) {
				reader.unread(n);
			}
		}
		lineNumber++;
		return new Line(sb.toString(), lineNumber, start);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
