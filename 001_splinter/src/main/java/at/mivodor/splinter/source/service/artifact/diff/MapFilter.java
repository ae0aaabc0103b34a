/*
 * Finds the artifact in mapTo whose id equals the input's, clones it with its annotation, and adds
 * clones of counterparts for the input's direct children. A counterpart is an exact id match among
 * the mapped artifact's children, or else the best-scoring candidate from a breadth-first search
 * below them.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IFilter;
import at.mivodor.utils.iterator.IteratorType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class MapFilter implements IFilter<Artifact>{
	private static final int CHILD_MATCH_WEIGTH = 2;
	private static final int PATH_MATCH_WEIGTH = 1;

	private Set<Artifact> mapTo;

	public MapFilter(Set<Artifact> mapTo) {
		this.mapTo = mapTo;
	}

	@Override
	public Artifact process(Artifact input) {
		for (Artifact a : this.mapTo) {
			if (a.getId().equals(input.getId())) {
				return this.processTree(a, input);
			}
		}
		// Returns null when no artifact in mapTo has the input's id.
		return null;
	}

	private Artifact processTree(Artifact a, Artifact in) {
		Artifact clone = a.cloneArtifact();
		clone.setAnnotation(a.getAnnotation());
		this.processTree(a, in, clone);
		return clone;
	}

	private void processTree(Artifact a, Artifact in, Artifact parent) {
		// Only direct children of the input are visited; there is no recursion into grandchildren.
		for (Artifact child : in.getChildren()) {
			Artifact found = this.find(a.getChildren(), child);
			if (found != null) {
				Artifact clone = found.clone(parent);
				clone.setAnnotation(found.getAnnotation());
			}
		}
	}

	private Artifact find(List<Artifact> artifacts, Artifact toFind) {
		for (Artifact a : artifacts) {
			if (a.getId().equals(toFind.getId())) {
				return a;
			}
		}
		Set<Artifact> candidates = this.findCandidates(artifacts, toFind);
		Artifact bestMatch = null;
		double best = 0;
		for (Artifact candidate : candidates) {
			double childMatch = this.childMatch(candidate, toFind);
			double pathMatch = this.pathMatch(candidate, toFind);
			// Weighted mean, with child match counted twice: child 60, path 30 gives (120 + 30) /
			// 3 = 50.
			double match = ((CHILD_MATCH_WEIGTH * childMatch) + (PATH_MATCH_WEIGTH * pathMatch))/(CHILD_MATCH_WEIGTH + PATH_MATCH_WEIGTH);
			// Strict comparison keeps the first best candidate on ties, and HashSet order is
			// unspecified.
			if (best < match) {
				best = match;
				bestMatch = candidate;
			}
		}
		return bestMatch;
	}

	private Set<Artifact> findCandidates(List<Artifact> artifacts, Artifact toFind) {
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifacts, IteratorType.BFS);
		Set<Artifact> candidates = new HashSet<>();
		while (it.hasNext()) {
			Artifact a = it.next();
			if (a.getId().equals(toFind.getId())) {
				candidates.add(a);
			}
		}
		return candidates;
	}

	private double childMatch(Artifact a, Artifact toFind) {
		return 0.0;
	}

	private double pathMatch(Artifact a, Artifact toFind) {
		return 0.0;
	}

}
