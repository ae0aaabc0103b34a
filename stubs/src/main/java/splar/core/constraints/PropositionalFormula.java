// Stand-in for SPLAR's splar.core.constraints.PropositionalFormula (SPLAR is served by no registry).
// Only the clause form that SXFM constraints use is read: "~a or b or ~c" (parentheses allowed).
package splar.core.constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * A named cross-tree constraint in the SXFM syntax: literals joined by "or", '~' negates.
 */
public class PropositionalFormula {

	private String name;
	private List<String> ids = new ArrayList<>();
	private List<Boolean> signs = new ArrayList<>();

	/**
	 * @throws IllegalArgumentException if the formula is no disjunction of literals.
	 */
	public PropositionalFormula(String name, String formula) {
		this.name = name;
		String[] tokens = formula.replaceAll("[()]", " ").replaceAll("~\\s+", "~").trim().split("\\s+");
		if (tokens.length % 2 == 0) {
			throw new IllegalArgumentException("not a clause: " + name + ": " + formula);
		}
		for (int i = 0; i < tokens.length; i++) {
			boolean isOr = tokens[i].equalsIgnoreCase("or");
			boolean positive = !tokens[i].startsWith("~");
			String id = positive ? tokens[i] : tokens[i].substring(1);
			if (isOr != (i % 2 == 1) || id.isEmpty()) {
				throw new IllegalArgumentException("not a clause: " + name + ": " + formula);
			}
			if (!isOr) {
				ids.add(id);
				signs.add(positive);
			}
		}
	}

	/**
	 * @return the clause over the variables of the given CNF.
	 * @throws IllegalArgumentException if a literal names an unknown variable.
	 */
	public CNFClause toClause(CNFFormula cnf) {
		CNFClause clause = new CNFClause();
		for (int i = 0; i < ids.size(); i++) {
			BooleanVariableInterface v = cnf.getVariable(ids.get(i));
			if (v == null) {
				throw new IllegalArgumentException("unknown feature '" + ids.get(i) + "' in constraint " + name);
			}
			clause.addLiteral(new CNFLiteral(v, signs.get(i)));
		}
		return clause;
	}
}
