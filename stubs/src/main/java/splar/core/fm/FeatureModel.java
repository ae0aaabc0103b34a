// Stand-in for SPLAR's splar.core.fm.FeatureModel (SPLAR is served by no registry).
package splar.core.fm;

import splar.core.constraints.CNFFormula;
import splar.core.constraints.PropositionalFormula;

/**
 * A feature model held as its CNF: one variable per feature, the clauses of the tree and the
 * cross-tree constraints.
 */
public abstract class FeatureModel {

	protected CNFFormula cnf = new CNFFormula();

	/**
	 * Reads the model from its source.
	 */
	public abstract void loadModel() throws FeatureModelException;

	/**
	 * Adds a cross-tree constraint (a clause over feature IDs).
	 *
	 * @throws IllegalArgumentException if the constraint names an unknown feature.
	 */
	public void addConstraint(PropositionalFormula formula) {
		cnf.addClause(formula.toClause(cnf));
	}

	/**
	 * @return the CNF of the model; feature i (in file order, root first) is variable i+1.
	 */
	public CNFFormula getCNF() {
		return cnf;
	}
}
