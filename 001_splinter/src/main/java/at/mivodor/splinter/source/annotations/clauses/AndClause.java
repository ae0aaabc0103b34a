package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.splinter.product.Product;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Conjunction of its children; an empty {@link AndClause} is true.
 */
public class AndClause extends NClause {

	public AndClause(Clause... clauses) {
		this(Arrays.asList(clauses));
	}

	public AndClause(Collection<? extends Clause> clauses) {
		super(clauses);
	}

	@Override
	protected String getOperator() {
		return "&&";
	}

	@Override
	protected NClause create(List<Clause> clauses) {
		// NClause calls this to rebuild an And when removing or cloning.
		return new AndClause(clauses);
	}

	@Override
	public boolean evalute(Product p) {
		// Stops at the first false child. With no children the loop is skipped and the result is
		// true.
		for (Clause c : getChildClauses()) {
			if (!c.evalute(p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// An empty And has no text in the grammar; it is true.
		return getChildClauses().isEmpty() ? True.getInstance().toString() : super.toString();
	}
}
