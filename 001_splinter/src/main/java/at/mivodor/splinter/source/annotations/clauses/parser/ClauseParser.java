/*
 * Recursive-descent parser that turns clause text such as "!a && (b || True)" into a Clause tree,
 * looking up feature names in the project's feature registry. It keeps one token of lookahead in
 * la and sym and the last consumed token in t. parse resets all three, so one instance handles one
 * string at a time. Any unexpected token raises an Error that names the expected and the found
 * kind.
 */
package at.mivodor.splinter.source.annotations.clauses.parser;

import static at.mivodor.splinter.source.annotations.clauses.parser.Token.Kind.*;

import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.ImpliesClause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.annotations.clauses.parser.Token.Kind;

import java.io.StringReader;

public class ClauseParser {
	private Scanner scanner;
	private Token t, la;
	private Kind sym;
	private Project project;

	public ClauseParser(Project project) {
		this.project = project;
	}

	public Clause parse(String clause) {
		this.scanner = new Scanner(new StringReader(clause));
		// Placeholder token, so the first scan() has something to move into t while it loads the
		// first real token into la.
		la = new Token(none, 1, 1);
		scan();
		Clause cl = Clause();

		// Rejects input left over after a full clause, e.g. "a b".
		check(eof);
		return cl;
	}

	private void scan() {
		t = la;
		la = scanner.next();
		sym = la.kind;
	}

	/**
	 * Either consumes the expected token or throws, so it never returns false.
	 */
	private boolean check(Kind expected) {
		if (sym == expected) {
			scan();
			return true;
		}

		throw new Error("EXPECTED: " + expected + " but was: " + sym + " at: " + la.line + "x" + la.col);
	}

	private Clause Clause() {
		Clause cl;
		boolean negate = false;

		if (sym == not) {
			scan();
			negate = true;
		}

		if (sym == lpar) {
			scan();
			cl = Clause();
			check(rpar);
		} else {
			check(feature);
			// After check(), t holds the consumed feature token, so its text names the feature or
			// one of the constants as True and False print themselves.
			if (t.str.equals("True")) {
				cl = True.getInstance();
			} else if (t.str.equals("False")) {
				cl = False.getInstance();
			} else {
				IFeature f = project.getFeatureRegistry().getFeature(t.str);
				cl = new FeatureClause(f);
			}
		}

		if (negate) {
			cl = new NotClause(cl);
		}

		// Each right operand is a full Clause() call that also takes every operator after it, so
		// there is no precedence and grouping is to the right: "a && b || c" becomes a && (b ||
		// c). A leading ! wraps only the primary, so "!a && b" is (!a) && b.
		while (sym == and || sym == or || sym == imp) {
			if (sym == and) {
				cl = And(cl);
			} else if (sym == or) {
				cl = Or(cl);
			} else {
				cl = Implies(cl);
			}
		}

		return cl;
	}

	private AndClause And(Clause cl) {
		check(and);
		Clause other = Clause();

		AndClause and = new AndClause();
		and.add(cl);
		and.add(other);

		return and;
	}

	private OrClause Or(Clause cl) {
		check(or);
		Clause other = Clause();

		OrClause or = new OrClause();
		or.add(cl);
		or.add(other);

		return or;
	}

	private ImpliesClause Implies(Clause cl) {
		check(imp);
		Clause other = Clause();

		ImpliesClause imp = new ImpliesClause(cl, other);

		return imp;
	}

}
