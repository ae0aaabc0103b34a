// Stand-in for SPLAR's splar.core.constraints.BooleanVariable (SPLAR is served by no registry).
package splar.core.constraints;

/**
 * A named propositional variable. One object per variable, so identity equality is used.
 */
public class BooleanVariable implements BooleanVariableInterface {

	private String id;

	public BooleanVariable(String id) {
		this.id = id;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public int getValue() {
		// a variable of a model is unassigned
		return 0;
	}

	@Override
	public String toString() {
		return id;
	}
}
