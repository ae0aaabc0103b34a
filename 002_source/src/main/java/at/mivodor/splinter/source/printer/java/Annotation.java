/*
 * One marker to insert into printed code. It holds the kind of marker (opening IF, ELSIF, ELSE or
 * closing END), its character offset, the annotation it renders and, optionally, the artifact it
 * belongs to.
 */
package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;

public class Annotation {

	public enum Kind{IF, ELSIF, ELSE, END}
	
	private Kind kind;
	private Artifact artifact;
	private AnnotationArtifact annotationArtifact;
	/**
	 * Offset in the printed code text where the marker comment is inserted.
	 */
	private int pos;
	
	/**
	 * Takes the annotation from the artifact as it is at construction time.
	 */
	public Annotation(Kind kind, Artifact artifact, int pos) {
		this.kind = kind;
		this.artifact = artifact;
		this.annotationArtifact = artifact.getAnnotation();
		this.pos = pos;
	}
	
	/**
	 * Leaves artifact null, so AnnotateJDTLocationSourceService.addLineBreak returns false for
	 * markers built this way.
	 */
	public Annotation(Kind kind, AnnotationArtifact annotationArtifact, int pos) {
		this.kind = kind;
		this.annotationArtifact = annotationArtifact;
		this.pos = pos;
	}
	
	@Override
	public String toString() {
		return kind+"("+pos+") " + getAnnotationArtifact().getId() + "("+System.identityHashCode(getAnnotationArtifact())+")";
	}
	
	public Kind getKind() {
		return kind;
	}
	
	public Artifact getArtifact() {
		return artifact;
	}
	
	public AnnotationArtifact getAnnotationArtifact() {
		return annotationArtifact;
	}
	
	public int getPos() {
		return pos;
	}
	
	
	
}
