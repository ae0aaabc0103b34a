// Stand-in for SPLAR's splar.core.heuristics.VariableOrderingHeuristicsManager (SPLAR is served by no registry).
package splar.core.heuristics;

import java.util.HashMap;
import java.util.Map;

/**
 * The single registry of heuristics by name.
 */
public class VariableOrderingHeuristicsManager {

	private static VariableOrderingHeuristicsManager manager;

	private Map<String, VariableOrderingHeuristic> heuristics = new HashMap<>();

	private VariableOrderingHeuristicsManager() {
	}

	/**
	 * @return the manager (created on the first call, the same one afterwards).
	 */
	public static synchronized VariableOrderingHeuristicsManager createHeuristicsManager() {
		if (manager == null) {
			manager = new VariableOrderingHeuristicsManager();
		}
		return manager;
	}

	public synchronized void registerHeuristic(String name, VariableOrderingHeuristic heuristic) {
		heuristics.put(name, heuristic);
	}

	public synchronized VariableOrderingHeuristic getHeuristic(String name) {
		return heuristics.get(name);
	}
}
