package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.utils.iterator.TreeIterator;

import java.util.LinkedList;
import java.util.List;

/**
 * Walks a clause tree, root included. The operands of a negation and an implication are children
 * too.
 */
public class ClauseTreeIterator extends TreeIterator<Clause> {

	public ClauseTreeIterator(Clause node) {
		super(node);
	}

	@Override
	protected List<Clause> getChildren(Clause node) {
		// Features, True and False get an empty list, which ends the walk below them.
		List<Clause> children = new LinkedList<>();
		if (node instanceof NClause) {
			children.addAll(((NClause) node).getChildClauses());
		} else if (node instanceof NotClause) {
			children.add(((NotClause) node).getClause());
		} else if (node instanceof ImpliesClause) {
			// The premise comes before the conclusion, as in the printed text.
			children.add(((ImpliesClause) node).getPremise());
			children.add(((ImpliesClause) node).getConclusion());
		}
		return children;
	}
}
