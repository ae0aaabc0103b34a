// Stand-in for SPLAR's splar.core.fm.FeatureModelException (SPLAR is served by no registry).
package splar.core.fm;

/**
 * Thrown when a feature model file cannot be read or makes no sense.
 */
public class FeatureModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public FeatureModelException(String message) {
		super(message);
	}

	public FeatureModelException(String message, Throwable cause) {
		super(message, cause);
	}
}
