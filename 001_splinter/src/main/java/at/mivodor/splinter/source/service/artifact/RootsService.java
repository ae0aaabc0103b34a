/*
 * Replaces each artifact by its root and returns the distinct roots, so several artifacts from one
 * tree yield a single entry.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RootsService<T extends IArtifact> implements IFilter<Collection<T>> {

	@Override
	public Collection<T> process(Collection<T> artifacts) {
		Set<T> roots = new HashSet<>();

		RootService<T> rs = new RootService<>();
		for (T artifact : artifacts) {
			roots.add(rs.process(artifact));
		}

		return roots;
	}

}
