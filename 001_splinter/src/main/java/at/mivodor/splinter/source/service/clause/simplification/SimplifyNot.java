/*
 * Applies three one-step rewrites to a negation: the two constants flip to each other's shared
 * instance, and a double negation drops both Nots; any other clause is returned as is.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.service.IFilter;

public class SimplifyNot implements IFilter<Clause> {
    @Override
    public Clause process(Clause input) {
        if (input instanceof NotClause) {
            NotClause not = (NotClause) input;
            Clause notChild = not.getClause();
            //NOT True -> False
            if (notChild instanceof True) {
                return False.getInstance();
            }
            //NOT False -> True
            if (notChild instanceof False) {
                return True.getInstance();
            }
            //NOT NOT A -> A
            if (notChild instanceof NotClause) {
                NotClause internal = (NotClause) notChild;
                // Only one pair of Nots is removed per call, so !!!A becomes !A and !!!!A becomes
                // !!A.
                return internal.getClause();
            }
        }
        return input;
    }
}
