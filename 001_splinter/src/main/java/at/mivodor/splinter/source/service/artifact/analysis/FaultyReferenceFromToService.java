package at.mivodor.splinter.source.service.artifact.analysis;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.service.IService;
import at.mivodor.splinter.source.service.artifact.RootService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Retrieves references from a specific source tree to a specific target tree and checks them for validity constraints.
 * 
 *
 */
public class FaultyReferenceFromToService implements IService<Set<ArtifactCrossReference>, Collection<Artifact>> {

	/**
	 * May be null, in which case solutions are searched without feature model constraints.
	 */
	private FeatureModel fm;

	private Set<Artifact> targetArtifacts;

	/**
	 * Retrieves faulty references into the given target trees without using a feature model.
	 * 
	 * @param targetArtifacts The artifacts whose trees are the targets
	 */
	public FaultyReferenceFromToService(Collection<Artifact> targetArtifacts) {
		this(null, targetArtifacts);
	}

	public FaultyReferenceFromToService(FeatureModel fm, Collection<Artifact> targetArtifacts) {
		this.fm = fm;
		// Targets are stored as tree roots so that any artifact in a target tree matches,
		// regardless of which node the caller passed.
		this.targetArtifacts = new HashSet<>();
		for (Artifact artifact : targetArtifacts) {
			this.targetArtifacts.add(RootService.root(artifact));
		}
	}

	@Override
	public Set<ArtifactCrossReference> process(Collection<Artifact> sourceArtifacts) {

		// All faulty references from the sources are computed first, then narrowed to those whose
		// target lies in one of the target trees.
		final Set<ArtifactCrossReference> faultyReferences = new FaultyReferenceService(fm).process(sourceArtifacts);
		final Set<ArtifactCrossReference> faultyReferencesToTarget = new HashSet<>();
		for (ArtifactCrossReference ref : faultyReferences) {
			Artifact target = ref.getTarget();
			// The target is lifted to its root to compare against the stored roots.
			target = RootService.root(target);
			if (targetArtifacts.contains(target)) {
				faultyReferencesToTarget.add(ref);
			}
		}
		return faultyReferencesToTarget;
	}
}
