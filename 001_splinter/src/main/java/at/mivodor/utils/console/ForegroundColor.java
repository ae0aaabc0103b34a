package at.mivodor.utils.console;

/**
 * Text colours for the Console, with their ANSI codes.
 */
public enum ForegroundColor {
	/**
	 * Codes 30 to 37 are the normal SGR text colours, 90 to 97 the bright ones.
	 */
	BLACK(30), RED(31), GREEN(32), BLUE(34), MAGENTA(35), DARK_CYAN(36), DARK_GRAY(90), CYAN(96);

	private final int code;

	private ForegroundColor(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
