/*
 * Keeps the artifacts, from the given collection only, whose source type is the same instance as
 * the one given to the constructor.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SourceTypeFilter implements IFilter<Collection<Artifact>> {

	private SourceType sourceType;

	public SourceTypeFilter(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public static Collection<Artifact> filter(SourceType sourceType, Set<Artifact> artifacts) {
		return new SourceTypeFilter(sourceType).process(artifacts);
	}

	@Override
	public Collection<Artifact> process(Collection<Artifact> artifacts) {
		// A null type matches nothing, so an empty set is returned even for artifacts whose own
		// type is null.
		if (sourceType == null) {
			return new HashSet<>();
		}
		Set<Artifact> filtered = new HashSet<>();
		for (Artifact a : artifacts) {
			if (a.getSourceType() == sourceType) {
				filtered.add(a);
			}
		}

		return filtered;
	}
}
