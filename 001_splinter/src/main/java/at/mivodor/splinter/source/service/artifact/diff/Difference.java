/*
 * Immutable record of one change between a before and an after artifact, tagged with a
 * DifferenceKind. Private construction forces callers through the factories, which fix which side
 * may be null. toString renders each kind for output.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;

public class Difference {
	
	private Artifact before;
	private Artifact after;
	private DifferenceKind kind;
	
	private Difference(Artifact before, Artifact after, DifferenceKind kind) {
		this.before = before;
		this.after = after;
		this.kind = kind;
	}
	
	/**
	 * An addition has no before side, so before stays null and toString reads only after.
	 */
	public static Difference createAddedDifference(Artifact added) {
		return new Difference(null, added, DifferenceKind.ADDED);
	}
	
	/**
	 * A removal has no after side; toString reads only before.
	 */
	public static Difference createRemovedDifference(Artifact removed) {
		return new Difference(removed, null, DifferenceKind.REMOVED);
	}
	
	public static Difference createMovedDifference(Artifact before, Artifact after) {
		return new Difference(before, after, DifferenceKind.MOVED);
	}
	
	/**
	 * Annotation kinds keep both sides; toString calls getAnnotation() on the side it prints, so
	 * that side must carry a non-null annotation.
	 */
	public static Difference createAnnotationAddedDifference(Artifact before, Artifact after) {
		return new Difference(before, after, DifferenceKind.ANNOTAION_ADDED);
	}
	
	public static Difference createAnnotationRemovedDifference(Artifact before, Artifact after) {
		return new Difference(before, after, DifferenceKind.ANNOTAION_REMOVED);
	}
	
	public static Difference createAnnotationChangedDifference(Artifact before, Artifact after) {
		return new Difference(before, after, DifferenceKind.ANNOTAION_CHANGED);
	}

	public Artifact getBefore() {
		return before;
	}

	public Artifact getAfter() {
		return after;
	}

	public DifferenceKind getKind() {
		return kind;
	}
	
	@Override
	public String toString() {
		switch (this.kind) {
		case ADDED:
			return "ADDED: " + after.toString();
		case MOVED:
			return "MOVED: " + before.toString() + " TO: " + after.toString();
		case REMOVED:
			return "REMOVED: " + before.toString();
		case ANNOTAION_ADDED:
			return "ANNOTAION ADDED: " + after.getAnnotation().toString() + " @: " + after;
		case ANNOTAION_REMOVED:
			return "ANNOTAION REMOVED: " + before.getAnnotation().toString() + " @: " + before;
		case ANNOTAION_CHANGED:
			return "ANNOTAION CHANGED: " + before.getAnnotation().toString() + " TO: " + after.getAnnotation().toString() + " @: " + after;
		}
		// Every current kind returns inside the switch; this return exists because the compiler
		// does not treat an enum switch as exhaustive.
		return "Difference [before=" + before + ", after=" + after + ", kind=" + kind + "]";
	}

}
