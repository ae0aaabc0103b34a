package at.mivodor.utils.console;

/**
 * Writes coloured text to standard output using ANSI escapes.
 */
public final class Console {

	private static final String ESC = "\u001B[";

	private Console() {
	}

	public static void print(String s) {
		System.out.print(s);
	}

	public static void println() {
		System.out.println();
	}

	/**
	 * Sets the colours back to the terminal's defaults.
	 */
	public static void reset() {
		System.out.print(ESC + "0m");
	}

	public static void setColor(ForegroundColor color) {
		// RED writes ESC[31m; the colour stays until reset() or the next setColor().
		System.out.print(ESC + color.getCode() + "m");
	}
}
