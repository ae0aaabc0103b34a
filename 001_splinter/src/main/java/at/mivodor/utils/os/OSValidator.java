/*
 * Tells whether the os.name system property begins with Windows.
 */
package at.mivodor.utils.os;

public final class OSValidator {

	private OSValidator() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}
}
