package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link Clause} is a propositional formula over features, e.g. the presence condition of an
 * annotation. Equality is structural and toString prints the grammar of the ClauseParser.
 */
public abstract class Clause {

	/**
	 * @param p is the product to check.
	 * @return the truth value under p. A feature not in p counts as deselected.
	 */
	public abstract boolean evalute(Product p);

	/**
	 * Collects the literals with their polarity after pushing negations down to the features.
	 */
	protected abstract void collectFeatures(Set<IFeature> features, boolean negated);

	/**
	 * Deletes every sub-clause equal to c.
	 * 
	 * @return the rest or null if nothing is left.
	 */
	protected abstract Clause removeClause(Clause c);

	@Override
	public abstract Clause clone();

	/**
	 * @return the literals of this clause, e.g. {A, ~B} for A && !B. A and ~A may both be contained.
	 */
	public Set<IFeature> getAllFeatures() {
		Set<IFeature> features = new LinkedHashSet<>();
		collectFeatures(features, false);
		return features;
	}

	/**
	 * @return the positive features named in this clause.
	 */
	public Set<Feature> getFeatures() {
		Set<Feature> features = new LinkedHashSet<>();
		for (IFeature f : getAllFeatures()) {
			features.add(f.getFeature());
		}
		return features;
	}

	/**
	 * @return every product over the features of this clause which satisfies it.
	 */
	private Set<Product> getMinterms() {
		Set<Feature> features = getFeatures();
		Set<Product> minterms = new HashSet<>();
		// getFeatureCombinations yields no product for no features, so constants are checked here.
		if (features.isEmpty()) {
			Product empty = new Product();
			if (evalute(empty)) {
				minterms.add(empty);
			}
			return minterms;
		}
		for (Product p : IFeature.getFeatureCombinations(features)) {
			if (evalute(p)) {
				minterms.add(p);
			}
		}
		return minterms;
	}

	/**
	 * Returns the prime implicants of this clause: partial products whose disjunction is equivalent
	 * to the clause. The set is empty iff the clause is unsatisfiable and holds the empty product if
	 * it is a tautology. The cost grows with 2^features.
	 */
	public Set<Product> getSolutions() {
		Set<Product> current = getMinterms();
		Set<Product> primes = new HashSet<>();
		// Quine-McCluskey: merge products differing only in the polarity of one literal.
		while (!current.isEmpty()) {
			Set<Product> next = new HashSet<>();
			Set<Product> merged = new HashSet<>();
			for (Product p : current) {
				for (IFeature literal : p) {
					Product neighbour = new Product(p);
					neighbour.remove(literal);
					neighbour.add(literal.getNegated());
					if (current.contains(neighbour)) {
						Product combined = new Product(p);
						combined.remove(literal);
						next.add(combined);
						merged.add(p);
					}
				}
			}
			for (Product p : current) {
				if (!merged.contains(p)) {
					primes.add(p);
				}
			}
			current = next;
		}
		return primes;
	}

	/**
	 * @param fm is the feature model or null for none.
	 * @return the solutions of {@link #getSolutions()} consistent with fm.
	 */
	public Set<Product> getSolutions(FeatureModel fm) {
		Set<Product> solutions = getSolutions();
		if (fm != null) {
			solutions.removeIf(p -> !fm.isValid(p));
		}
		return solutions;
	}

	/**
	 * @param fm is the feature model or null for none.
	 */
	public boolean isSatisfiable(FeatureModel fm) {
		return !getSolutions(fm).isEmpty();
	}

	/**
	 * @return true if other implies this clause, e.g. A is less strict than A && B.
	 */
	public boolean isLessStrictOrEqual(Clause other) {
		Clause counterExample = new AndClause(other, new NotClause(this));
		return counterExample.getMinterms().isEmpty();
	}

	/**
	 * Returns a new clause without the sub-clauses equal to c; this clause is left unchanged. A
	 * negation or implication loses its operand together with it, an And or Or with one child left
	 * becomes that child, and an And removed from an And removes each of its children.
	 * 
	 * @return the rest, or True if nothing is left.
	 */
	public Clause remove(Clause c) {
		Clause rest = removeClause(c);
		if (rest == null) {
			return True.getInstance();
		}
		return rest;
	}

	/**
	 * Builds a DNF: an Or of Ands of literals, one And per product. No product gives False and an
	 * empty product gives True.
	 */
	public static Clause createFromSolutions(Set<Product> solutions) {
		List<Clause> terms = new ArrayList<>();
		for (Product p : solutions) {
			if (p.isEmpty()) {
				return True.getInstance();
			}
			// Literals and terms are sorted so the text of the result does not depend on hashing.
			List<IFeature> literals = new ArrayList<>(p);
			literals.sort(Comparator.comparingInt(IFeature::getId));
			List<Clause> children = new ArrayList<>();
			for (IFeature f : literals) {
				Clause literal = new FeatureClause(f);
				children.add(f.isPositive() ? literal : new NotClause(literal));
			}
			terms.add(children.size() == 1 ? children.get(0) : new AndClause(children));
		}
		if (terms.isEmpty()) {
			return False.getInstance();
		}
		if (terms.size() == 1) {
			return terms.get(0);
		}
		terms.sort(Comparator.comparing(Clause::toString));
		return new OrClause(terms);
	}

	/**
	 * @return the text of an operand, in parentheses if it is a compound clause.
	 */
	static String operandToString(Clause c) {
		if (c instanceof NClause || c instanceof ImpliesClause) {
			return "(" + c + ")";
		}
		return c.toString();
	}
}
