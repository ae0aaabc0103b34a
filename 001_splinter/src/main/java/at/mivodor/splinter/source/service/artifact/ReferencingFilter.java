/*
 * Selects the artifacts, yielded by an ArtifactTreeIterator over the collection given to the
 * constructor, that hold a reference whose target shares a root with some artifact passed to
 * process.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ReferencingFilter implements IFilter<Collection<Artifact>> {

	private Collection<Artifact> referencing;

	public ReferencingFilter(Collection<Artifact> referencing) {
		this.referencing = referencing;
	}

	@Override
	public Collection<Artifact> process(Collection<Artifact> referenced) {
		// Reduces the argument to its distinct roots, so each target needs only one contains check
		// on its own root.
		referenced = new RootsService<Artifact>().process(referenced);

		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(referencing);
		Set<Artifact> referencingArtifacts = new HashSet<>();
		while (it.hasNext()) {
			Artifact a = it.next();
			for (ArtifactCrossReference ref : a.getReferences()) {
				Artifact target = ref.getTarget();
				Artifact targetRoot = new RootService<Artifact>().process(target);
				if (referenced.contains(targetRoot)) {
					// Added once, however many of its references match.
					referencingArtifacts.add(a);
				}
			}
		}

		return referencingArtifacts;
	}

}
