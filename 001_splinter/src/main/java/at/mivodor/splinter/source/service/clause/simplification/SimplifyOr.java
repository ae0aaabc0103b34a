package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.service.IFilter;

import java.util.LinkedList;
import java.util.List;

public class SimplifyOr implements IFilter<Clause> {

    /**
     * Mirror of SimplifyAnd: only the first rule matching a child in iteration order is applied
     * per call.
     */
    @Override
    public Clause process(Clause input) {
        if (input instanceof OrClause) {
            OrClause or = (OrClause) input;
            //search for clauses exclusive for OrClauses
            for (Clause expr : or.getChildClauses()) {
                // True || (...) -> True
                if (expr instanceof True) {
                    return True.getInstance();
                }
                //remove all False clauses from OrClause
                if (expr instanceof False) {
                    // Returning here skips the True and tautology checks for this pass, even if a
                    // later child would make the whole Or True.
                    return copyWithoutFalse(or);
                }
                //whole OrClause is True
                if (expr instanceof NotClause) {
                    Clause notChild = ((NotClause) expr).getClause();
                    //A or NOT A is true equals True
                    for (Clause child : or.getChildClauses()) {
                        // Only literally equal children count, so logically equivalent forms of A
                        // are not detected.
                        if (child.equals(notChild)) {
                            return True.getInstance();
                        }
                    }
                }
            }
        }
        return input;
    }

    /**
     * copies an OrClause and leave the False clauses out of the new copy
     *
     * @param input OrClause which should be processed
     * @return copy of the input OrClause without False clause
     */
    private Clause copyWithoutFalse(OrClause input) {
        List<Clause> copy = new LinkedList<>();
        for (Clause expr : input.getChildClauses()) {
            if (!(expr instanceof False)) {
                copy.add(expr);
            }
        }
        // An Or made only of False clauses collapses to False instead of an empty Or.
        if (copy.isEmpty()) {
            //just a False clause remained in the OrClause, in that case return the False clause instead
            return False.getInstance();
        }
        return new OrClause(copy);
    }
}
