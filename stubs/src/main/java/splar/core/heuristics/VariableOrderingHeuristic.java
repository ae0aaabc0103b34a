// Stand-in for SPLAR's splar.core.heuristics.VariableOrderingHeuristic (SPLAR is served by no registry).
package splar.core.heuristics;

/**
 * A named variable ordering for a BDD. The stand-in reasoner counts with SAT4J and needs no
 * ordering, so a heuristic only has its name. Creating one registers it with the
 * {@link VariableOrderingHeuristicsManager} under that name.
 */
public abstract class VariableOrderingHeuristic {

	protected VariableOrderingHeuristic(String name) {
		VariableOrderingHeuristicsManager.createHeuristicsManager().registerHeuristic(name, this);
	}
}
