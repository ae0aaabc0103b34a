/*
 * Replaces the clause of a non-base annotation with the False constant. For each candidate it sets
 * False on the live annotation, copies the whole tree so the copy keeps it, then restores the
 * original clause. This produces exactly one Mutant per candidate.
 */
package at.mivodor.splinter.source.service.artifact.mutation.annotation;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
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

public class RCIB extends IAnnotationMutator {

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
		if(candidates.isEmpty()) {
			return null;
		}
		
		Random rand = new Random();
		int index = rand.nextInt(candidates.size());
		
		// mutate always returns one mutant, so the draw below is nextInt(1), which is 0.
		List<Mutant> mutants = mutate(candidates.get(index));
		if(mutants.isEmpty()) {
			return null;
		}
		
		index = rand.nextInt(mutants.size());
		return mutants.get(index);
	}
	
	@Override
	public IAnnotationMutator clone() {
		RCIB clone = new RCIB();
		clone.setAnnotationMutator(getAnnotationMutator());
		return clone;
	}
	
	@Override
	protected List<Artifact> getCandidatesToMutate(Collection<Artifact> artifacts) {
		return getCandidatesToMutate(artifacts,  new IArtifactSelectionService() {
			@Override
			public boolean selectArtifact(Artifact artifact) {
				// Any non-base annotation qualifies; unlike the adding operators there is no
				// missing-feature condition.
				return artifact.getAnnotation() != null  && !(artifact.getAnnotation() instanceof BaseAnnotation);
			};
			
		});
	}
	
	@Override
	protected List<Mutant> mutate(Artifact artifact) {
		List<Mutant> mutants = new LinkedList<>();
		
		Artifact root = RootService.root(artifact);
					
		AnnotationArtifact annotation = artifact.getAnnotation();
		Clause original = annotation.getClause();
				
		// Set before cloning so the copy captures the False clause; with three annotated
		// candidates, mutateAll yields three mutants.
		annotation.setClause(False.getInstance());
		
		Artifact clone = CloneArtifactTreeService.cloneArtifact(root);
		// The path from the live artifact locates its counterpart in the copy.
		Artifact after = PathResolutionService.findArtifact(clone, PathService.getPath(artifact));
		mutants.add(new Mutant(clone, PathService.getPath(after), artifact, after, this));
		
		
		// Puts back the source clause; until here the live tree shows False.
		annotation.setClause(original);
		
		return mutants;
	}

	
}
