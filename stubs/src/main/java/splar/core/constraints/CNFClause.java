// Stand-in for SPLAR's splar.core.constraints.CNFClause (SPLAR is served by no registry).
package splar.core.constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * A disjunction of literals.
 */
public class CNFClause {

	private List<CNFLiteral> literals = new ArrayList<>();

	public void addLiteral(CNFLiteral literal) {
		literals.add(literal);
	}

	public List<CNFLiteral> getLiterals() {
		return literals;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (CNFLiteral l : literals) {
			if (sb.length() > 0) {
				sb.append(" or ");
			}
			sb.append(l);
		}
		return sb.toString();
	}
}
