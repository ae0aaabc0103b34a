// Stand-in for SPLAR's splar.plugins.reasoners.bdd.javabdd.FMReasoningWithBDD (SPLAR is served by no registry).
// Counts valid configurations exactly with SAT4J's SolutionCounter over the model's CNF instead of a BDD.
package splar.plugins.reasoners.bdd.javabdd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sat4j.core.VecInt;
import org.sat4j.minisat.SolverFactory;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;
import org.sat4j.specs.TimeoutException;
import org.sat4j.tools.SolutionCounter;

import splar.core.constraints.Assignment;
import splar.core.constraints.BooleanVariableInterface;
import splar.core.constraints.CNFClause;
import splar.core.constraints.CNFFormula;
import splar.core.fm.FeatureModel;
import splar.core.heuristics.VariableOrderingHeuristic;

/**
 * Counts the configurations of a loaded feature model: assignments to all its features that
 * satisfy the tree and the constraints. The count is done in {@link #init()}.
 */
public class FMReasoningWithBDD extends ReasoningWithBDD {

	private FeatureModel fm;
	private int maxBuildMillis;
	private double count = -1;

	/**
	 * @param heuristic ignored
	 * @param nodeTableSize ignored
	 * @param cacheSize ignored
	 * @param maxBuildMillis time limit of each SAT4J call while counting
	 * @param ordering ignored
	 */
	public FMReasoningWithBDD(FeatureModel fm, VariableOrderingHeuristic heuristic, int nodeTableSize, int cacheSize,
			int maxBuildMillis, String ordering) {
		this.fm = fm;
		this.maxBuildMillis = maxBuildMillis;
	}

	/**
	 * @throws TimeoutException if counting runs over the time limit.
	 */
	@Override
	public void init() throws TimeoutException {
		CNFFormula cnf = fm.getCNF();
		List<BooleanVariableInterface> variables = cnf.getVariables();
		ISolver solver = SolverFactory.newDefault();
		solver.newVar(variables.size());
		solver.setTimeoutMs(maxBuildMillis);
		Map<BooleanVariableInterface, Integer> nrs = new HashMap<>();
		for (BooleanVariableInterface v : variables) {
			nrs.put(v, nrs.size() + 1);
		}
		Set<Integer> used = new HashSet<>();
		try {
			for (CNFClause c : cnf.getClauses()) {
				int[] clause = new int[c.getLiterals().size()];
				for (int i = 0; i < clause.length; i++) {
					int nr = nrs.get(c.getLiterals().get(i).getVariable());
					used.add(nr);
					clause[i] = c.getLiterals().get(i).isPositive() ? nr : -nr;
				}
				solver.addClause(new VecInt(clause));
			}
			// a variable in no clause is free; (v or ~v) makes SAT4J count it
			for (int nr = 1; nr <= variables.size(); nr++) {
				if (!used.contains(nr)) {
					solver.addClause(new VecInt(new int[] { nr, -nr }));
				}
			}
		} catch (ContradictionException e) {
			count = 0;
			return;
		}
		// SolutionCounter finds solutions one by one, so run time grows with the count, unlike
		// SPLAR's BDD count, and a large model may reach the time limit.
		count = new SolutionCounter(solver).countSolutions();
	}

	@Override
	public double countValidConfigurations() {
		return count;
	}

	/**
	 * Not supported by the stand-in.
	 */
	@Override
	public Iterator<Assignment> iterateOverValidConfigurations() {
		throw new UnsupportedOperationException("iterating over configurations is not supported by this stand-in");
	}
}
