package at.mivodor.splinter.source.service.artifact.analysis;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Retrieves all features present in an artifact tree.
 *
 *
 */
public class AllFeaturesInSourceServce implements IService<Set<Feature>, Collection<Artifact>> {

	/**
	 * Retrieves all features present in the artifact trees.
	 *
	 * @param input The artifact trees
	 * @return All features
	 */
	public static Set<Feature> getAllFeatures(Artifact... input) {
		return new AllFeaturesInSourceServce().process(Arrays.asList(input));
	}

	/**
	 * Retrieves all features present in the artifact trees.
	 *
	 * @param input The artifact trees
	 * @return All features
	 */
	public static Set<Feature> getAllFeatures(Collection<Artifact> input) {
		return new AllFeaturesInSourceServce().process(input);
	}

	@Override
	public Set<Feature> process(Collection<Artifact> input) {
		// Features are collected by identity in a set, so a feature used in many annotations or in
		// both polarities appears once.
		final Set<Feature> features = new HashSet<>();
		ArtifactTreeIterator<Artifact> iterator = new ArtifactTreeIterator<Artifact>(input);
		while (iterator.hasNext()) {
			Artifact artifact = iterator.next();
			// Artifacts without an annotation, or with an annotation whose clause is null, add no
			// features.
			if (artifact.getAnnotation() != null) {
				Clause clause = artifact.getAnnotation().getClause();
				if (clause != null) {
                    final Set<IFeature> inCl = clause.getAllFeatures();
					for (IFeature feature : inCl) {
						if (feature instanceof Feature) {
							features.add((Feature) feature);
						} else {
							// A feature that is not a Feature is stored as its negation, so
							// negated uses count as the positive feature; this cast fails if the
							// negation is not a Feature either.
							features.add((Feature) feature.getNegated());
						}
					}
				}
			}
		}
		return features;
	}

}
