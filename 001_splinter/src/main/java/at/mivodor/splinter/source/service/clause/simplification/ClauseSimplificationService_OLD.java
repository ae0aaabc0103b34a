/*
 * Simplifies a clause with a fixed set of eight rewrite filters. The filters are applied bottom-up
 * over the whole tree, and the pass is repeated until it no longer changes the result. Only one
 * rewrite path is followed and no alternatives are ranked.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.service.Filters;
import at.mivodor.splinter.source.service.IFilter;

import java.util.LinkedList;
import java.util.List;

public class ClauseSimplificationService_OLD implements IFilter<Clause> {

	public static Clause simlify(Clause input) {
		return new ClauseSimplificationService_OLD().process(input);
	}

	@Override
	public Clause process(Clause input) {
		SimplifyAnd simplifyAnd = new SimplifyAnd();
		SimplifyOr simplifyOr = new SimplifyOr();
		SimplifyNot simplifyNot = new SimplifyNot();
		CombineAnd combineAnd = new CombineAnd();
		CombineOr combineOr = new CombineOr();
		SimplifyAndOr simplifyAndOr = new SimplifyAndOr();
		SimplifyAndOrChildren simplifyAndOrChildren = new SimplifyAndOrChildren();
		CollapseNegation collapseNegation = new CollapseNegation();
		Filters<Clause> filters = new Filters<>(simplifyAnd, simplifyOr, simplifyNot, combineAnd, combineOr,
				simplifyAndOr, simplifyAndOrChildren, collapseNegation);
		Clause simple = simplify(input, filters);

		// repeat until a fixed point is reached
		Clause last = input;
		while (!last.equals(simple)) {
			last = simple;
			simple = simplify(simple, filters);
		}
		return simple;
	}

	private static Clause simplify(Clause input, IFilter<Clause> simplification) {
		List<Clause> simpleChildren = new LinkedList<>();
		List<Clause> children = getChildren(input);
		for (Clause child : children) {
			// Children are rewritten before their parent, so the filters at each node see already
			// simplified subtrees.
			Clause simple = simplify(child, simplification);
			simpleChildren.add(simple);
		}
		if (input instanceof AndClause) {
			Clause clone = new AndClause(simpleChildren);
			return simplification.process(clone);
		} else if (input instanceof OrClause) {
			Clause clone = new OrClause(simpleChildren);
			return simplification.process(clone);
		} else if (input instanceof NotClause) {
			Clause clone = new NotClause(simpleChildren.iterator().next());
			return simplification.process(clone);
		}
		// Feature, True and False leaves have no children and are returned as clones.
		return input.clone();
	}

	private static List<Clause> getChildren(Clause node) {
		List<Clause> children = new LinkedList<>();
		if (node instanceof AndClause) {
			children.addAll(((AndClause) node).getChildClauses());
		} else if (node instanceof OrClause) {
			children.addAll(((OrClause) node).getChildClauses());
		} else if (node instanceof NotClause) {
			children.add(((NotClause) node).getClause());
		}
		return children;
	}
}
