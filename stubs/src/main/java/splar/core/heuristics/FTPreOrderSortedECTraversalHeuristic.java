// Stand-in for SPLAR's splar.core.heuristics.FTPreOrderSortedECTraversalHeuristic (SPLAR is served by no registry).
package splar.core.heuristics;

import splar.core.fm.FeatureModel;

/**
 * Pre-order feature-tree ordering; here only a name registered with the manager.
 */
public class FTPreOrderSortedECTraversalHeuristic extends VariableOrderingHeuristic {

	/**
	 * @param fm ignored
	 * @param sortType ignored
	 */
	public FTPreOrderSortedECTraversalHeuristic(String name, FeatureModel fm, int sortType) {
		super(name);
	}
}
