/*
 * Checks both clause simplifiers on the listed clauses. Each output must give the same value as
 * its input for every combination of the input's features, and must have no more leaves. The tests
 * also pin the contradiction to the False singleton, the tautology to the True singleton, and the
 * DNF of "(A && B) || (A && !B) || C" to "A || C".
 */
package at.mivodor.splinter.source.service.clause.simplification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.ClauseTreeIterator;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.annotations.clauses.parser.ClauseParser;

import org.junit.Test;

public class ClauseSimplificationServiceTest {

	/**
	 * The clauses cover absorption, a double negation, implication, a contradiction, a tautology
	 * and a plain conjunction.
	 */
	private static final String[] CLAUSES = { "(A || B) && ((A || C) && (B || C))", "(A && B) || (A && !B) || C",
			"!(!A) && (A || B)", "!(A && B) || (A && !C)", "A && !A", "A || !A", "(A => B) && A", "A && B && C",
			"(A && B) || (!A && C)" };

	private ClauseParser parser = new ClauseParser(new Project("test"));

	/**
	 * Counts only feature, True and False nodes, so operators do not add to the size; "A || C"
	 * counts 2.
	 */
	private static int leaves(Clause clause) {
		int count = 0;
		for (ClauseTreeIterator it = new ClauseTreeIterator(clause); it.hasNext();) {
			Clause cl = it.next();
			if (cl instanceof FeatureClause || cl instanceof True || cl instanceof False) {
				count++;
			}
		}
		return count;
	}

	private static void assertEquivalentNoLarger(Clause input, Clause output) {
		// Evaluates both clauses on every product over the input's features and fails at the first
		// product where they differ.
		for (Product p : IFeature.getFeatureCombinations(input.getFeatures())) {
			assertEquals(input + " vs " + output + " on " + p, input.evalute(p), output.evalute(p));
		}
		// A leaf count no larger than the input's is enough to pass, so an output of the same size
		// is allowed.
		assertTrue(input + " vs " + output, leaves(output) <= leaves(input));
	}

	@Test
	public void simlifyGivesEquivalentNoLargerClause() {
		for (String text : CLAUSES) {
			Clause input = parser.parse(text);
			assertEquivalentNoLarger(input, ClauseSimplificationService.simlify(input));
		}
		assertSame(False.getInstance(), ClauseSimplificationService.simlify(parser.parse("A && !A")));
		assertSame(True.getInstance(), ClauseSimplificationService.simlify(parser.parse("A || !A")));
	}

	@Test
	public void dnfGivesEquivalentNoLargerClause() {
		for (String text : CLAUSES) {
			Clause input = parser.parse(text);
			assertEquivalentNoLarger(input, DNFSimplificationService.simlify(input));
		}
		// (A && B) || (A && !B) merges into A, leaving A || C; the comparison relies on equality
		// between clauses.
		assertEquals(parser.parse("A || C"), DNFSimplificationService.simlify(parser.parse(CLAUSES[1])));
	}
}
