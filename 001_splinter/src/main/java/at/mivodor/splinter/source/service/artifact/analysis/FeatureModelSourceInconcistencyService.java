/*
 * Maps each feature that appears in the annotation clauses of the source trees but is missing from
 * the feature model to the artifacts whose clauses use it. For every annotated artifact, the
 * features in its clause are reduced to their positive form and the model's features are removed.
 * Whatever remains is recorded against that artifact. The model must be non-null before process is
 * called, because its features are read first.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Compares a feature model to the features used in the source.
 * 
 *
 */
public class FeatureModelSourceInconcistencyService
		implements IService<Map<Feature, Collection<Artifact>>, Collection<Artifact>> {

	private FeatureModel fm;

	public FeatureModelSourceInconcistencyService(FeatureModel fm) {
		this.fm = fm;
	}

	@Override
	public Map<Feature, Collection<Artifact>> process(Collection<Artifact> input) {
		// Copied into a new set once per call, so the model's own collection is not changed by any
		// later step.
		final Set<Feature> featuresInFM = new HashSet<Feature>();
		featuresInFM.addAll(fm.getAllFeatures());
		final Map<Feature, Collection<Artifact>> inconcistencies = new HashMap<>();
		ArtifactTreeIterator<Artifact> iterator = new ArtifactTreeIterator<Artifact>(input);
		while (iterator.hasNext()) {
			Artifact artifact = iterator.next();
			AnnotationArtifact annotation = artifact.getAnnotation();
			if (annotation != null && annotation.getClause() != null) {
				// getClauseFeatures builds a new set on each call, so removing the model's
				// features from it does not touch the clause.
				final Set<Feature> features = getClauseFeatures(annotation.getClause());
				features.removeAll(featuresInFM);
				for (Feature feature : features) {
					Collection<Artifact> inMap = inconcistencies.get(feature);
					// A feature is mapped to a list only when it is first found, and artifacts are
					// then appended in traversal order. Since features is a set, each visited
					// artifact is added at most once per feature.
					if (inMap == null) {
						inMap = new LinkedList<>();
						inconcistencies.put(feature, inMap);
					}
					inMap.add(artifact);
				}
			}
		}
		return inconcistencies;
	}

	/**
	 * Negated features are turned back into their positive feature, so X and NOT X both count as
	 * X; any other IFeature kind is dropped.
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
