/*
 * Rebuilds an And node from its own child list, so its only effect is what the AndClause
 * constructor does with that list; other clauses pass through unchanged.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.service.IFilter;

public class CombineAnd implements IFilter<Clause> {

	@Override
	public Clause process(Clause input) {
		if (input instanceof AndClause) {
			AndClause and = (AndClause) input;
			return new AndClause(and.getChildClauses());
		}
		return input;
	}

}
