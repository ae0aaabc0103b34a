/*
 * Kinds of change a Difference can record between two artifacts.
 */
package at.mivodor.splinter.source.service.artifact.diff;

public enum DifferenceKind {
	ADDED,
	REMOVED,
	MOVED,
	ANNOTAION_ADDED,
	ANNOTAION_REMOVED,
	ANNOTAION_CHANGED;
}
