/*
 * Holds an implication as premise and conclusion and delegates evaluation, literal collection,
 * removal and printing to them, treating it throughout as !premise || conclusion.
 */
package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;

import java.util.Set;

/**
 * Implication premise => conclusion, i.e. !premise || conclusion.
 */
public class ImpliesClause extends Clause {

	private Clause premise;
	private Clause conclusion;

	public ImpliesClause(Clause premise, Clause conclusion) {
		this.premise = premise;
		this.conclusion = conclusion;
	}

	public Clause getPremise() {
		return premise;
	}

	public Clause getConclusion() {
		return conclusion;
	}

	@Override
	public boolean evalute(Product p) {
		return !premise.evalute(p) || conclusion.evalute(p);
	}

	@Override
	protected void collectFeatures(Set<IFeature> features, boolean negated) {
		// The premise occurs negated in !premise || conclusion.
		premise.collectFeatures(features, !negated);
		conclusion.collectFeatures(features, negated);
	}

	@Override
	protected Clause removeClause(Clause c) {
		if (equals(c)) {
			return null;
		}
		// Both operands are pruned first; null means that operand was removed entirely, and if
		// both are, q is null and so is the result.
		Clause p = premise.removeClause(c);
		Clause q = conclusion.removeClause(c);
		// Read as !premise || conclusion: a deleted operand leaves the other disjunct.
		if (p == null) {
			return q;
		}
		if (q == null) {
			// E.g. removing B from A => B leaves !A, the remaining disjunct.
			return new NotClause(p);
		}
		return new ImpliesClause(p, q);
	}

	@Override
	public Clause clone() {
		return new ImpliesClause(premise.clone(), conclusion.clone());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImpliesClause && ((ImpliesClause) obj).premise.equals(premise)
				&& ((ImpliesClause) obj).conclusion.equals(conclusion);
	}

	@Override
	public int hashCode() {
		return premise.hashCode() * 31 + conclusion.hashCode() + 7;
	}

	@Override
	public String toString() {
		// operandToString puts a compound operand in parentheses, so (A || B) => C keeps its
		// grouping.
		return operandToString(premise) + " => " + operandToString(conclusion);
	}
}
