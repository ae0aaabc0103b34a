/*
 * Computes a percentage similarity for a whole collection of matches. The distinct left and right
 * artifacts are gathered into sets and counted with CountArtifactService. Matched nodes are
 * counted with CountMatchesService, and the result is 200 × common / (left + right).
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;
import at.mivodor.splinter.source.service.artifact.CountArtifactService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MatchRationService implements IService<Double, Collection<MatchArtifact<Artifact>>> {

	@Override
	public Double process(Collection<MatchArtifact<Artifact>> matches) {
		CountArtifactService<Artifact> countService = new CountArtifactService<Artifact>();
		int countLeft = countService.process(this.getLeftRoots(matches));
		int countRight = countService.process(this.getRigthRoots(matches));
		// An empty collection, or one with no sides on either end, scores 100 and avoids dividing
		// by zero.
		if (countLeft == 0 && countRight == 0) {
			return 100.0;
		}
		int countCommon = new CountMatchesService().process(matches);
		return ((200.0 * countCommon) / (countLeft + countRight));
	}
	
	private Set<Artifact> getLeftRoots(Collection<MatchArtifact<Artifact>> matches) {
		// The set counts an artifact appearing in several matches once; null left sides are
		// skipped.
		Set<Artifact> leftRoots = new HashSet<>();
		for (MatchArtifact<Artifact> match : matches) {
			if (match.getLeftArtifact() != null) {
				leftRoots.add(match.getLeftArtifact());
			}
		}
		return leftRoots;
	}
	
	private Set<Artifact> getRigthRoots(Collection<MatchArtifact<Artifact>> matches) {
		Set<Artifact> rigthRoots = new HashSet<>();
		for (MatchArtifact<Artifact> match : matches) {
			if (match.getRightArtifact() != null) {
				rigthRoots.add(match.getRightArtifact());
			}
		}
		return rigthRoots;
	}

}
