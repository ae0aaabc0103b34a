/*
 * Scores how alike the children of a fixed left artifact and a given right artifact are, as a
 * percentage. CountArtifactService sizes both child lists, SimpleMatchService pairs them, and
 * CountMatchesService counts the paired nodes.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;
import at.mivodor.splinter.source.service.artifact.CountArtifactService;

import java.util.Set;

public class ChildSimilarityService implements IService<Double, Artifact> {

	private Artifact left;

	public ChildSimilarityService(Artifact left) {
		this.left = left;
	}

	@Override
	public Double process(Artifact right) {
		CountArtifactService<Artifact> countService = new CountArtifactService<Artifact>();
		int countLeft = countService.process(left.getChildren());
		int countRight = countService.process(right.getChildren());
		// Two childless artifacts count as identical, which also avoids dividing by zero below.
		if (countLeft == 0 && countRight == 0) {
			return 100.0;
		}
		SimpleMatchService simpleMatchService = new SimpleMatchService(left.getChildren());
		Set<MatchArtifact<Artifact>> simpleMatches = simpleMatchService.process(right.getChildren());
		int countCommon = new CountMatchesService().process(simpleMatches);
		// For example, 3 left, 5 right and 2 matched gives 400 / 8 = 50.0.
		return ((200.0 * countCommon) / (countLeft + countRight));
	}

}
