/*
 * Rebuilds an Or node from its own child list, so its only effect is what the OrClause constructor
 * does with that list; other clauses pass through unchanged.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.service.IFilter;

public class CombineOr implements IFilter<Clause> {

	@Override
	public Clause process(Clause input) {
		if (input instanceof OrClause) {
			OrClause or = (OrClause) input;
			return new OrClause(or.getChildClauses());
		}
		return input;
	}

}
