/*
 * Returns a new set of the given artifacts minus those in the constructor's collection, matched by
 * equals/hashCode; the input is left unchanged and duplicates collapse.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RemoveFilter implements IFilter<Collection<Artifact>> {

	private Collection<Artifact> toRemove;

	public RemoveFilter(Collection<Artifact> toRemove) {
		this.toRemove = toRemove;
	}

	@Override
	public Collection<Artifact> process(Collection<Artifact> artifacts) {
		Set<Artifact> filtered = new HashSet<>();
		filtered.addAll(artifacts);
		filtered.removeAll(toRemove);

		return filtered;
	}

}
