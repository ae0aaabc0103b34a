package at.mivodor.utils.iterator;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Walks a graph from one or more start nodes, which are returned too. The default order is DFS
 * (pre-order). Every node is returned at most once, compared by identity, since the graphs have
 * cycles.
 * 
 * As in TreeIterator, the next nodes of a node are fetched only when next() moves past it, so
 * skipChildren() after next() keeps the walk from following them. The start collection and the
 * lists of next nodes are copied when read, so callers may change them during the walk.
 */
public abstract class GraphIterator<T> implements Iterator<T> {

	private final IteratorType type;
	private final LinkedList<T> open = new LinkedList<>();
	/**
	 * Identity, not equals: two equal but distinct nodes are both returned.
	 */
	private final Set<T> visited = Collections.newSetFromMap(new IdentityHashMap<>());
	private T last;
	/**
	 * True while the next nodes of last are still to be added to open.
	 */
	private boolean expandLast;

	public GraphIterator(T node, IteratorType type) {
		// A null start node yields nothing.
		this(node == null ? Collections.emptyList() : Collections.singletonList(node), type);
	}

	public GraphIterator(T node) {
		this(node, IteratorType.DFS);
	}

	/**
	 * Takes a Collection<?>: SystemDependecyGraphIterator hands over its graph's List<EntryNode>
	 * while its T is only bounded by the node type. The elements must be of type T.
	 */
	@SuppressWarnings("unchecked")
	public GraphIterator(Collection<?> nodes, IteratorType type) {
		this.type = type;
		// Unchecked; a wrong element type fails only where a node is used as T.
		add((Collection<T>) nodes);
	}

	public GraphIterator(Collection<?> nodes) {
		this(nodes, IteratorType.DFS);
	}

	protected abstract List<T> getNextNodes(T node);

	@Override
	public boolean hasNext() {
		// A node can be pushed several times before it is reached; visited copies are dropped so
		// hasNext() does not report a node next() would skip.
		dropVisited();
		if (!open.isEmpty()) {
			return true;
		}
		// Only looks at the next nodes without adding them, so skipChildren() after hasNext()
		// still prunes. getNextNodes may then be called twice for the same node.
		if (expandLast) {
			List<T> nodes = getNextNodes(last);
			if (nodes != null) {
				for (T n : nodes) {
					if (!visited.contains(n)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uses no overridable method to find the next node, so that subclasses may override hasNext()
	 * and next().
	 */
	@Override
	public T next() {
		if (expandLast) {
			expandLast = false;
			List<T> nodes = getNextNodes(last);
			if (nodes != null) {
				add(nodes);
			}
		}
		dropVisited();
		if (open.isEmpty()) {
			throw new NoSuchElementException();
		}
		last = open.removeFirst();
		// Marked when returned, not when pushed, so a node reached along several paths is returned
		// at its first place in DFS order.
		visited.add(last);
		expandLast = true;
		return last;
	}

	/**
	 * The next nodes of the node last returned by next() are not followed from it.
	 */
	public void skipChildren() {
		expandLast = false;
	}

	private void dropVisited() {
		while (!open.isEmpty() && visited.contains(open.getFirst())) {
			open.removeFirst();
		}
	}

	private void add(Collection<T> nodes) {
		if (type == IteratorType.BFS) {
			open.addAll(nodes);
		} else {
			// Pushed in reverse, so the first next node is walked first.
			ListIterator<T> it = new LinkedList<>(nodes).listIterator(nodes.size());
			while (it.hasPrevious()) {
				open.addFirst(it.previous());
			}
		}
	}
}
