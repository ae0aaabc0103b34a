package at.mivodor.splinter.source.artifacts;

/**
 * A directed reference from the artifact that uses (source) to the artifact that
 * is used (target). The constructor registers the reference at both ends.
 */
public class ArtifactCrossReference {

	private Artifact source;
	private Artifact target;

	public ArtifactCrossReference(Artifact source, Artifact target) {
		this.source = source;
		this.target = target;

		// Every constructed reference is registered at both ends, so it is visible from the source
		// and from the target.
		source.usesArtifact(this);
		target.isUsedByArtifact(this);
	}

	public Artifact getSource() {
		return source;
	}

	public Artifact getTarget() {
		return target;
	}

	public String getTargetString() {
		return getTarget().getId();
	}

	/**
	 * Creates the same kind of reference between the two given clones.
	 */
	public ArtifactCrossReference clone(ArtifactCrossReference other, Artifact cloneSource, Artifact cloneTarget) {
		// other is not read. The new reference registers itself at the clones through the
		// constructor.
		return new ArtifactCrossReference(cloneSource, cloneTarget);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Identity hashes match the identity comparison in equals, so the artifacts' own equals
		// and hashCode play no part.
		result = prime * result + System.identityHashCode(source);
		result = prime * result + System.identityHashCode(target);
		return result;
	}

	/**
	 * Two references are equal when they join the very same artifacts.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ArtifactCrossReference other = (ArtifactCrossReference) obj;
		if (source != other.source)
			return false;
		if (target != other.target)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return source.getId() + " -> " + target.getId();
	}
}
