/*
 * Wraps an artifact that has no annotation of its own in a new annotation holding a single feature
 * literal missing from its presence condition. Unlike the clause-editing operators it leaves the
 * source tree alone: each literal gets a fresh copy of the whole tree, the matching node is found
 * by its path, and insertAnnotation nests the new annotation there. Each Mutant records the source
 * node and its changed copy.
 */
package at.mivodor.splinter.source.service.artifact.mutation.annotation;

import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.artifacts.Artifact;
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
import java.util.Set;

public class AICC extends IAnnotationMutator {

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
		// No retry after the draw; every candidate has at least one missing literal, so mutate
		// gives it at least one mutant.
		List<Artifact> candidates = getCandidatesToMutate(artifacts);
		if(candidates.isEmpty()) {
			return null;
		}
		
		Random rand = new Random();
		int index = rand.nextInt(candidates.size());
		
		List<Mutant> mutants = mutate(candidates.get(index));
		if(mutants.isEmpty()) {
			return null;
		}
		
		index = rand.nextInt(mutants.size());
		return mutants.get(index);
	}
	
	@Override
	public IAnnotationMutator clone() {
		AICC clone = new AICC();
		clone.setAnnotationMutator(getAnnotationMutator());
		return clone;
	}
	
	@Override
	protected List<Artifact> getCandidatesToMutate(Collection<Artifact> artifacts) {
		return getCandidatesToMutate(artifacts,  new IArtifactSelectionService() {
			@Override
			public boolean selectArtifact(Artifact artifact) {
				return artifact.getAnnotation() == null && !getNotAnnotatedFeatures(artifact).isEmpty();
			};
			
		});
	}
	
	@Override
	protected List<Mutant> mutate(Artifact artifact) {
		List<Mutant> mutants = new LinkedList<>();
		
		Artifact root = RootService.root(artifact);
		
		// The path is taken once from the source tree and reused for every copy, since each copy
		// comes from the same root.
		List<Artifact> path = PathService.getPath(artifact);
		
		Set<IFeature> featuresToAnnotate = getNotAnnotatedFeatures(artifact);
		
		// For registered features A and B with neither in the presence condition there are four
		// literals, so four tree copies and four mutants.
		for (IFeature feature : featuresToAnnotate) {
			// Clone tree
			Artifact clone = CloneArtifactTreeService.cloneArtifact(root);
			Artifact cloneArtifact = PathResolutionService.findArtifact(clone, path);
			
			// Insert annotation
			Clause clause;
			if(feature.isPositive()) {
				clause = new FeatureClause(feature);
			} else {
				clause = new NotClause(new FeatureClause(feature));
			}
			insertAnnotation(cloneArtifact, clause);
			
			mutants.add(new Mutant(clone, PathService.getPath(cloneArtifact), artifact, cloneArtifact, this));
		}
		return mutants;
	}
	
}
