/*
 * Collapses an And or Or clause that holds a single child into that child, leaving every other
 * clause, including empty And or Or clauses, as the same object.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.service.IFilter;

/**
 * If an And|Or Clause has only one child, return that child clause
 */
public class SimplifyAndOr implements IFilter<Clause> {
    @Override
    public Clause process(Clause input) {
        if (input instanceof AndClause) {
            AndClause and = (AndClause) input;
            if (and.getChildClauses().size() == 1) {
                // The child object itself is returned, so an And holding only A yields A.
                return and.getChildClauses().iterator().next();
            }
        } else if (input instanceof OrClause) {
            OrClause or = (OrClause) input;
            if (or.getChildClauses().size() == 1) {
                return or.getChildClauses().iterator().next();
            }
        }
        return input;
    }
}
