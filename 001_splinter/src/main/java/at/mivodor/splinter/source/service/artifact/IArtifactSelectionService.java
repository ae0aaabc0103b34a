package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;

/**
 * A service to select a certain artifact with additional parameters.
 */
public abstract class IArtifactSelectionService implements IService<Boolean, Artifact>, ArtifactSelector {

	@Override
	public Boolean process(Artifact artifact) {
		return selectArtifact(artifact);
	}
	
	/**
	 * Decides whether the given artifact is selected; process delegates to it.
	 */
	public abstract boolean selectArtifact(Artifact artifact);
}
