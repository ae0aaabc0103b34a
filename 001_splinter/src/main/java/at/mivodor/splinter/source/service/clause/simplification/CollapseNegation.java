/*
 * Distributes a clause over a sibling when the negation of that sibling appears one level down, so
 * a later pass can cancel the contradictory pair. For an Or holding an And with a child that
 * negates another Or child, it returns an And of Ors; the And case is the dual. Only the first
 * match is rewritten, and any other input passes through unchanged.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.service.IFilter;

import java.util.LinkedList;
import java.util.List;

public class CollapseNegation implements IFilter<Clause> {

	@Override
	public Clause process(Clause input) {
		if (input instanceof OrClause) {
			OrClause inOr = (OrClause) input;
			for (Clause expression : inOr.getChildClauses()) {
				if (expression instanceof AndClause) {
					AndClause child = (AndClause) expression;
					for (Clause otherChild : inOr.getChildClauses()) {
						for (Clause subChild : child.getChildClauses()) {
							if (areNegation(subChild, otherChild)) {
								// Example: X || (Y && !X) has !X negating X, so it becomes (X ||
								// Y) && (X || !X).
								return collapseToPOS(inOr, child);
							}
						}
					}
				}
			}
		}
		if (input instanceof AndClause) {
			AndClause andIn = (AndClause) input;
			for (Clause expression : andIn.getChildClauses()) {
				if (expression instanceof OrClause) {
					OrClause child = (OrClause) expression;
					for (Clause otherChild : andIn.getChildClauses()) {
						for (Clause subChild : child.getChildClauses()) {
							if (areNegation(subChild, otherChild)) {
								return collapseToSOP(andIn, child);
							}
						}
					}
				}
			}
		}
		return input;
	}

	/**
	 * Only a single Not on one side is recognised, so !!X and X are not treated as negations of
	 * each other.
	 */
	private boolean areNegation(Clause child1, Clause child2) {
		if (child1 instanceof NotClause) {
			NotClause child1Not = (NotClause) child1;
			if (child1Not.getClause().equals(child2)) {
				return true;
			}
		}
		if (child2 instanceof NotClause) {
			NotClause child2Not = (NotClause) child2;
			if (child2Not.getClause().equals(child1)) {
				return true;
			}
		}
		return false;
	}

	private Clause collapseToPOS(OrClause or, AndClause internalAnd) {
		List<Clause> childrenNew = new LinkedList<>();
		childrenNew.addAll(or.getChildClauses());
		// Removes the first child equal to the And, which leaves the siblings that are copied into
		// every new Or.
		childrenNew.remove(internalAnd);
		List<Clause> newChildren = new LinkedList<>();
		for (Clause andChild : internalAnd.getChildClauses()) {
			List<Clause> orOthers = new LinkedList<>();
			orOthers.addAll(childrenNew);
			orOthers.add(andChild);
			newChildren.add(new OrClause(orOthers));
		}
		return new AndClause(newChildren);
	}

	public static Clause collapseToSOP(AndClause and, OrClause internalOr) {
		List<Clause> childrenNew = new LinkedList<>();
		childrenNew.addAll(and.getChildClauses());
		// Example: X && (Y || !X) becomes (X && Y) || (X && !X).
		childrenNew.remove(internalOr);
		List<Clause> newChildren = new LinkedList<>();
		for (Clause orChild : internalOr.getChildClauses()) {
			List<Clause> andOthers = new LinkedList<>();
			andOthers.addAll(childrenNew);
			andOthers.add(orChild);
			newChildren.add(new AndClause(andOthers));
		}
		return new OrClause(newChildren);
	}
}
