/*
 * Tests the clause parser and its scanner: a parsed clause printed and parsed again stays equal,
 * printed constants read back, clauses evaluate against products, malformed text is refused, and
 * tokens carry their kind, line and column.
 */
package at.mivodor.splinter.source.annotations.clauses.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.mivodor.splinter.product.FeatureRegistry;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.annotations.clauses.True;

import java.io.StringReader;

import org.junit.Test;

public class ClauseParserTest {

	private Project project = new Project("test");
	private ClauseParser parser = new ClauseParser(project);

	@Test
	public void parsePrintParseGivesEqualClause() {
		// The texts mix => nesting both ways, a parenthesised double negation and names with a
		// dot, digits and capitals.
		String[] texts = { "A && B || C", "(A && B) || C", "(A => B) => C", "A => (B => C)", "!(!A)",
				"!(A || B) && !C", "A || (B || C)", "(A || B) && ((A || C) && (B || C))", "feat.x && FEAT_1" };
		for (String text : texts) {
			Clause clause = parser.parse(text);
			assertEquals(text, clause, parser.parse(clause.toString()));
		}
		// no precedence, grouping to the right
		FeatureRegistry r = project.getFeatureRegistry();
		assertEquals(new AndClause(new FeatureClause(r.getFeature("A")),
				new OrClause(new FeatureClause(r.getFeature("B")), new FeatureClause(r.getFeature("C")))),
				parser.parse("A && B || C"));
	}

	@Test
	public void printedConstantsReadBackAsConstants() {
		// as a mutant that sets a clause to True or False is printed
		Clause clause = new OrClause(True.getInstance(), new NotClause(False.getInstance()));
		assertEquals(clause, parser.parse(clause.toString()));
	}

	@Test
	public void evaluateAgainstProducts() {
		// Grouped to the right this is A && (!(B || C) => D): with A alone the implication fails,
		// with D it holds, and with C its premise is false so it holds too.
		Clause clause = parser.parse("A && !(B || C) => D");
		FeatureRegistry r = project.getFeatureRegistry();
		// features not in the product are deselected
		assertFalse(clause.evalute(new Product(r.getFeature("A"))));
		assertTrue(clause.evalute(new Product(r.getFeature("A"), r.getFeature("D"))));
		assertTrue(clause.evalute(new Product(r.getFeature("A"), r.getFeature("C"))));
	}

	@Test
	public void malformedClausesAreRefused() {
		// A dangling operator, a single &, an unparenthesised !!, an open parenthesis, two names
		// in a row and empty text must each throw an Error.
		for (String text : new String[] { "A &&", "A & B", "!!A", "(A", "A B", "" }) {
			try {
				parser.parse(text);
				fail(text);
			} catch (Error e) {
				// expected
			}
		}
	}

	@Test
	public void scannerTokensAndPositions() {
		Scanner s = new Scanner(new StringReader("a1&&(!b)\n || c=>d ="));
		Token.Kind[] kinds = { Token.Kind.feature, Token.Kind.and, Token.Kind.lpar, Token.Kind.not,
				Token.Kind.feature, Token.Kind.rpar, Token.Kind.or, Token.Kind.feature, Token.Kind.imp,
				Token.Kind.feature, Token.Kind.none };
		Token t = null;
		for (Token.Kind kind : kinds) {
			t = s.next();
			assertEquals(kind, t.kind);
			if (kind == Token.Kind.or) {
				assertEquals(2, t.line);
				assertEquals(2, t.col);
			}
		}
		// Past the end the scanner keeps returning eof.
		assertEquals(Token.Kind.eof, s.next().kind);
		assertEquals(Token.Kind.eof, s.next().kind);
		// A name may hold an underscore, digits and a dot; the leading space puts it at column 2.
		s = new Scanner(new StringReader(" feat_1.x "));
		t = s.next();
		assertEquals("feat_1.x", t.str);
		assertEquals(1, t.line);
		assertEquals(2, t.col);
	}
}
