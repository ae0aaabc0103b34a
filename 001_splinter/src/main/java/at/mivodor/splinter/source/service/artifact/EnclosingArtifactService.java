/*
 * Walks up from an artifact's parent to the nearest ancestor the selector accepts.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IFilter;

/**
 * A filter to find an enclosing artifact of a given artifact that conforms a certain condition.
 */
public class EnclosingArtifactService implements IFilter<Artifact> {

	private final ArtifactSelector selector;
		
	public static Artifact getEnclosing(Artifact a, ArtifactSelector selector) {
		return new EnclosingArtifactService(selector).process(a);
	}
		
	public EnclosingArtifactService(ArtifactSelector selector) {
		this.selector = selector;
	}

	@Override
	public Artifact process(Artifact input) {
		return getEnclosing(input);
	}
	
	private Artifact getEnclosing(Artifact a) {
		if (a == null || selector == null) {
			return null;
		}
		
		// Starts at the parent, so the input itself is never returned even if it matches; null
		// comes back when no ancestor is accepted or when the input or the selector is null.
		Artifact root = a.getParent();
		while (root != null && !selector.selectArtifact(root)) {
			root = root.getParent();
		}
	
		return root;
	}
	
}
