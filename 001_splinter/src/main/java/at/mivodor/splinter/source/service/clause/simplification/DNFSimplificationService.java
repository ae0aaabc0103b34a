package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Set;

/**
 * Simplifies clauses by creating a DNF from the getSolutions() method of clauses.
 */
public class DNFSimplificationService implements IFilter<Clause> {

	public static Clause simlify(Clause input) {
		return new DNFSimplificationService().process(input);
	}

	@Override
	public Clause process(Clause input) {
		// Enumerating all solutions can be costly for clauses with many features.
		Set<Product> solutions = input.getSolutions();
		return Clause.createFromSolutions(solutions);
	}

}
