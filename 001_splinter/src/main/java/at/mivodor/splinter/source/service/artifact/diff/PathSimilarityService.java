/*
 * Scores in percent how alike the paths of two artifacts are. Each left path element is paired
 * with the first right element after the last pair that has an equal id, and each pair counts 2
 * against both path lengths. For example, ids [A,B,C] and [A,C] pair A and C, giving 4/5 = 80.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;
import at.mivodor.splinter.source.service.artifact.PathService;

import java.util.List;

public class PathSimilarityService implements IService<Double, Artifact> {
	private Artifact left;
	
	public PathSimilarityService(final Artifact left) {
		this.left = left;
	}

	@Override
	public Double process(final Artifact right) {
		final PathService<Artifact> pathService = new PathService<>();
		final List<Artifact> leftPath = pathService.process(this.left);
		final List<Artifact> rightPath = pathService.process(right);
		double common = 0; 
		int i = 0;
		for (final Artifact l : leftPath) {
			for (int j = i; j < rightPath.size(); j++) {
				Artifact r = rightPath.get(j);
				if (l.getId().equals(r.getId())) {
					common += 2;
					i = j + 1;
					break;
				}
			}
		}
		
		// When both paths are empty this is 0/0, which gives NaN in double arithmetic.
		final double match = common / (leftPath.size() + rightPath.size());
		return (match * 100);
	}
}
