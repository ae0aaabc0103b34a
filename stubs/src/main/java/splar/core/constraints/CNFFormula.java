// Stand-in for SPLAR's splar.core.constraints.CNFFormula (SPLAR is served by no registry).
package splar.core.constraints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CNF: its variables in order (variable i has number i+1) and its clauses in order.
 */
public class CNFFormula {

	private List<BooleanVariableInterface> variables = new ArrayList<>();
	private Map<String, BooleanVariableInterface> byId = new HashMap<>();
	private List<CNFClause> clauses = new ArrayList<>();

	/**
	 * Adds a variable; returns false (and adds nothing) when its ID is taken.
	 */
	public boolean addVariable(BooleanVariableInterface variable) {
		if (byId.containsKey(variable.getID())) {
			return false;
		}
		byId.put(variable.getID(), variable);
		variables.add(variable);
		return true;
	}

	public BooleanVariableInterface getVariable(String id) {
		return byId.get(id);
	}

	public List<BooleanVariableInterface> getVariables() {
		return variables;
	}

	public void addClause(CNFClause clause) {
		clauses.add(clause);
	}

	public List<CNFClause> getClauses() {
		return clauses;
	}

	public int countVariables() {
		return variables.size();
	}

	public int countClauses() {
		return clauses.size();
	}
}
