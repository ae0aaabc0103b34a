package at.mivodor.utils.console;

/**
 * Background colours for the Console. No background colour is set anywhere yet, so it has no
 * constants.
 */
public enum BackgroundColor {
}
