/*
 * Negates one operand clause; evaluation and literal collection delegate to it with the sign
 * flipped, and removal rewraps what is left of it.
 */
package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;

import java.util.Set;

/**
 * Negation of a clause.
 */
public class NotClause extends Clause {

	private Clause clause;

	public NotClause(Clause clause) {
		this.clause = clause;
	}

	public Clause getClause() {
		return clause;
	}

	@Override
	public boolean evalute(Product p) {
		return !clause.evalute(p);
	}

	@Override
	protected void collectFeatures(Set<IFeature> features, boolean negated) {
		// Flipping the flag pushes the negation down, so !(A && !B) collects ~A and B.
		clause.collectFeatures(features, !negated);
	}

	@Override
	protected Clause removeClause(Clause c) {
		if (equals(c)) {
			return null;
		}
		// The negation disappears together with its operand.
		Clause rest = clause.removeClause(c);
		return rest == null ? null : new NotClause(rest);
	}

	@Override
	public Clause clone() {
		return new NotClause(clause.clone());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NotClause && ((NotClause) obj).clause.equals(clause);
	}

	@Override
	public int hashCode() {
		// The bitwise complement keeps !A's hash apart from A's while staying consistent with
		// equals.
		return ~clause.hashCode();
	}

	@Override
	public String toString() {
		// Only a feature goes without parentheses, so !(!A) keeps its form.
		if (clause instanceof FeatureClause) {
			return "!" + clause;
		}
		return "!(" + clause + ")";
	}
}
