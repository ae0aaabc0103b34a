/*
 * Keeps the given artifacts that reference at least one target whose presents condition differs
 * from their own; it checks only the artifacts in the collection and makes no tree walk.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ReferencingDifferentPresentsConditionFilter implements IFilter<Collection<Artifact>> {

	@Override
	public Collection<Artifact> process(Collection<Artifact> referencing) {
		// A set, so an artifact with several such references is kept once.
		Set<Artifact> referencingArtifacts = new HashSet<>();
		for (Artifact a : referencing) {
			for (ArtifactCrossReference ref : a.getReferences()) {
				Artifact target = ref.getTarget();
				if (!a.getPresentsCondition().equals(target.getPresentsCondition())) {
					referencingArtifacts.add(a);
				}
			}
		}

		return referencingArtifacts;
	}

}
