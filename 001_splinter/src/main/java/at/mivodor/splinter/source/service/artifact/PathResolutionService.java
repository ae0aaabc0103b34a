/*
 * Finds, in one or more artifact trees, the node that best matches a path of artifacts, such as a
 * root-to-node list that may come from another tree. The path is followed level by level. At each
 * step the candidates, first the roots and then the children of the previous pick, are scored
 * against the path element by getSimilarity. The highest scorer is taken.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A service to find an (equivalent) artifact at a certain path in an artifact tree.
 * 
 * The similarity of two artifacts is only meaningful for paths in one artifact tree.
 */
public class PathResolutionService<T extends IArtifact> implements IService<T, List<T>> {

	private Collection<T> artifacts;
	
	public PathResolutionService(T artifact) {
		artifacts = new LinkedList<>();
		artifacts.add(artifact);
	}
	
	public PathResolutionService(Collection<T> artifacts) {
		this.artifacts = artifacts;
	}
	
	public static <T extends IArtifact> T findArtifact(T artifact, List<T> path) {
		return new PathResolutionService<T>(artifact).process(path);
	}
	
	public static <T extends IArtifact> T findArtifact(Collection<T> artifacts, List<T> path)  {
		return new PathResolutionService<T>(artifacts).process(path);
	}
	
	@Override
	public T process(List<T> path) {
		return findArtifact(artifacts, path, 0);
	}
	
	private T findArtifact(Collection<T> artifacts, List<T> path, int index) {
		if (index >= path.size()) {
			return null;
		}
		
		T next = path.get(index);
		
		// Starts at 0 with a strict greater-than, so a candidate scoring 0 is never picked and on
		// ties the first candidate wins.
		T bestCandiate = null;
		double bestSimilarity = 0;
		
		for (T candidate : artifacts) {
			double similatiry = getSimilarity(next, candidate);
			
			if (similatiry > bestSimilarity) {
				bestSimilarity = similatiry;
				bestCandiate = candidate;
			}
			
			// 1.0 is the highest possible score, so nothing later can beat it.
			if (similatiry >= 1) {
				break;
			}
		}
		
		if (bestCandiate != null) {
			if ((index + 1) >= path.size()) {
				return bestCandiate;
			}
			// No backtracking: if the path cannot be continued below the best candidate, null is
			// returned rather than trying runner-up candidates.
			T found = findArtifact(bestCandiate.getChildren(), path, index + 1);
			
			if (found != null) {
				return found;
			}
		}

		
		return null;
	}
	
	/**
	 * Four criteria worth 0.25 each, and different classes give 0. Example: same class, id and
	 * type but different properties and references scores 0.5.
	 */
	private double getSimilarity(T first, T second) {
		double sim = 0.0;
		
		if (first.getClass() != second.getClass()) {
			return sim;
		}
		
		if (first.getId().equals(second.getId())) {
			sim += 0.25;
		}
		
		if (first.getType().equals(second.getType())) {
			sim += 0.25;
		}
		
		if (first.getProperties().equals(second.getProperties())) {
			sim += 0.25;
		}
		
		if (first instanceof Artifact) {
			Artifact firstArtifact = (Artifact) first;
			Artifact secondArtifact = (Artifact) second;
			
			Set<ArtifactCrossReference> ref1 = new HashSet<ArtifactCrossReference>();
			Set<ArtifactCrossReference> ref2 = new HashSet<ArtifactCrossReference>();
			
			// Copied into sets so reference order and duplicates do not matter.
			ref1.addAll(firstArtifact.getReferences());
			ref2.addAll(secondArtifact.getReferences());
			
			// equal references
			if (ref1.equals(ref2)) {
				sim += 0.25;
			}
		} else if (first instanceof AnnotationArtifact) {
			AnnotationArtifact firstAnnotation = (AnnotationArtifact) first;
			AnnotationArtifact secondAnnotation = (AnnotationArtifact) second;
			
			if (firstAnnotation.getClause().equals(secondAnnotation.getClause())) {
				sim += 0.25;
			}
		}
		
		return sim;
	}
	
}
