/*
 * Serves as the base for annotation operators, each tied to an AnnotationMutator through which it
 * reads the project's registered features and annotation type. It supplies the set of feature
 * literals missing from an artifact's presence condition, which operators use both to pick
 * candidates and to build clauses. It also provides a routine that inserts a new annotation into a
 * tree and re-nests the annotations below it.
 */
package at.mivodor.splinter.source.service.artifact.mutation.annotation;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.artifact.RootService;
import at.mivodor.splinter.source.service.artifact.mutation.MutationOperator;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class IAnnotationMutator extends MutationOperator {

	private AnnotationMutator annotationMutator;
	
	public IAnnotationMutator() {
		super();
	}

	protected void setAnnotationMutator(AnnotationMutator annotationMutator) {
		this.annotationMutator = annotationMutator;
	}
	
	protected AnnotationMutator getAnnotationMutator() {
		return annotationMutator;
	}

	protected Collection<Feature> getFeatures() {
		// Requires setAnnotationMutator to have run; AnnotationMutator binds the annotation
		// operators it holds.
		return annotationMutator.getProject().getFeatureRegistry().getAllFeatures();
	}
	
	protected AnnotationType getType() {
		return annotationMutator.getProject().getAnnotationType();
	}
	
	@Override
	public IAnnotationMutator[] getDefaultMutators() {
		// During construction this field is still null, so the superclass constructor gets an
		// empty array; once bound, each call yields a fresh set of copies from the
		// AnnotationMutator.
		if(annotationMutator == null) {
			return new IAnnotationMutator[0];
		}
		return annotationMutator.getDefaultMutators();
	}
	
	@Override
	public abstract IAnnotationMutator clone();
	
	protected Set<IFeature> getNotAnnotatedFeatures(Artifact artifact) {
		Clause presentsCondition = artifact.getPresentsCondition();
		Set<Feature> pcFeatures = presentsCondition.getFeatures();
		
		// Both a feature and its negation are added when the feature is absent: registry {A, B}
		// with A in the presence condition gives {B, negated B}.
		Set<IFeature> featuresToAnnotate = new HashSet<>();
		for (Feature feature : getFeatures()) {
			if(!pcFeatures.contains(feature)) {
				featuresToAnnotate.add(feature);
				featuresToAnnotate.add(feature.getNegated());
			}
		}
		return featuresToAnnotate;			
	}
	
	@Override
	public List<Artifact> getArtifactsToMutate(Collection<Artifact> artifacts) {
		List<Artifact> filteredArtifact = new LinkedList<>();
		filteredArtifact.addAll(artifacts);
		return filteredArtifact;
	}
	
	protected void insertAnnotation(Artifact artifact, Clause clause) {
		AnnotationArtifact parentAnnotation = null;
		Artifact parent = artifact;
		// The search starts at the artifact itself and climbs its ancestors to the nearest
		// annotation.
		while(parent != null) {
			if(parent.getAnnotation() != null) {
				parentAnnotation = parent.getAnnotation();
				break;
			}
			parent = parent.getParent();
		}
		
		// With no annotation anywhere above, a BaseAnnotation is placed on the root to act as the
		// parent.
		if(parentAnnotation == null) {
			Artifact root = RootService.root(artifact);
			parentAnnotation = new BaseAnnotation();
			root.setAnnotation(parentAnnotation);
		}
		
		List<AnnotationArtifact> childAnnotations = new LinkedList<>();
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifact);
		while(it.hasNext()) {
			Artifact descendant = it.next();
			if(descendant.getAnnotation() == null) {
				continue;
			}
			// Only annotations directly under the parent are collected; their subtrees are skipped
			// because the annotations nested there move along with them.
			if(parentAnnotation.getChildren().contains(descendant.getAnnotation())) {
				childAnnotations.add(descendant.getAnnotation());
				it.skipChildren();
			}
		}
		
		AnnotationArtifact newAnnotation = new AnnotationArtifact(parentAnnotation, clause.toString(), getType(), clause);
		artifact.setAnnotation(newAnnotation);
		
		// The collected annotations move under the new one so the annotation nesting keeps
		// matching the artifact tree.
		for (AnnotationArtifact child : childAnnotations) {
			child.setParent(newAnnotation);
			newAnnotation.addChild(child);
			parentAnnotation.removeChild(child);									
		}
	}

}
