package at.mivodor.utils.files;

/**
 * A line of a text file as read by BufferedFileReader.
 */
public class Line {

	private final String line;
	private final int lineNumber;
	private final int startPosition;

	/**
	 * startPosition counts terminators with their length: after "ab\r\n" the next line starts at
	 * 4.
	 */
	public Line(String line, int lineNumber, int startPosition) {
		this.line = line;
		this.lineNumber = lineNumber;
		this.startPosition = startPosition;
	}

	/**
	 * @return the text of the line without its terminator
	 */
	public String getLine() {
		return line;
	}

	/**
	 * @return the 1-based line number
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * @return the character offset of the line's first character in the file, as Eclipse JDT
	 *         counts it: every terminator counts with its full length, so "\r\n" counts two
	 */
	public int getStartPosition() {
		return startPosition;
	}
}
