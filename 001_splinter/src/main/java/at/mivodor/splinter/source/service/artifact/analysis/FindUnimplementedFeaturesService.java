/*
 * Starts from every feature in the feature model and removes each one that appears, either
 * positively or negated, in the annotation clause of any artifact in the given trees. What is left
 * are the model features that no source annotation mentions. The model must be non-null.
 */
package at.mivodor.splinter.source.service.artifact.analysis;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.NegativeFeature;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds features within a feature model that are not used within source artifacts
 * 
 * 
 */
public class FindUnimplementedFeaturesService implements IService<Set<Feature>, Collection<Artifact>> {

	private FeatureModel fm;

	public FindUnimplementedFeaturesService(FeatureModel fm) {
		this.fm = fm;
	}

	@Override
	public Set<Feature> process(Collection<Artifact> input) {
		final Set<Feature> features = new HashSet<>();
		// A new set is built on each call, so removing features never changes the model.
		features.addAll(fm.getAllFeatures());
		ArtifactTreeIterator<Artifact> iterator = new ArtifactTreeIterator<Artifact>(input);
		while (iterator.hasNext()) {
			Artifact artifact = iterator.next();
			AnnotationArtifact annotation = artifact.getAnnotation();
			if (annotation != null && annotation.getClause() != null) {
				// For example, a model {A, B, C} with clauses A and NOT B yields {C}.
				features.removeAll(getClauseFeatures(annotation.getClause()));
			}
		}
		return features;
	}

	/**
	 * Negated features count as their positive feature, and any other IFeature kind is ignored.
	 */
	private Set<Feature> getClauseFeatures(Clause clause) {
		final Set<Feature> features = new HashSet<>();

		final Set<IFeature> inCl = clause.getAllFeatures();
		for (IFeature feature : inCl) {
			if (feature instanceof Feature) {
				features.add((Feature) feature);
			} else if (feature instanceof NegativeFeature) {
				features.add((Feature) feature.getNegated());
			}
		}

		return features;
	}

}
