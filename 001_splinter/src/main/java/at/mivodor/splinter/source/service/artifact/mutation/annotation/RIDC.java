/*
 * Builds a single mutant per annotated artifact in which the annotation clause is replaced by
 * True. Any artifact with a non-null annotation clause is a candidate, base annotations included.
 * mutate sets True on the live annotation, clones the whole tree from its root, finds the copy of
 * the artifact by its path, and then restores the original clause. mutateAll collects these
 * mutants for all candidates, and mutateRandom returns the mutant of one random candidate, or null
 * when there are none.
 */
package at.mivodor.splinter.source.service.artifact.mutation.annotation;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.True;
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

public class RIDC extends IAnnotationMutator {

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
		List<Mutant> mutants = mutate(candidates.get(index));
		if (mutants.isEmpty()) {
			return null;
		}
		// mutate always returns exactly one mutant here, so this second draw is always index 0.
		index = rand.nextInt(mutants.size());
		Mutant mutant = mutants.get(index);
		return mutant;
	}

	@Override
	public IAnnotationMutator clone() {
		RIDC clone = new RIDC();
		// The fresh instance receives the same annotation mutator reference, not a copy of it.
		clone.setAnnotationMutator(getAnnotationMutator());
		return clone;
	}

	@Override
	protected List<Artifact> getCandidatesToMutate(Collection<Artifact> artifacts) {
		return getCandidatesToMutate(artifacts, new IArtifactSelectionService() {
			@Override
			public boolean selectArtifact(Artifact artifact) {
				return artifact.getAnnotation() != null && artifact.getAnnotation().getClause() != null;
			}
		});
	}

	@Override
	protected List<Mutant> mutate(Artifact artifact) {
		List<Mutant> mutants = new LinkedList<>();
		Artifact root = RootService.root(artifact);
		AnnotationArtifact annotation = artifact.getAnnotation();
		Clause original = annotation.getClause();
		// True is set before cloning so the copy carries the replacement; the live annotation gets
		// its original clause back once the clone exists.
		annotation.setClause(True.getInstance());
		Artifact clone = CloneArtifactTreeService.cloneArtifact(root);
		Artifact after = PathResolutionService.findArtifact(clone, PathService.getPath(artifact));
		mutants.add(new Mutant(clone, PathService.getPath(after), artifact, after, this));
		annotation.setClause(original);
		return mutants;
	}
}
