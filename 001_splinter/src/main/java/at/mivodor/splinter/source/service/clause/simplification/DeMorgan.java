/*
 * Rewrites a negated And or Or one level deep by De Morgan's laws, wrapping each direct child in a
 * new NotClause and swapping the operator. The new negations are not rewritten further, and any
 * other clause is returned as the same object.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.service.IFilter;

import java.util.LinkedList;
import java.util.List;

public class DeMorgan implements IFilter<Clause> {

    @Override
    public Clause process(Clause input) {
        // !(A && B) = !A || !B
        if (input instanceof NotClause) {
            NotClause not = (NotClause) input;
            Clause e = not.getClause();
            // Example: !(A && B && C) becomes !A || !B || !C, with the children kept in the And
            // clause's iteration order.
            if (e instanceof AndClause) {
                AndClause internal = (AndClause) e;
                List<Clause> morganed = new LinkedList<>();
                for (final Clause expr : internal.getChildClauses()) { // put NOTs on all of internal's children
                    morganed.add(new NotClause(expr));
                }
                return new OrClause(morganed);
            } else if (e instanceof OrClause) {
                // Dual case: !(A || B) becomes !A && !B.
                OrClause internal = (OrClause) e;
                List<Clause> morganed = new LinkedList<>();
                for (final Clause expr : internal.getChildClauses()) { // put NOTs on all of internal's children
                    morganed.add(new NotClause(expr));
                }
                return new AndClause(morganed);
            }
        }
        return input;
    }
}
