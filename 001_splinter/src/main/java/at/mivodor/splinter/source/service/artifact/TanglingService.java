/*
 * For each artifact of the configured type, gathers the distinct presents conditions of all
 * artifacts the tree iterator yields from it and pairs them with that base in a Tangling.
 * ArtifactTypeFilter does the type filtering before the walk.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TanglingService implements IService<Set<TanglingService.Tangling>, Collection<Artifact>> {

	private String type;

	/**
	 * An inner class, so each instance keeps a link to its service; it defines no equals or
	 * hashCode, so the result set holds one entry per base visited.
	 */
	public class Tangling {
		private Artifact base;
		private Set<Clause> presentsConditions;

		public Tangling(Artifact base, Set<Clause> presentsConditions) {
			this.base = base;
			// Stores the given set itself, so changes to it show through getPresentsConditions.
			this.presentsConditions = presentsConditions;
		}

		public Artifact getBase() {
			return base;
		}

		public Set<Clause> getPresentsConditions() {
			return presentsConditions;
		}

	}

	public TanglingService(String type) {
		this.type = type;
	}

	public static Set<Tangling> computeTangling(String type, Collection<Artifact> artifacts) {
		return new TanglingService(type).process(artifacts);
	}

	@Override
	public Set<Tangling> process(Collection<Artifact> artifacts) {
		ArtifactTypeFilter filter = new ArtifactTypeFilter(type);
		return computeTangling(filter.process(artifacts));
	}

	private Set<Tangling> computeTangling(Collection<Artifact> bases) {
		Set<Tangling> tanglings = new HashSet<>();
		for (Artifact base : bases) {
			ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(base);

			Set<Clause> presentsConditions = new HashSet<>();
			while (it.hasNext()) {
				Artifact a = it.next();
				presentsConditions.add(a.getPresentsCondition());
			}

			tanglings.add(new Tangling(base, presentsConditions));
		}

		return tanglings;
	}
}
