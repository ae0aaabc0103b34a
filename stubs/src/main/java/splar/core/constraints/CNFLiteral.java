// Stand-in for SPLAR's splar.core.constraints.CNFLiteral (SPLAR is served by no registry).
package splar.core.constraints;

/**
 * A variable or its negation inside a {@link CNFClause}.
 */
public class CNFLiteral {

	private BooleanVariableInterface variable;
	private boolean positive;

	public CNFLiteral(BooleanVariableInterface variable, boolean positive) {
		this.variable = variable;
		this.positive = positive;
	}

	public boolean isPositive() {
		return positive;
	}

	public BooleanVariableInterface getVariable() {
		return variable;
	}

	@Override
	public String toString() {
		return (positive ? "" : "~") + variable.getID();
	}
}
