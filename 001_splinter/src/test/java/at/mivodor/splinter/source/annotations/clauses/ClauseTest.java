/*
 * Tests clauses parsed from text: their solutions, rebuilding a clause from solutions, the
 * less-strict order, removal, the literals and features they name, equality and deep cloning.
 */
package at.mivodor.splinter.source.annotations.clauses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.parser.ClauseParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ClauseTest {

	private Project project = new Project("test");
	private ClauseParser parser = new ClauseParser(project);

	private Clause parse(String text) {
		return parser.parse(text);
	}

	/**
	 * The parser shares this project, so f("A") is the same feature as an A in parsed text.
	 */
	private IFeature f(String name) {
		return project.getFeatureRegistry().getFeature(name);
	}

	@Test
	public void solutionsArePrimeImplicantsEquivalentToTheClause() {
		Clause clause = parse("(A && B) || (A && !B) || C");
		// (A && B) || (A && !B) collapses to A, so the only solutions are the products {A} and
		// {C}.
		assertEquals(new HashSet<>(Arrays.asList(new Product(f("A")), new Product(f("C")))), clause.getSolutions());
		Clause xor = parse("(A && !B) || (!A && B) || (C => A)");
		Clause dnf = Clause.createFromSolutions(xor.getSolutions());
		// For each feature combination, the clause rebuilt from the solutions must evaluate as the
		// original does.
		for (Product p : IFeature.getFeatureCombinations(xor.getFeatures())) {
			assertEquals(p.toString(), xor.evalute(p), dnf.evalute(p));
		}
		// A contradiction has no solutions and is not satisfiable; True has the empty product as
		// its single solution, False none.
		assertTrue(parse("A && !A").getSolutions().isEmpty());
		assertFalse(parse("A && !A").isSatisfiable(null));
		assertEquals(Collections.singleton(new Product()), True.getInstance().getSolutions());
		assertTrue(False.getInstance().getSolutions().isEmpty());
		assertEquals(clause.getSolutions(), clause.getSolutions(null));
	}

	@Test
	public void createFromSolutionsEdgeCases() {
		assertSame(False.getInstance(), Clause.createFromSolutions(new HashSet<>()));
		assertSame(True.getInstance(), Clause.createFromSolutions(Collections.singleton(new Product())));
		assertEquals(parse("!A"), Clause.createFromSolutions(Collections.singleton(new Product(f("A").getNegated()))));
	}

	@Test
	public void lessStrictMeansImpliedByOther() {
		// A is less strict than A && B since A && B implies A, not the reverse; operand order does
		// not matter.
		assertTrue(parse("A").isLessStrictOrEqual(parse("A && B")));
		assertFalse(parse("A && B").isLessStrictOrEqual(parse("A")));
		assertTrue(parse("A || B").isLessStrictOrEqual(parse("B || A")));
	}

	@Test
	public void removeIsNonDestructiveAndNeverNull() {
		Clause original = parse("A && (B || !C)");
		String text = original.toString();
		// Removing C drops the literal !C, and the Or left with B alone becomes B.
		assertEquals(parse("A && B"), original.remove(parse("C")));
		assertEquals(parse("B || !C"), original.remove(parse("A")));
		// The original is unchanged, and a clause removed from itself leaves True, not null.
		assertEquals(text, original.toString());
		assertSame(True.getInstance(), original.remove(original));
		// an And removed from an And removes each of its children
		assertEquals(parse("C"), parse("A && B && C").remove(parse("B && A")));
		assertEquals(parse("B"), parse("A => B").remove(parse("A")));
	}

	@Test
	public void featuresCarryPolarity() {
		// Literals keep polarity: A under one negation is !A, B under two is B, and C left of =>
		// counts as !C.
		Clause clause = parse("!(A && !B) && (C => D)");
		Set<IFeature> literals = clause.getAllFeatures();
		assertEquals(new HashSet<>(Arrays.asList(f("A").getNegated(), f("B"), f("C").getNegated(), f("D"))), literals);
		Set<Feature> features = clause.getFeatures();
		assertEquals(new HashSet<>(Arrays.asList(f("A"), f("B"), f("C"), f("D"))), features);
		assertTrue(True.getInstance().getAllFeatures().isEmpty());
	}

	@Test
	public void structuralEqualityAndDeepClone() {
		Clause a = parse("(A || B) && !C");
		Clause b = parse("!C && (B || A)");
		// Equality and hash codes ignore the order of And and Or operands, but not the order of =>
		// operands or the operator.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertFalse(parse("A => B").equals(parse("B => A")));
		assertFalse(parse("A && B").equals(parse("A || B")));
		Clause clone = a.clone();
		assertEquals(a, clone);
		// The clone's first child is a new object, so cloning is deep; True clones to itself.
		assertNotSame(((AndClause) a).getChildClauses().iterator().next(),
				((AndClause) clone).getChildClauses().iterator().next());
		assertSame(True.getInstance(), True.getInstance().clone());
	}
}
