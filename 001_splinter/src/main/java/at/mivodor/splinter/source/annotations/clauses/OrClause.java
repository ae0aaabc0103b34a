package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.splinter.product.Product;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Disjunction of its children; an empty {@link OrClause} is false.
 */
public class OrClause extends NClause {

	public OrClause(Clause... clauses) {
		this(Arrays.asList(clauses));
	}

	public OrClause(Collection<? extends Clause> clauses) {
		super(clauses);
	}

	@Override
	protected String getOperator() {
		return "||";
	}

	@Override
	protected NClause create(List<Clause> clauses) {
		// NClause calls this to rebuild an Or when removing or cloning.
		return new OrClause(clauses);
	}

	@Override
	public boolean evalute(Product p) {
		// Stops at the first true child. With no children the result is false.
		for (Clause c : getChildClauses()) {
			if (c.evalute(p)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// An empty Or has no text in the grammar; it is false.
		return getChildClauses().isEmpty() ? False.getInstance().toString() : super.toString();
	}
}
