package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.service.IFilter;

import java.util.LinkedList;
import java.util.List;

public class SimplifyAnd implements IFilter<Clause> {

    /**
     * Only one rule is applied per call, the first matching child in iteration order, so the
     * filter must be repeated until nothing changes.
     */
    @Override
    public Clause process(Clause input) {
        if (input instanceof AndClause) {
            AndClause and = (AndClause) input;
            //search for clauses exclusive for AndClauses
            for (Clause expr : and.getChildClauses()) {
                //remove True clauses from an AndClause
                if (expr instanceof True) {
                    // Returning here skips the False and contradiction checks for this pass, even
                    // if a False child comes later.
                    return copyWithoutTrue(and);
                }
                //whole AndClause is False
                if (expr instanceof False) {
                    return False.getInstance();
                }
                //A and NOT A is false, therefore whole AndClause is False
                if (expr instanceof NotClause) {
                    Clause notChild = ((NotClause) expr).getClause();
                    for (Clause child : and.getChildClauses()) {
                        // Equality of the negated child is the test, so the contradiction is found
                        // only when A and NOT A are literally equal clauses, not logically
                        // equivalent ones.
                        if (child.equals(notChild)) {
                            return False.getInstance();
                        }
                    }
                }
            }
        }
        return input;
    }

    /**
     * copies an AndClause and leave the True clauses out of the new copy
     *
     * @param input AndClause which should be processed
     * @return copy of the input AndClause without True clause
     */
    private Clause copyWithoutTrue(AndClause input) {
        List<Clause> copy = new LinkedList<>();
        for (Clause expr : input.getChildClauses()) {
            if (!(expr instanceof True)) {
                copy.add(expr);
            }
        }
        // An And made only of True clauses collapses to True instead of an empty And.
        if (copy.isEmpty()) {
            //just a True clause remained in the AndClause, in that case return the True clause instead
            return True.getInstance();
        }
        return new AndClause(copy);
    }
}
