// Stand-in for SPLAR's splar.core.constraints.Assignment (SPLAR is served by no registry).
package splar.core.constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * A (partial) assignment: variables whose value gives their polarity.
 */
public class Assignment {

	private List<BooleanVariableInterface> tuples = new ArrayList<>();

	public List<BooleanVariableInterface> getTuples() {
		return tuples;
	}
}
