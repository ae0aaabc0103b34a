package at.mivodor.utils.iterator;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks a tree from one or more start nodes, which are returned too, at relative depth 0. The
 * default order is DFS (pre-order).
 * 
 * The children of a node are fetched only when next() moves past it, never in hasNext() or in the
 * next() that returns the node. So skipChildren() after next() prunes them, even with hasNext()
 * called in between, and callers may change the tree of the node last returned during the walk.
 */
public abstract class TreeIterator<T> implements Iterator<T> {

	private final IteratorType type;
	/**
	 * No visited set: a node under two parents is returned twice, and a cycle makes the walk
	 * endless; graphs need GraphIterator.
	 */
	private final LinkedList<Entry<T>> open = new LinkedList<>();
	private Entry<T> last;
	private boolean expandLast;

	public TreeIterator(T node, IteratorType type) {
		// A null start node yields nothing.
		this(node == null ? Collections.<T>emptyList() : Collections.singletonList(node), type);
	}

	public TreeIterator(T node) {
		this(node, IteratorType.DFS);
	}

	public TreeIterator(Collection<T> nodes, IteratorType type) {
		this.type = type;
		add(nodes, 0);
	}

	public TreeIterator(Collection<T> nodes) {
		this(nodes, IteratorType.DFS);
	}

	protected abstract List<T> getChildren(T node);

	/**
	 * Does not fetch the children of the node last returned for good, so a later skipChildren()
	 * still prunes them.
	 */
	@Override
	public boolean hasNext() {
		if (!open.isEmpty()) {
			return true;
		}
		if (expandLast) {
			List<T> children = getChildren(last.node);
			// Only tells whether children exist; they are added in next().
			return children != null && !children.isEmpty();
		}
		return false;
	}

	/**
	 * Uses no overridable method to find the next node, since subclasses override hasNext() and
	 * next() and call each other's super versions.
	 */
	@Override
	public T next() {
		// Must come before the removal, so in DFS the children of last come before its siblings.
		expand();
		if (open.isEmpty()) {
			throw new NoSuchElementException();
		}
		last = open.removeFirst();
		expandLast = true;
		return last.node;
	}

	/**
	 * @return the node last returned by next(), or null before the first call
	 */
	public T last() {
		return last == null ? null : last.node;
	}

	/**
	 * The children of the node last returned by next() are not visited.
	 */
	public void skipChildren() {
		expandLast = false;
	}

	/**
	 * @return the depth of last() below its start node, which has depth 0
	 */
	public int getRelativeDepth() {
		// 0 also before the first next().
		return last == null ? 0 : last.depth;
	}

	private void expand() {
		if (expandLast) {
			expandLast = false;
			List<T> children = getChildren(last.node);
			if (children != null) {
				// Children sit one below their parent: start 0, child 1, grandchild 2.
				add(children, last.depth + 1);
			}
		}
	}

	private void add(Collection<T> nodes, int depth) {
		if (type == IteratorType.BFS) {
			for (T n : nodes) {
				open.addLast(new Entry<>(n, depth));
			}
		} else {
			// Pushed in reverse, so the first child is walked first.
			ListIterator<T> it = new LinkedList<>(nodes).listIterator(nodes.size());
			while (it.hasPrevious()) {
				open.addFirst(new Entry<>(it.previous(), depth));
			}
		}
	}

	private static class Entry<T> {
		private final T node;
		private final int depth;

		private Entry(T node, int depth) {
			this.node = node;
			this.depth = depth;
		}
	}
}
