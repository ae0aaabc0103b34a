/*
 * A tree iterator over artifacts that takes each node's children from the artifact itself, with
 * the traversal order given by the IteratorType argument where one is passed.
 */
package at.mivodor.splinter.source.artifacts.iterator;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.utils.iterator.IteratorType;
import at.mivodor.utils.iterator.TreeIterator;

import java.util.Collection;
import java.util.List;

public class ArtifactTreeIterator<T extends IArtifact> extends TreeIterator<T> {

	public ArtifactTreeIterator(T node, IteratorType type) {
		super(node, type);
	}

	public ArtifactTreeIterator(T node) {
		super(node);
	}
	
	public ArtifactTreeIterator(Collection<T> nodes, IteratorType type) {
		super(nodes, type);
	}
	
	public ArtifactTreeIterator(Collection<T> nodes) {
		super(nodes);
	}
	
	@Override
	protected List<T> getChildren(T node) {
		return node.getChildren();
	}

	/**
	 * Removal during traversal is not supported and always throws.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
