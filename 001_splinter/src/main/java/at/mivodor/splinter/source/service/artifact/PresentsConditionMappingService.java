/*
 * Groups artifacts by their presents condition. process walks the input with an
 * ArtifactTreeIterator and files each artifact it yields under its clause in a fresh
 * PresentsConditionMapping, which then answers lookups by clause.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PresentsConditionMappingService implements
		IService<PresentsConditionMappingService.PresentsConditionMapping, Collection<Artifact>> {

	/**
	 * Holds the clause-to-artifacts map; its constructor and addArtifact are private, so only the
	 * enclosing service can fill it.
	 */
	public class PresentsConditionMapping {

		private Map<Clause, Set<Artifact>> mapping;

		private PresentsConditionMapping() {
			this.mapping = new HashMap<>();
		}

		private void addArtifact(Artifact a) {
			Clause presentsCondition = a.getPresentsCondition();
			// Artifacts whose clauses are equal by equals/hashCode share one set, which is created
			// for the first artifact with that clause.
			Set<Artifact> artifacts = mapping.get(presentsCondition);
			if (artifacts == null) {
				artifacts = new HashSet<>();

				mapping.put(presentsCondition, artifacts);
			}

			artifacts.add(a);
		}

		/**
		 * Returns the stored set itself, or null for a clause that no artifact carries.
		 */
		public Set<Artifact> getArtifacts(Clause presentsCondition) {
			return mapping.get(presentsCondition);
		}

		public Set<Clause> getPresentsConditions() {
			return mapping.keySet();
		}

	}

	public static PresentsConditionMapping getMapping(Collection<Artifact> artifacts) {
		return new PresentsConditionMappingService().process(artifacts);
	}

	@Override
	public PresentsConditionMapping process(Collection<Artifact> artifacts) {
		PresentsConditionMapping mapping = new PresentsConditionMapping();
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifacts);
		while (it.hasNext()) {
			Artifact a = it.next();
			mapping.addArtifact(a);
		}

		return mapping;
	}

}
