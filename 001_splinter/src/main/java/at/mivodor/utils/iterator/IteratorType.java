package at.mivodor.utils.iterator;

/**
 * The order of a tree or graph walk: DFS is pre-order depth first with children in list order, BFS
 * is level order.
 */
public enum IteratorType {
	/**
	 * Any value other than BFS is walked as DFS.
	 */
	DFS, BFS
}
