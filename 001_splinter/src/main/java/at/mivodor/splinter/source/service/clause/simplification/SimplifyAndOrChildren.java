package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.service.IFilter;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class SimplifyAndOrChildren implements IFilter<Clause> {

    /**
     * Removes one redundant child per call by absorption and returns at once, so repeat the call
     * to remove further children.
     */
    @Override
    public Clause process(Clause input) {
        if (input instanceof AndClause || input instanceof OrClause) {
            LinkedHashSet<Clause> childClauses;
            if (input instanceof AndClause) {
                childClauses = ((AndClause) input).getChildClauses();
            } else {
                childClauses = ((OrClause) input).getChildClauses();
            }
            for (Clause cl1 : childClauses) {
                for (Clause cl2 : childClauses) {
                    // Identity comparison skips pairing a child with itself. Equal distinct
                    // children make the first of them match and be removed.
                    if (cl1 != cl2 && checkExprSubset(cl1, cl2, input)) {
                        return removeChild(input, cl1);
                    }
                }
            }
        }
        return input;
    }

    /**
     * Checks if any condition is satisfied by <code>expr</code> if <code>exprCheckSubset</code> is also satisfied
     */
    private boolean checkExprSubset(Clause expr, Clause exprCheckSubset, Clause parent) {
        //identical expressions imply each other
        if (expr.equals(exprCheckSubset)) {
            return true;
        }
        //conjoined Or-expressions can exclude more condition abstractions
        if (expr instanceof OrClause && exprCheckSubset instanceof OrClause && parent instanceof AndClause) {
            // Under an And, an Or that contains every child of another Or is weaker and can be
            // dropped. Example: (A||B||C) && (A||B) keeps (A||B).
            return (((OrClause) expr).getChildClauses().containsAll(((OrClause) exprCheckSubset).getChildClauses()));
        }
        //disjunctive And-expressions can exclude more condition abstractions
        if (expr instanceof AndClause && exprCheckSubset instanceof AndClause && parent instanceof OrClause) {
            // Under an Or, an And that contains every child of another And is stronger and can be
            // dropped.
            return ((AndClause) expr).getChildClauses().containsAll(((AndClause) exprCheckSubset).getChildClauses());
        }
        //if one expression is an And clause and the other any expression checks if the And clause contains
        //the other expression.
        if (expr instanceof AndClause && parent instanceof OrClause) {
            return ((AndClause) expr).getChildClauses().contains(exprCheckSubset);
        }
        //if one expression is an Or clause and the other any expression checks if the Or clause contains
        //the other expression.
        if (expr instanceof OrClause && parent instanceof AndClause) {
            return ((OrClause) expr).getChildClauses().contains(exprCheckSubset);
        }
        return false;
    }

    private Clause removeChild(Clause input, Clause clause) {
        List<Clause> copy = new LinkedList<>();
        LinkedHashSet<Clause> childClauses;
        if (input instanceof AndClause) {
            childClauses = ((AndClause) input).getChildClauses();
        } else {
            childClauses = ((OrClause) input).getChildClauses();
        }
        copy.addAll(childClauses);
        // LinkedList.remove uses equals, so the first equal child is removed.
        copy.remove(clause);
        if (input instanceof AndClause) {
            return new AndClause(copy);
        } else if (input instanceof OrClause) {
            return new OrClause(copy);
        } else {
            // This branch cannot be reached from process, which only calls removeChild for And or
            // Or inputs.
            throw new RuntimeException("Unknown child of NExpression");
        }
    }
}
