/*
 * Builds one mutant per non-base annotated artifact in which the annotation clause is negated.
 * mutate wraps the current clause in a NotClause on the live annotation, clones the tree from its
 * root, finds the copy of the artifact by its path, and then restores the original clause, so the
 * source tree is unchanged afterwards. mutateAll returns one mutant for every candidate;
 * mutateRandom returns null when there is no candidate and otherwise the single mutant of a random
 * candidate.
 */
package at.mivodor.splinter.source.service.artifact.mutation.annotation;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;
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

public class RIND extends IAnnotationMutator {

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
		index = rand.nextInt(mutants.size());
		Mutant mutant = mutants.get(index);
		return mutant;
	}

	@Override
	public IAnnotationMutator clone() {
		RIND clone = new RIND();
		clone.setAnnotationMutator(getAnnotationMutator());
		return clone;
	}

	@Override
	protected List<Artifact> getCandidatesToMutate(Collection<Artifact> artifacts) {
		return getCandidatesToMutate(artifacts, new IArtifactSelectionService() {
			@Override
			public boolean selectArtifact(Artifact artifact) {
				// Base annotations are excluded: they are always present whatever their clause,
				// and a cloned base gets True again, so negating one changes nothing.
				return artifact.getAnnotation() != null && !(artifact.getAnnotation() instanceof BaseAnnotation)
						&& artifact.getAnnotation().getClause() != null;
			}
		});
	}

	@Override
	protected List<Mutant> mutate(Artifact artifact) {
		List<Mutant> mutants = new LinkedList<>();
		Artifact root = RootService.root(artifact);
		AnnotationArtifact annotation = artifact.getAnnotation();
		Clause original = annotation.getClause();
		// The original clause object becomes the NotClause's child without any simplification, so
		// A becomes !A and !A becomes !!A.
		annotation.setClause(new NotClause(original));
		Artifact clone = CloneArtifactTreeService.cloneArtifact(root);
		// Relies on the source artifact's path also leading to its copy, since the clone is taken
		// from the same root; the artifact reference itself cannot be used in the cloned tree.
		Artifact after = PathResolutionService.findArtifact(clone, PathService.getPath(artifact));
		mutants.add(new Mutant(clone, PathService.getPath(after), artifact, after, this));
		annotation.setClause(original);
		return mutants;
	}
}
