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
			// getFeature() maps ~A to A, so a feature used with both polarities appears once.
			features.add(f.getFeature());
		}
		return features;
	}

	/**
	 * Returns prime implicants of this clause: partial products whose disjunction is equivalent to
	 * the clause. Each satisfying assignment of the features is covered; an uncovered one is widened
	 * by dropping its literals in feature order while the widened product still implies the clause.
	 * The set is empty iff the clause is unsatisfiable and holds the empty product for a tautology.
	 * The cost grows with 2^features.
	 */
	public Set<Product> getSolutions() {
		// The list order fixes the bit positions and the order in which literals are tried for
		// dropping.
		List<Feature> features = new ArrayList<>(getFeatures());
		// all has one bit per feature, e.g. 3 features give 0b111 = 7. The shift and the arrays
		// need fewer than 31 features.
		int all = (1 << features.size()) - 1;
		// bit i of an assignment selects feature i
		boolean[] satisfying = new boolean[all + 1];
		for (int m = 0; m <= all; m++) {
			satisfying[m] = evalute(toProduct(features, m, all));
		}
		boolean[] covered = new boolean[all + 1];
		Set<Product> solutions = new HashSet<>();
		for (int m = 0; m <= all; m++) {
			if (!satisfying[m] || covered[m]) {
				continue;
			}
			// care starts with every literal kept. It loses bit i once the cube with feature i
			// free still implies the clause.
			int care = all;
			for (int i = 0; i < features.size(); i++) {
				// The literal can be dropped if the product with it flipped implies the clause too.
				if (allSatisfying(satisfying, m ^ (1 << i), care, all)) {
					care &= ~(1 << i);
				}
			}
			// Walks every subset s of the free bits from free down to 0 via (s - 1) & free, e.g.
			// free = 0b101 gives 5, 4, 1, 0.
			int free = all & ~care;
			for (int s = free;; s = (s - 1) & free) {
				// Marks each full assignment the widened product covers, so that assignment starts
				// no implicant of its own later.
				covered[(m & care) | s] = true;
				if (s == 0) {
					break;
				}
			}
			// Only the kept literals enter the product, with their polarity taken from m.
			solutions.add(toProduct(features, m, care));
		}
		return solutions;
	}

	/**
	 * True if every assignment agreeing with m on the care bits satisfies the clause. Since care
	 * only shrinks, widening is greedy in feature order.
	 */
	private static boolean allSatisfying(boolean[] satisfying, int m, int care, int all) {
		int free = all & ~care;
		for (int s = free;; s = (s - 1) & free) {
			if (!satisfying[(m & care) | s]) {
				return false;
			}
			if (s == 0) {
				return true;
			}
		}
	}

	/**
	 * Features outside care are left out, so the product leaves them open.
	 */
	private static Product toProduct(List<Feature> features, int m, int care) {
		Product p = new Product();
		for (int i = 0; i < features.size(); i++) {
			if ((care & (1 << i)) != 0) {
				p.add((m & (1 << i)) != 0 ? features.get(i) : features.get(i).getNegated());
			}
		}
		return p;
	}

	/**
	 * @param fm is the feature model or null for none.
	 * @return the solutions of {@link #getSolutions()} consistent with fm.
	 */
	public Set<Product> getSolutions(FeatureModel fm) {
		Set<Product> solutions = getSolutions();
		if (fm != null) {
			// Filters the set from getSolutions() in place.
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
		// other implies this exactly when other && !this has no solution.
		Clause counterExample = new AndClause(other, new NotClause(this));
		return counterExample.getSolutions().isEmpty();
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
			// An empty product is true under every assignment, so the whole disjunction is true.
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
			// A single literal is not wrapped in an And.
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
		// Only n-ary clauses and implications need parentheses. A negation brackets its own
		// operand, e.g. (A || B) && !C.
		if (c instanceof NClause || c instanceof ImpliesClause) {
			return "(" + c + ")";
		}
		return c.toString();
	}
}
