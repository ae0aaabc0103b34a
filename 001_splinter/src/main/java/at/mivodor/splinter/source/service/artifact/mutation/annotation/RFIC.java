/*
 * Builds mutants in which one feature at a time is removed from an artifact's annotation clause.
 * Candidates are artifacts whose clause mentions more than one feature. mutate edits the clause of
 * the live annotation, clones the whole tree from its root, finds the copy of the edited artifact
 * by its path, and finally restores the original clause. mutateAll gathers every mutant of every
 * candidate; mutateRandom picks one candidate and then one of its mutants at random.
 */
package at.mivodor.splinter.source.service.artifact.mutation.annotation;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.service.artifact.CloneArtifactTreeService;
import at.mivodor.splinter.source.service.artifact.IArtifactSelectionService;
import at.mivodor.splinter.source.service.artifact.PathResolutionService;
import at.mivodor.splinter.source.service.artifact.PathService;
import at.mivodor.splinter.source.service.artifact.RootService;
import at.mivodor.splinter.source.service.artifact.mutation.Mutant;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class RFIC extends IAnnotationMutator {

	@Override
	public List<Mutant> mutateAll(Collection<Artifact> artifacts) {
		List<Mutant> mutants = new LinkedList<>();
		List<Artifact> candidates = getCandidatesToMutate(artifacts);
		for (Artifact artifact : candidates) {
			mutants.addAll(mutate(artifact));
		}
		return mutants;
	}

	@Override
	public Mutant mutateRandom(Collection<Artifact> artifacts) {
		List<Artifact> candidates = getCandidatesToMutate(artifacts);
		if (candidates.isEmpty()) {
			return null;
		}
		Random rand = new Random();
		int index = rand.nextInt(candidates.size());
		// All mutants of the chosen candidate are built before one is drawn, so a clause with
		// three features costs three tree clones for a single result.
		List<Mutant> mutants = mutate(candidates.get(index));
		if (mutants.isEmpty()) {
			return null;
		}
		index = rand.nextInt(mutants.size());
		Mutant mutant = mutants.get(index);
		return mutant;
	}

	@Override
	public IAnnotationMutator clone() {
		RFIC clone = new RFIC();
		clone.setAnnotationMutator(getAnnotationMutator());
		return clone;
	}

	@Override
	protected List<Artifact> getCandidatesToMutate(Collection<Artifact> artifacts) {
		return getCandidatesToMutate(artifacts, new IArtifactSelectionService() {
			@Override
			public boolean selectArtifact(Artifact artifact) {
				return artifact.getAnnotation() != null && artifact.getAnnotation().getClause() != null
						&& artifact.getAnnotation().getClause().getAllFeatures().size() > 1;
			}
		});
	}

	@Override
	protected List<Mutant> mutate(Artifact artifact) {
		List<Mutant> mutants = new LinkedList<>();
		Artifact root = RootService.root(artifact);
		AnnotationArtifact annotation = artifact.getAnnotation();
		Clause original = annotation.getClause();
		for (Feature feature : original.getFeatures()) {
			Clause featureClause = new FeatureClause(feature);
			// Each pass starts from the untouched original and removes both the literal and its
			// negation, so a clause over A and B yields one mutant from removing A and !A, and one
			// from removing B and !B.
			Clause mutated = original.remove(featureClause);
			mutated = mutated.remove(new NotClause(featureClause));
			annotation.setClause(mutated);
			// The clone has to be taken while the mutated clause is set and before it is restored,
			// because the clone is the only place the change is kept.
			Artifact clone = CloneArtifactTreeService.cloneArtifact(root);
			Artifact after = PathResolutionService.findArtifact(clone, PathService.getPath(artifact));
			mutants.add(new Mutant(clone, PathService.getPath(after), artifact, after, this));
		}
		annotation.setClause(original);
		return mutants;
	}
}
