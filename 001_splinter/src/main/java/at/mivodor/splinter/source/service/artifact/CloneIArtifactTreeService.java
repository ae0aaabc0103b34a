/*
 * Deep-copies artifact trees without annotations or references: each root is copied with
 * cloneArtifact and every descendant with clone(clonedParent), depth first, so the copies keep the
 * same shape.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Clones an artifact tree. This includes only artifacts.
 */
public class CloneIArtifactTreeService<T extends IArtifact> implements IFilter<Collection<T>> {

	public static <T extends IArtifact> T clone(T input) {
		Set<T> set = new HashSet<>();
		set.add(input);
		
		return clone(set).iterator().next();
	}
	
	public static <T extends IArtifact> Collection<T> clone(Collection<T> input) {
		return new CloneIArtifactTreeService<T>().process(input);
	}
	
	@Override
	public Collection<T> process(Collection<T> input) {
		Set<T> cloned = new HashSet<>();
		
		for (T artifact : input) {
			T clone = artifact.cloneArtifact();
			cloneTree(artifact, clone);
			cloned.add(clone);
		}
		
		return cloned;
	}
	
	/**
	 * Recursion copies each child under its parent's copy, so a parent's copy always exists before
	 * its children are copied.
	 */
	private void cloneTree(T parent, T clonedParent) {
		for (T child : parent.<T>getChildren()) {
			T clone = child.clone(clonedParent);
			cloneTree(child, clone);
		}
	}
}
