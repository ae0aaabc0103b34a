/*
 * Records an annotation together with the artifact it belongs to, plus a presence condition that
 * can be set after construction. Equality and hashing depend only on the annotation's clause and
 * on the artifact. So two records holding different annotation objects with equal clauses count as
 * the same, for example in a hash set.
 */
package at.mivodor.splinter.source.parser.java;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;

/**
 * 
 * artifact that can not be annotated in the code-structure right now
 *
 */

public class JDTNotAnnotated {
	private AnnotationArtifact annotation;
	private Artifact artifact;
	/**
	 * Starts as null and is assigned only through the protected setter; changing it never affects
	 * equals or hashCode.
	 */
	private Clause presentsCondition;

	public JDTNotAnnotated(AnnotationArtifact annotation, Artifact artifact) {
		super();
		this.annotation = annotation;
		this.artifact = artifact;
	}

	public AnnotationArtifact getAnnotation() {
		return annotation;
	}

	public Artifact getArtifact() {
		return artifact;
	}

	protected Clause getPresentsCondition() {
		return presentsCondition;
	}

	protected void setPresentsCondition(Clause presentsCondition) {
		this.presentsCondition = presentsCondition;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes what equals compares: the annotation's clause and the artifact.
		result = prime * result + ((annotation == null || annotation.getClause() == null) ? 0 : annotation.getClause().hashCode());
		result = prime * result + ((artifact == null) ? 0 : artifact.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JDTNotAnnotated other = (JDTNotAnnotated) obj;
		// Annotations are compared only by clause, and presentsCondition is ignored.
		if (annotation == null || other.annotation == null) {
			if (annotation != other.annotation) {
				return false;
			}
		} else if (annotation.getClause() == null) {
			if (other.annotation.getClause() != null)
				return false;
		} else if (!annotation.getClause().equals(other.annotation.getClause())) {
			return false;
		}

		if (artifact == null) {
			if (other.artifact != null)
				return false;
		} else if (!artifact.equals(other.artifact))
			return false;
		return true;
	}
}
