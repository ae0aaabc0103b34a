/*
 * Counts how many match nodes, walked with ArtifactTreeIterator from the given collection, have
 * both a left and a right artifact. The similarity services use this count as the numerator of
 * their percentage.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;

public class CountMatchesService implements IService<Integer, Collection<MatchArtifact<Artifact>>> {

	@Override
	public Integer process(Collection<MatchArtifact<Artifact>> matches) {
		int countCommon = 0;
		ArtifactTreeIterator<MatchArtifact<Artifact>> it = new ArtifactTreeIterator<MatchArtifact<Artifact>>(matches);
		while (it.hasNext()) {
			MatchArtifact<Artifact> ma =  it.next();
			if (ma.isMatched()) {
				countCommon++;
			}
		}
		return countCommon;
	}
	
}
