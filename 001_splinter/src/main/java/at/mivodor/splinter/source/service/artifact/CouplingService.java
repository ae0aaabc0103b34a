/*
 * Measures how strongly presence conditions depend on each other through artifact references.
 * Artifacts are first grouped by presence condition via PresentsConditionMappingService. Then each
 * outgoing reference adds one to the counter of the pair (source condition, target condition).
 * Coupling objects are found only through findCoupling's linear search, which keeps one object per
 * pair.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CouplingService implements IService<Set<CouplingService.Coupling>, Collection<Artifact>>{

	/**
	 * Counter for one ordered pair of clauses; only this service can create or increase it.
	 */
	public class Coupling {
		private final Clause from;
		private final Clause to;
		private long coupling;
		
		private Coupling(Clause from, Clause to) {
			this.from = from;
			this.to = to;
			coupling = 0;
		}

		public Clause getFrom() {
			return from;
		}

		public Clause getTo() {
			return to;
		}

		public long getCoupling() {
			return coupling;
		}

		private void inc() {
			coupling++;
		}
	}
	
	public static Set<Coupling> computeCoupling(Collection<Artifact> artifacts) {
		return new CouplingService().process(artifacts);
	}
	
	@Override
	public Set<Coupling> process(Collection<Artifact> artifacts) {		
		PresentsConditionMappingService.PresentsConditionMapping mapping = PresentsConditionMappingService.getMapping(artifacts);
		
		return computeCoupling(mapping);
	}
	
	private Set<Coupling> computeCoupling(PresentsConditionMappingService.PresentsConditionMapping mapping) {
		Set<Coupling> coupling = new HashSet<>();
		
		for (Clause presentsCondition : mapping.getPresentsConditions()) {
			for (Artifact artifact : mapping.getArtifacts(presentsCondition)) {
				for (ArtifactCrossReference ref : artifact.getReferences()) {
					Artifact target = ref.getTarget();
					
					// Example: two artifacts under clause A each referencing one artifact under B
					// yield one Coupling from A to B with a count of 2, and none from B to A.
					Coupling fCoupling = findCoupling(coupling, artifact, target);
					fCoupling.inc();
				}
			}
		}
		
		return coupling;
	}
	
	private Coupling findCoupling(Set<Coupling> coupling, Artifact source, Artifact target) {
		
		for (Coupling fCoupling : coupling) {
			if (fCoupling.getFrom().equals(source.getPresentsCondition()) &&
					fCoupling.getTo().equals(target.getPresentsCondition())) {
				return fCoupling;
			}
		}
		
		Coupling fCoupling = new Coupling(source.getPresentsCondition(), target.getPresentsCondition());
		coupling.add(fCoupling);
		
		return fCoupling;
	}
}
