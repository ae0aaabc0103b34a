package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IFilter;

/**
 * A filter to find an enclosing artifact of a given artifact that is of a given type.
 */
public class EnclosingTypeArtifactService implements IFilter<Artifact> {

	private final String type;
	
	public static Artifact getEnclosing(Artifact a, String type) {
		return new EnclosingTypeArtifactService(type).process(a);
	}
	
	public EnclosingTypeArtifactService(String type) {
		this.type = type;
	}

	@Override
	public Artifact process(Artifact input) {
		return getEnclosing(input);
	}
	
	/**
	 * Unlike EnclosingArtifactService, the artifact itself is checked first and returned if its
	 * type matches.
	 */
	private Artifact getEnclosing(Artifact a) {
		Artifact root = a;
		while (root != null && !root.getType().equals(type)) {
			root = root.getParent();
		}
	
		return root;
	}
	
}
