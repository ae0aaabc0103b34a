// Stand-in for SPLAR's splar.core.constraints.BooleanVariableInterface (SPLAR is served by no registry).
package splar.core.constraints;

/**
 * A propositional variable: a feature of a feature model or a variable of a CNF.
 */
public interface BooleanVariableInterface {

	/**
	 * @return the ID of the variable (the feature ID or the DIMACS name).
	 */
	String getID();

	/**
	 * @return the value of the variable in an assignment: 1 selected, -1 deselected, 0 unassigned.
	 */
	int getValue();
}
