package at.mivodor.splinter.featuremodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.mivodor.splinter.featuremodel.factory.FeatureModelFactory;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureModelFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so feature ids and the loaded model do not carry over
	 * between tests.
	 */
	private Project project = new Project("test");

	private FeatureModel load(String name, String content) throws IOException {
		File file = tmp.newFile(name);
		// The extension picks the model type: .xml, .dimacs, .variants; m.txt in badFilesGiveNull
		// gives null.
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return FeatureModelFactory.create(project, file);
	}

	private Product product(FeatureModel fm, String... literals) {
		Product p = new Product();
		for (String l : literals) {
			// A leading "!" selects the negated literal of the named feature.
			IFeature f = fm.getFeature(l.replace("!", ""));
			p.add(l.startsWith("!") ? f.getNegated() : f);
		}
		return p;
	}

	/** All products the iterator yields, each once; each must be a valid complete product. */
	private Set<Product> products(FeatureModel fm) {
		Set<Product> products = new HashSet<>();
		Iterator<Product> it = fm.getProductsIterator();
		while (it.hasNext()) {
			Product p = it.next();
			// add returns false for a product already seen.
			assertTrue("repeated " + p, products.add(p));
		}
		for (Product p : products) {
			assertTrue(p.toString(), fm.isProduct(p));
		}
		return products;
	}

	/**
	 * Tabs nest features; ":m" is mandatory, ":o" optional, ":g [1,1]" picks exactly one child.
	 * The constraint reads extra implies a.
	 */
	private static final String SXFM = "<feature_model name=\"t\">\n<feature_tree>\n"
			+ ":r Root (root)\n"
			+ "\t:m Base (base)\n"
			+ "\t:o Extra (extra)\n"
			+ "\t:g [1,1]\n"
			+ "\t\t: A (a)\n"
			+ "\t\t: B (b)\n"
			+ "</feature_tree>\n<constraints>\nc1: ~extra or a\n</constraints>\n</feature_model>\n";

	@Test
	public void splotModel() throws IOException {
		FeatureModel fm = load("m.xml", SXFM);
		assertTrue(fm instanceof SplotModel);
		// root and base always, one of a/b, extra only with a: {a}, {a, extra}, {b}
		assertEquals(3, fm.countProducts(), 0);
		assertEquals(3, products(fm).size());
		assertEquals(5, fm.countFeatures());
		assertTrue(fm.isProduct(product(fm, "root", "base", "extra", "a")));
		// a and b together break the [1,1] group.
		assertFalse(fm.isProduct(product(fm, "root", "base", "a", "b")));
		// isValid asks whether a partial selection extends to a product; extra needs a, which
		// excludes b.
		assertFalse(fm.isValid(product(fm, "extra", "b")));
		assertTrue(fm.isProduct(fm.getProduct()));
		// the helper models built by these queries do not replace the loaded model
		assertSame(fm, project.getFeatureModel());
	}

	/**
	 * "c n name" names variable n, "p cnf 4 2" declares 4 variables and 2 clauses. Variable 4 has
	 * no name line, so its feature is called "4".
	 */
	private static final String DIMACS = "c 1 A\nc 2 B\nc 3 C\np cnf 4 2\n1 2 0\n-1 -3 0\n";

	@Test
	public void dimacsModel() throws IOException {
		FeatureModel fm = load("m.dimacs", DIMACS);
		assertTrue(fm instanceof DimacsModel);
		// (A or B) and (!A or !C): 4 of 8 assignments, times 2 for the free variable 4
		assertEquals(8, fm.countProducts(), 0);
		assertEquals(8, products(fm).size());
		assertEquals(4, fm.countFeatures());
		// Unlisted features are deselected: B and C false still satisfy both clauses.
		assertTrue(fm.isProduct(product(fm, "A", "4")));
		assertFalse(fm.isValid(product(fm, "A", "C")));
		// With A and B deselected the clause A or B fails.
		assertFalse(fm.isProduct(product(fm, "4")));
		Product p = fm.getProduct();
		// One literal per feature, so the product is complete.
		assertEquals(4, p.size());
		assertTrue(fm.isProduct(p));
	}

	@Test
	public void dimacsModelAfterOtherFeatures() throws IOException {
		// features known before the model take the numbers 1 and 2
		project.getFeatureRegistry().getFeature("C");
		project.getFeatureRegistry().getFeature("Z");
		// The model must map its variables onto other ids and still count the same.
		FeatureModel fm = load("m.dimacs", DIMACS);
		assertEquals(8, fm.countProducts(), 0);
	}

	@Test
	public void dimacsIteratorWithQueriesBetween() throws IOException {
		// Z takes id 1, so the DIMACS numbers and the registry ids differ.
		project.getFeatureRegistry().getFeature("Z");
		FeatureModel fm = load("m.dimacs", DIMACS);
		Iterator<Product> it = fm.getProductsIterator();
		int count = 0;
		while (it.hasNext()) {
			Product p = it.next();
			// a query during the walk renumbers the model's solvers
			assertTrue(p.toString(), fm.isProduct(p));
			count++;
		}
		assertEquals(8, count);
	}

	@Test
	public void contradictoryDimacsModelHasNoProducts() throws IOException {
		// the line "0" is an empty clause
		FeatureModel fm = load("m.dimacs", "c 1 A\nc 2 B\np cnf 2 2\n1 2 0\n0\n");
		assertEquals(0, fm.countProducts(), 0);
		// The model's ChocoModel sees the contradiction too.
		assertEquals(0, ((DimacsModel) fm).getChocoModel().countProducts(), 0);
		assertEquals(0, products(fm).size());
		// null when no product exists.
		assertNull(fm.getProduct());
		// getProduct(partial) extends the given selection and gives null when none exists.
		assertNull(fm.getProduct(product(fm, "B")));
		assertFalse(fm.isValid(product(fm, "A")));
		// a constraint that contradicts a unit clause of the model
		FeatureModel dimacs = load("m2.dimacs", "c 1 A\nc 2 B\np cnf 2 1\n-1 0\n");
		dimacs.addConstraint(new FeatureClause(dimacs.getFeature("A")));
		assertEquals(0, dimacs.countProducts(), 0);
		// Even the empty selection is not valid once no product exists.
		assertFalse(dimacs.isValid(new Product()));
	}

	@Test
	public void variantsModel() throws IOException {
		// Blank lines and leading spaces are skipped, and the repeated line counts once.
		FeatureModel fm = load("m.variants", "A B !C\n\n  !A B C\nA B !C\n");
		assertTrue(fm instanceof VariantsModel);
		assertEquals(2, fm.countProducts(), 0);
		assertEquals(2, products(fm).size());
		assertTrue(fm.isProduct(product(fm, "A", "B")));
		assertFalse(fm.isProduct(product(fm, "A", "C")));
		// Every line selects B.
		assertFalse(fm.isValid(product(fm, "!B")));
		assertTrue(fm.isProduct(fm.getProduct()));
	}

	@Test
	public void variantsLineNamingOnlySelectedFeatures() throws IOException {
		FeatureModel fm = load("m.variants", "Root A\nRoot !A B C\n");
		// the first line is Root, A, !B, !C
		assertTrue(fm.isProduct(product(fm, "Root", "A")));
		assertTrue(fm.isValid(product(fm, "!B")));
		// Root, A, !A, B, !B, C, !C
		assertEquals(7, fm.countTSets(1), 0);
	}

	@Test
	public void chocoModelWithConstraint() throws IOException {
		FeatureModel fm = load("m.dimacs", DIMACS);
		ChocoModel choco = ((DimacsModel) fm).getChocoModel();
		// Building the ChocoModel does not replace the project's model.
		assertSame(fm, project.getFeatureModel());
		assertEquals(8, choco.countProducts(), 0);
		choco.addConstraint(new FeatureClause(fm.getFeature("C")));
		// C forces !A and then B; the free variable 4 stays free
		assertEquals(2, choco.countProducts(), 0);
		for (Product p : products(choco)) {
			assertTrue(p.containsAll(product(fm, "!A", "B", "C")));
		}
		// Only added constraints are removed; the file's clauses stay.
		choco.clearConstraints();
		assertEquals(8, choco.countProducts(), 0);
	}

	@Test
	public void chocoModelWithFalseConstraint() throws IOException {
		FeatureModel fm = load("m.dimacs", DIMACS);
		ChocoModel choco = ((DimacsModel) fm).getChocoModel();
		FeatureClause a = new FeatureClause(fm.getFeature("A"));
		choco.addConstraint(new AndClause(a, new NotClause(a)));
		assertEquals(0, choco.countProducts(), 0);
		assertFalse(choco.isValid(new Product()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void chocoModelFromMissingFile() {
		// Unlike FeatureModelFactory.create, which gives null for a missing file.
		new ChocoModel(project, new File(tmp.getRoot(), "missing.dimacs").getPath());
	}

	@Test
	public void chocoModelFeaturesFromConstraints() {
		// Only features named in constraints are counted.
		ChocoModel choco = new ChocoModel(project);
		choco.addConstraint(new OrClause(new FeatureClause(choco.getFeature("A")),
				new FeatureClause(choco.getFeature("B"))));
		assertEquals(2, choco.countFeatures());
		// A, !A, B, !B
		assertEquals(4, choco.countTSets(1), 0);
	}

	@Test
	public void constraintsInTheOtherModels() throws IOException {
		FeatureModel dimacs = load("m.dimacs", DIMACS);
		// !C && Z: 3 of the 4 rows over A, B, C, times 2 for 4; Z is a new variable, always selected
		dimacs.addConstraint(new AndClause(new NotClause(new FeatureClause(dimacs.getFeature("C"))),
				new FeatureClause(dimacs.getFeature("Z"))));
		assertEquals(6, dimacs.countProducts(), 0);
		assertEquals(6, products(dimacs).size());
		assertFalse(dimacs.isValid(product(dimacs, "C")));
		dimacs.clearConstraints();
		assertEquals(8, dimacs.countProducts(), 0);

		FeatureModel variants = load("m.variants", "A B !C\n!A B C\n");
		variants.addConstraint(new NotClause(new FeatureClause(variants.getFeature("C"))));
		// Only the first line has !C.
		assertEquals(1, variants.countProducts(), 0);
		assertFalse(variants.isValid(product(variants, "C")));

		FeatureModel splot = load("m.xml", SXFM);
		splot.addConstraint(new NotClause(new FeatureClause(splot.getFeature("extra"))));
		// {a}, {b}
		assertEquals(2, splot.countProducts(), 0);
		assertEquals(2, products(splot).size());
		assertFalse(splot.isValid(product(splot, "extra")));
		splot.clearConstraints();
		// Clearing restores all three products.
		assertEquals(3, splot.countProducts(), 0);
	}

	@Test
	public void tSetsForRangeOfT() throws IOException {
		FeatureModel fm = load("m.variants", "A B !C\n!A B C\n");
		// t=1: A, !A, B, C, !C; t=2: {A,B}, {A,!C}, {B,!C}, {!A,B}, {!A,C}, {B,C}
		Map<Integer, Double> counts = fm.countTSets(1, 2);
		assertEquals(5, counts.get(1), 0);
		assertEquals(6, counts.get(2), 0);
		Map<Integer, Set<Product>> sets = fm.getTSets(1, 2);
		assertEquals(5, sets.get(1).size());
		assertEquals(6, sets.get(2).size());
		assertTrue(sets.get(2).contains(product(fm, "!A", "C")));
		// Ids start at 1; 0 and negative ids give null.
		assertNull(fm.getFeature(0));
		assertNull(fm.getFeature(-99));
	}

	@Test
	public void badFilesGiveNull() throws IOException {
		// Unknown extension.
		assertNull(load("m.txt", DIMACS));
		// x is not a variable number.
		assertNull(load("m.dimacs", "p cnf 2 1\n1 x 0\n"));
		// A line holding A and !A.
		assertNull(load("m.variants", "A B\nA !A\n"));
		// A feature line without its ":" prefix.
		assertNull(load("m.xml", SXFM.replace("\t:o Extra", "\tExtra")));
		// A constraint naming an unknown feature.
		assertNull(load("m2.xml", SXFM.replace("~extra", "~unknown")));
		assertNull(FeatureModelFactory.create(project, new File(tmp.getRoot(), "missing.xml")));
		// A failed load leaves no model in the project and registers no features.
		assertNull(project.getFeatureModel());
		assertFalse(project.getFeatureRegistry().featureExists("A"));
	}
}
