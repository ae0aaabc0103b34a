/*
 * Multiplies out one level of mixed And/Or nesting: an Or with And children becomes an And of Or
 * clauses, and an And with Or children becomes an Or of And clauses. Both branches build a list of
 * combinations, one per future inner clause, by walking the children in order and forming a cross
 * product. Only direct children are expanded; deeper clauses are carried over untouched.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.service.IFilter;

import java.util.LinkedList;
import java.util.List;

/**
 * Distributive rule: A || (B && C) == (A || B) && (A || C)
 */
public class Distributive implements IFilter<Clause> {

    @Override
    public Clause process(Clause input) {
        //A || (B && C) -> (A || B) && (A || C)
        if (input instanceof OrClause) {
            OrClause or = (OrClause) input;
            boolean containsAnd = false;
            // Starts empty; the first child seeds it, and each later child either extends or
            // multiplies it.
            List<List<Clause>> combinations = new LinkedList<>();
            for (Clause child : or.getChildClauses()) {
                if (child instanceof AndClause) {
                    containsAnd = true;
                    // Collects the next generation so the old combinations stay intact while they
                    // are being read.
                    List<List<Clause>> newCombinations = new LinkedList<>();
                    //create new combinations list for each child clause of the internal And clause and the old
                    //combinations
                    for (Clause andChild : ((AndClause) child).getChildClauses()) {
                        if (combinations.isEmpty()) {
                            List<Clause> combi = new LinkedList<>();
                            combi.add(andChild);
                            newCombinations.add(combi);
                        } else {
                            // Each existing combination is paired with each And child, so A || (B
                            // && C) turns [[A]] into [[A,B],[A,C]].
                            for (List<Clause> combi : combinations) {
                                // A fresh list per pair is needed because one old combination
                                // feeds several new ones.
                                List<Clause> newCombi = new LinkedList<>();
                                newCombi.addAll(combi);
                                newCombi.add(andChild);
                                newCombinations.add(newCombi);
                            }
                        }
                    }
                    // Replacing rather than extending is what multiplies: two And children with
                    // two clauses each give four combinations.
                    combinations = newCombinations;
                } else {
                    if (combinations.isEmpty()) {
                        List<Clause> combi = new LinkedList<>();
                        combi.add(child);
                        combinations.add(combi);
                    } else {
                        //append new child clause to each combination
                        for (List<Clause> combi : combinations) {
                            // Non-And children join every combination in place, so a trailing D in
                            // A || (B && C) || D gives [A,B,D] and [A,C,D].
                            combi.add(child);
                        }
                    }
                }
            }
            //create new And-Clause and additionally wrap the combinations in Or-Clauses
            if (containsAnd) {
                // Reached only when some And child existed; otherwise the Or falls through and
                // comes back unchanged.
                AndClause and = new AndClause();
                for (List<Clause> combi : combinations) {
                    and.add(new OrClause(combi));
                }
                return and;
            }
        }
        //A && (B || C) -> (A && B) || (A && C)
        if (input instanceof AndClause) {
            // Mirror of the Or branch: A && (B || C) yields combinations [A,B] and [A,C], returned
            // as (A && B) || (A && C).
            AndClause and = (AndClause) input;
            boolean containsOr = false;
            List<List<Clause>> combinations = new LinkedList<>();
            for (Clause child : and.getChildClauses()) {
                if (child instanceof OrClause) {
                    containsOr = true;
                    List<List<Clause>> newCombinations = new LinkedList<>();
                    //create new combinations list for each child clause of the internal Or clause and the old
                    //combinations
                    for (Clause orChild : ((OrClause) child).getChildClauses()) {
                        if (combinations.isEmpty()) {
                            List<Clause> combi = new LinkedList<>();
                            combi.add(orChild);
                            newCombinations.add(combi);
                        } else {
                            for (List<Clause> combi : combinations) {
                                List<Clause> newCombi = new LinkedList<>();
                                newCombi.addAll(combi);
                                newCombi.add(orChild);
                                newCombinations.add(newCombi);
                            }
                        }
                    }
                    combinations = newCombinations;
                } else {
                    if (combinations.isEmpty()) {
                        List<Clause> combi = new LinkedList<>();
                        combi.add(child);
                        combinations.add(combi);
                    } else {
                        //append new child clause to each combination
                        for (List<Clause> combi : combinations) {
                            combi.add(child);
                        }
                    }
                }
            }
            //create new Or-Clause and additionally wrap the combinations in And-Clauses
            if (containsOr) {
                OrClause or = new OrClause();
                for (List<Clause> combi : combinations) {
                    or.add(new AndClause(combi));
                }
                return or;
            }
        }
        // Other clause types, and And or Or clauses without a child of the opposite kind, return
        // the same object.
        return input;
    }
}
