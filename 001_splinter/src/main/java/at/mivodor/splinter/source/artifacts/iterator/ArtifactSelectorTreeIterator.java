/*
 * Filters a tree traversal so that only artifacts accepted by the selector are returned. hasNext
 * pulls nodes from the underlying iterator until one passes and buffers it in next; next hands out
 * the buffered node and records it for last.
 */
package at.mivodor.splinter.source.artifacts.iterator;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.artifact.ArtifactSelector;
import at.mivodor.utils.iterator.IteratorType;

import java.util.Collection;

public class ArtifactSelectorTreeIterator<T extends Artifact> extends ArtifactTreeIterator<T> {

	private final ArtifactSelector selector;
	private T next;
	private T last;
	
	public ArtifactSelectorTreeIterator(T node, IteratorType type, ArtifactSelector selector) {
		super(node, type);
		this.selector = selector;
	}

	public ArtifactSelectorTreeIterator(T node, ArtifactSelector selector) {
		super(node);
		this.selector = selector;
	}

	public ArtifactSelectorTreeIterator(Collection<T> nodes, IteratorType type, ArtifactSelector selector) {
		super(nodes, type);
		this.selector = selector;
	}

	public ArtifactSelectorTreeIterator(Collection<T> nodes, ArtifactSelector selector) {
		super(nodes);
		this.selector = selector;
	}
	
	@Override
	public boolean hasNext() {
		// A node already buffered is reported again, so repeated hasNext calls skip no nodes.
		if (this.next != null) {
			return true;
		}
		while (super.hasNext()) {
			T next = super.next();
			if (this.selector.selectArtifact(next)) {
				this.next = next;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public T next() {
		// Once the tree is exhausted, next returns null rather than throwing.
		hasNext();
		T next = this.next;
		this.next = null;
		this.last = next;
		return next;
	}
	
	@Override
	public T last() {
		return last;
	}
}
