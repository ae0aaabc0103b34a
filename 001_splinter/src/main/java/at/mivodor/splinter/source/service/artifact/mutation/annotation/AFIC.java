/*
 * Extends an existing non-base annotation's clause with one feature literal that the artifact's
 * presence condition does not mention, by AND and, when a clause exists, also by OR. For each
 * candidate, mutate temporarily rewrites the live annotation, copies the whole tree so the copy
 * keeps the rewrite, and finally puts the original clause back. Each copy becomes one Mutant that
 * points at the rewritten node in the copy and at the node in the source tree.
 */
package at.mivodor.splinter.source.service.artifact.mutation.annotation;

import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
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
import java.util.Set;

public class AFIC extends IAnnotationMutator {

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
		// Only one candidate is drawn, with no retry; the filter admits only artifacts with at
		// least one missing literal, so mutate returns at least one mutant for it.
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
		AFIC clone = new AFIC();
		clone.setAnnotationMutator(getAnnotationMutator());
		return clone;
	}
	
	@Override
	protected List<Artifact> getCandidatesToMutate(Collection<Artifact> artifacts) {
		return getCandidatesToMutate(artifacts,  new IArtifactSelectionService() {
			@Override
			public boolean selectArtifact(Artifact artifact) {
				return artifact.getAnnotation() != null  && !(artifact.getAnnotation() instanceof BaseAnnotation) && !getNotAnnotatedFeatures(artifact).isEmpty();
			};
			
		});
	}
	
	@Override
	protected List<Mutant> mutate(Artifact artifact) {
		List<Mutant> mutants = new LinkedList<>();
		
		Artifact root = RootService.root(artifact);
		
		// With features A, B and C registered and A in the presence condition, this yields B, C
		// and their negations; each literal gives an AND and an OR mutant, eight in all, or four
		// if the clause is null.
		Set<IFeature> featuresToAnnotate = getNotAnnotatedFeatures(artifact);
				
		AnnotationArtifact annotation = artifact.getAnnotation();
		Clause original = annotation.getClause();
				
		for (IFeature feature : featuresToAnnotate) {
			Clause featureClause;
			if(feature.isPositive()) {
				featureClause = new FeatureClause(feature);
			} else {
				featureClause = new NotClause(new FeatureClause(feature));
			}
			
			Clause mutated;
			if(original == null) {
				mutated = featureClause;
			} else {
				// The original is cloned so each new clause gets its own copy of it instead of
				// sharing the live object.
				mutated = new AndClause(original.clone(), featureClause);
			}
			
			annotation.setClause(mutated);
			
			// The clause must be set before cloning so the copy carries the rewritten clause; the
			// path taken from the live artifact locates its counterpart in the copy.
			Artifact clone = CloneArtifactTreeService.cloneArtifact(root);
			// Before is the live artifact, whose annotation is restored once the method finishes;
			// after is its copy in the clone, which keeps the mutated clause.
			Artifact after = PathResolutionService.findArtifact(clone, PathService.getPath(artifact));
			mutants.add(new Mutant(clone, PathService.getPath(after), artifact, after, this));
			
			if(original != null) {
				mutated = new OrClause(original.clone(), featureClause);
				annotation.setClause(mutated);
				
				clone = CloneArtifactTreeService.cloneArtifact(root);
				after = PathResolutionService.findArtifact(clone, PathService.getPath(artifact));
				mutants.add(new Mutant(clone, PathService.getPath(after), artifact, after, this));
			}
		}
		
		// Restores the live tree; without this the source would keep the last clause set in the
		// loop.
		annotation.setClause(original);
		
		return mutants;
	}

	
}
