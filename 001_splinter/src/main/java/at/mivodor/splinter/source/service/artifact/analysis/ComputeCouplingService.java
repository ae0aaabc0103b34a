package at.mivodor.splinter.source.service.artifact.analysis;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.analysis.SourceAnalysis;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Computes the coupling between artifact trees. A strong coupling means that we
 * have a lot of calls between trees. A weak coupling means the opposite.
 *
 * Cohesion means the number of calls inside the same tree
 *
 */
public class ComputeCouplingService implements IService<Set<ComputeCouplingService.Coupling>, Collection<Artifact>> {

	/**
	 * Groups cross references by the pair of presence conditions of source and target artifact;
	 * the strength is the number of distinct references in the group.
	 */
	public class Coupling {

		private Clause from;

		private Clause to;

		private Set<ArtifactCrossReference> refs;

		private Coupling(Clause from, Clause to) {
			super();
			this.from = from;
			this.to = to;
			refs = new HashSet<>();
		}

		private void addReference(ArtifactCrossReference ref) {
			refs.add(ref);
		}

		public Clause getFrom() {
			return from;
		}

		public Clause getTo() {
			return to;
		}

		public Set<ArtifactCrossReference> getRefs() {
			return refs;
		}

		/**
		 * For example, three different references from artifacts under clause A into artifacts
		 * under clause B give a coupling of 3.
		 */
		public int coupling() {
			return refs.size();
		}

	}

	/**
	 * Computes the couplings between the trees in input.
	 *
	 * @param input The trees
	 * @return The couplings
	 */
	public static Set<ComputeCouplingService.Coupling> getCoupling(Collection<Artifact> input) {
		final Set<ComputeCouplingService.Coupling> couplings = new ComputeCouplingService().process(input);
		couplings.removeIf(new Predicate<Coupling>() {

			@Override
			public boolean test(Coupling t) {
				// Pairs with equal from and to clauses are cohesion, not coupling, so they are
				// dropped here and kept only by getCohesion.
				return t.from.equals(t.to);
			}
		});
		return couplings;
	}
	
	/**
	 * Computes the internal couplings inside the trees in input.
	 *
	 * @param input The trees
	 * @return The couplings
	 */
	public static Set<ComputeCouplingService.Coupling> getCohesion(Collection<Artifact> input) {
		final Set<ComputeCouplingService.Coupling> couplings = new ComputeCouplingService().process(input);
		couplings.removeIf(new Predicate<Coupling>() {

			@Override
			public boolean test(Coupling t) {
				// Keeps only the pairs whose source and target share the same presence condition.
				return !t.from.equals(t.to);
			}
		});
		return couplings;
	}

	@Override
	public Set<Coupling> process(Collection<Artifact> input) {
		final Set<Coupling> couplings = new HashSet<>();
		ArtifactTreeIterator<Artifact> iterator = new ArtifactTreeIterator<>(input);
		while (iterator.hasNext()) {
			final Artifact artifact = iterator.next();
			final SourceAnalysis analysis = artifact.getSourceType().getSourcePlugin().getSourceAnalysis();
			for (ArtifactCrossReference ref : artifact.getReferences()) {
				// Without a source analysis every reference counts; with one, only references it
				// accepts for variability checking are counted.
				if (analysis==null || analysis.checkReferenceForVariabilitySafety(ref)) {
					final Artifact target = ref.getTarget();
					final Coupling coupling = findCoupling(couplings, artifact, target);
					coupling.addReference(ref);
				}
			}
		}
		return couplings;
	}

	/**
	 * Linear search over the existing couplings; the set cannot look up by clause pair because
	 * Coupling does not override equals, so a new pair must go through here to avoid duplicates.
	 */
	private Coupling findCoupling(Set<Coupling> couplings, Artifact source, Artifact target) {
		for (Coupling coupling : couplings) {
			if (coupling.getFrom().equals(source.getPresentsCondition()) && coupling.getTo().equals(target.getPresentsCondition())) {
				return coupling;
			}
		}
		Coupling coupling = new Coupling(source.getPresentsCondition(), target.getPresentsCondition());
		couplings.add(coupling);
		return coupling;
	}

}
