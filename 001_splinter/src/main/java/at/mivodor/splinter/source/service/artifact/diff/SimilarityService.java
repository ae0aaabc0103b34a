/*
 * Combines path, child and id similarity of two artifacts into their plain average, each weighted
 * equally; MatchService uses it to set the similarity of newly matched nodes.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;

public class SimilarityService implements IService<Double, Artifact> {
	private Artifact left;
	
	public SimilarityService(final Artifact left) {
		this.left = left;
	}

	@Override
	public Double process(final Artifact right) {
		double pathMatch = new PathSimilarityService(this.left).process(right);
		final double childMatch = new ChildSimilarityService(this.left).process(right);
		final double idMatch = new IDSimilarityService(this.left).process(right);
		// Example: path 80, child 60 and id 100 average to 80.
		double similarity = (pathMatch + childMatch + idMatch) / 3;
		if (similarity > 100) {
			System.err.println("Similarity greater than 100%.");
			pathMatch = new PathSimilarityService(this.left).process(right);
		}
		
		return similarity;
	}
}
