/*
 * Searches for a smaller equivalent form of a boolean feature clause by applying rewrite operators
 * repeatedly. process returns the input unchanged when every feature occurs in only one leaf.
 * Otherwise getSolutions runs a depth-first search over operator results and stops at the first
 * result that is a single leaf or has as many leaves as distinct features. If no such result turns
 * up, all results seen are ranked by distinct feature count, then leaf count, then nesting depth.
 * Each rule-based operator rebuilds the tree bottom-up through simplify, applying its filter at
 * every And, Or and Not node.
 */
package at.mivodor.splinter.source.service.clause.simplification;

import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.ClauseTreeIterator;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.service.Filters;
import at.mivodor.splinter.source.service.IFilter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Simplifies clauses by repeatedly applying simplification operators and
 * choosing the smallest of the found results.
 */
public class ClauseSimplificationService implements IFilter<Clause> {

	public static final Simplification basicSimplification = cl -> simlifyRules(cl);
	public static final Simplification deMorganSimplification = cl -> simlifyDeMorgan(cl);
	public static final Simplification dnfSimplification = cl -> simlifyDNF(cl);
	public static final Simplification distributiveSimplification = cl -> simlifyDistributive(cl);

	/**
	 * Bounds the search: a result is explored further only if it has fewer than eight times the
	 * leaves of the clause it came from. With 3 leaves, a result with 24 or more is dropped and is
	 * never ranked.
	 */
	public static final int MAX_LEAF_EXPANSION = 8;

	private List<Simplification> operators;

	/**
	 * The default search uses the basic rule filters, De Morgan and DNF conversion;
	 * distributiveSimplification only takes part when it is passed in a custom list.
	 */
	public ClauseSimplificationService() {
		operators = new LinkedList<>();
		operators.add(basicSimplification);
		operators.add(deMorganSimplification);
		operators.add(dnfSimplification);
	}

	public ClauseSimplificationService(List<Simplification> simplificationOperators) {
		this.operators = simplificationOperators;
	}

	public static Clause simlify(Clause input) {
		return new ClauseSimplificationService().process(input);
	}

	@Override
	public Clause process(Clause input) {
		// shortcut
		if (countFeatures(input) == countLeafClauses(input)) {
			return input;
		}
		return useOperators(input);
	}

	private Clause useOperators(Clause input) {
		// collect possible solutions in set
		Set<Clause> solutions = new HashSet<>();
		// Seeding the input means getBestSolution always has at least one clause to pick, and the
		// search never revisits the input.
		solutions.add(input);
		// search simplified versions recursively
		Clause solution = getSolutions(input, solutions);
		if (solution != null) {
			return solution;
		}
		// search for best solution among all found solutions
		return getBestSolution(solutions);
	}

	private Clause getSolutions(Clause input, Set<Clause> solutions) {
		int leafs = countLeafClauses(input);
		// end node
		if (leafs == 1 || countFeatures(input) == leafs) {
			return input;
		}
		for (Simplification operator : operators) {
			Clause simple = operator.simlify(input);
			int simpleLeafs = countLeafClauses(simple);
			// end node
			if (simpleLeafs == 1 || countFeatures(simple) == simpleLeafs) {
				return simple;
			}
			// avoid duplicated work
			if (solutions.contains(simple)) {
				continue;
			}
			// limit too large results
			if (simpleLeafs < leafs * MAX_LEAF_EXPANSION) {
				solutions.add(simple);
				Clause solution = getSolutions(simple, solutions);
				if (solution != null) {
					return solution;
				}
			}
		}
		return null;
	}

	private Clause getBestSolution(Set<Clause> solutions) {
		Set<Clause> candidates = solutions;
		Metric minFeatureCount = cl -> countFeatures(cl);
		candidates = getMinSolutions(solutions, minFeatureCount);
		Metric minLeafCount = cl -> countLeafClauses(cl);
		candidates = getMinSolutions(candidates, minLeafCount);
		Metric minDepth = cl -> computeDepth(cl);
		candidates = getMinSolutions(candidates, minDepth);
		// Ties that survive all three metrics are broken by HashSet iteration order, which is not
		// defined.
		return candidates.iterator().next();
	}

	private Set<Clause> getMinSolutions(Set<Clause> solutions, Metric m) {
		int min = Integer.MAX_VALUE;
		Set<Clause> candidates = new HashSet<>();
		for (Clause clause : solutions) {
			int metric = m.computeMetric(clause);
			if (metric < min) {
				candidates.clear();
				min = metric;
				candidates.add(clause);
			} else if (metric == min) {
				candidates.add(clause);
			}
		}
		return candidates;
	}

	private int countFeatures(Clause clause) {
		Set<IFeature> allFeatures = clause.getAllFeatures();
		Set<String> names = new HashSet<>();
		// Features are counted by name, so distinct feature objects that share a name count once.
		allFeatures.forEach(feature -> names.add(feature.getName()));
		return names.size();
	}

	private static int countLeafClauses(Clause clause) {
		ClauseTreeIterator it = new ClauseTreeIterator(clause);
		int count = 0;
		while (it.hasNext()) {
			Clause cl = it.next();
			// True and False count as leaves but not as features, so a lone True has one leaf and
			// ends the search.
			if (cl instanceof FeatureClause || cl instanceof True || cl instanceof False) {
				count++;
			}
		}
		return count;
	}

	private int computeDepth(Clause clause) {
		// A leaf has depth 1, and each And, Or or Not adds one level, so !(A && B) has depth 3.
		int depth = 1;
		if (clause instanceof AndClause) {
			int maxDepth = 0;
			for (Clause child : ((AndClause) clause).getChildClauses()) {
				int curDepth = computeDepth(child);
				if (curDepth > maxDepth) {
					maxDepth = curDepth;
				}
			}
			depth = maxDepth + 1;
		}
		if (clause instanceof OrClause) {
			int maxDepth = 0;
			for (Clause child : ((OrClause) clause).getChildClauses()) {
				int curDepth = computeDepth(child);
				if (curDepth > maxDepth) {
					maxDepth = curDepth;
				}
			}
			depth = maxDepth + 1;
		}
		if (clause instanceof NotClause) {
			depth = computeDepth(((NotClause) clause).getClause()) + 1;
		}
		return depth;
	}

	private static Clause simlifyRules(Clause input) {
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
		return simplify(input, filters);
	}

	private static Clause simlifyDeMorgan(Clause input) {
		DeMorgan deMorgan = new DeMorgan();
		return simplify(input, deMorgan);
	}

	private static Clause simlifyDNF(Clause input) {
		return DNFSimplificationService.simlify(input);
	}

	private static Clause simlifyDistributive(Clause input) {
		// Only the top level's child count is checked. Above 10 children the input is returned
		// unchanged, and getSolutions then skips it as already seen.
		if (getChildren(input).size() > 10) {
			// too large for processing
			return input;
		}
		Distributive distributive = new Distributive();
		return simplify(input, distributive);
	}

	private static Clause simplify(Clause input, IFilter<Clause> simplification) {
		List<Clause> simpleChildren = new LinkedList<>();
		List<Clause> children = getChildren(input);
		for (Clause child : children) {
			// Children are simplified first, so each filter sees a node whose subtrees are already
			// rewritten. Inner nodes are rebuilt and leaves cloned, rather than the input being
			// edited.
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
			// A Not has exactly one child, taken as the first element.
			Clause clone = new NotClause(simpleChildren.iterator().next());
			return simplification.process(clone);
		}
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

	private interface Metric {
		public int computeMetric(Clause clause);
	}

	public interface Simplification {
		public Clause simlify(Clause input);
	}
}
