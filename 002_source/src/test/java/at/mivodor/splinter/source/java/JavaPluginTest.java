package at.mivodor.splinter.source.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.annotations.clauses.parser.ClauseParser;
import at.mivodor.splinter.source.annotations.parser.AnnotationPlugin;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.java.utils.JDTArtifactUtils;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.parser.java.JDTNotAnnotated;
import at.mivodor.splinter.source.parser.java.JavaJDTParser;
import at.mivodor.splinter.source.printer.SourcePrinter;
import at.mivodor.splinter.source.printer.java.Annotation;
import at.mivodor.splinter.source.printer.java.JavaJDTPrinter;
import at.mivodor.splinter.source.printer.java.RedundantAnnotationFilter;
import at.mivodor.splinter.source.service.artifact.CloneArtifactTreeService;
import at.mivodor.splinter.source.service.artifact.PreProcessor;
import at.mivodor.splinter.source.service.artifact.RootService;
import at.mivodor.splinter.source.service.artifact.analysis.FaultyReferenceService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses annotated Java through Project and SourceParser, prints it back and derives variants.
 */
public class JavaPluginTest {

	/**
	 * The statement ids in CONDITIONS, the offset found by indexOf in
	 * emptyConditionalAfterMethodBodyIsDropped and the end marker positions all depend on this
	 * exact text; editing it can shift or break them.
	 */
	private static final String A = String.join("\n",
			"package pkg;",
			"",
			"public class A {",
			"	public int x;",
			"	boolean flags[], on;",
			"",
			"	public int get() {",
			"		int r = 0;",
			"		//#if F1",
			"		r = 1;",
			"		//#if F2",
			"		r = 2;",
			"		//#endif",
			"		//#elif F3",
			"		r = 3;",
			"		//#elif F4",
			"		r = 4;",
			"		//#else",
			"		r = 5;",
			"		//#endif",
			"		return r;",
			"	}",
			"",
			"	public int calc(int a, int b, int c) {",
			"		int s = a * /*#if F3*/ b /*#endif*/ + c;",
			"		int t = a /*#if F3*/ + b /*#endif*/ + c;",
			"		return s + t;",
			"	}",
			"}", "");

	/**
	 * Three nested comment-style blocks surround one statement, so a.x=1; must carry all three
	 * features.
	 */
	private static final String B = String.join("\n",
			"package pkg;",
			"",
			"public class B {",
			"	public int use(A a) {",
			"		/*#if F1*/",
			"		/*#if F2*/",
			"		/*#if F4*/",
			"		a.x = 1;",
			"		/*#endif*/",
			"		/*#endif*/",
			"		/*#endif*/",
			"		return a.get();",
			"	}",
			"}", "");

	/** statement id -> expected presence condition ("" = always present) */
	private static final String[][] CONDITIONS = {
			{ "VAR r", "" },
			{ "r=1;", "F1" },
			{ "r=2;", "F1 && F2" },
			{ "r=3;", "!F1 && F3" },
			{ "r=4;", "!F1 && !F3 && F4" },
			{ "r=5;", "!F1 && !F3 && !F4" },
			{ "return r;", "" },
			{ "a.x=1;", "F1 && F2 && F4" },
			{ "return a.get();", "" } };

	/** Three classes of one package: a field declared twice, a chain item.price.value. */
	private static final String[][] SHOP = {
			{ "Cart", String.join("\n",
					"package shop;",
					"",
					"public class Cart {",
					"	//#if Discount",
					"	int rate = 1;",
					"	//#else",
					"	int rate = 0;",
					"	//#endif",
					"	Item item = new Item();",
					"",
					"	int total() {",
					"		return item.price.value + rate;",
					"	}",
					"}", "") },
			{ "Item", String.join("\n",
					"package shop;",
					"",
					"public class Item {",
					"	Pricing price;",
					"	//#if Gift",
					"	boolean gift;",
					"	//#endif",
					"",
					"	boolean wrap() {",
					"		return gift;",
					"	}",
					"}", "") },
			{ "Pricing", "package shop;\n\npublic class Pricing {\n\tint value;\n}\n" } };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Project project;

	@Before
	public void setUp() {
		project = new Project("test");
		// the annotation type comes from the plug-in registered for ServiceLoader
		for (AnnotationPlugin plugin : AnnotationPlugin.getSourcePlugins()) {
			// Should several plug-ins be named IFDEF, the last one found sets the type.
			if (plugin.getName().equals("IFDEF")) {
				project.setAnnotationType(plugin.getAnnotationType());
			}
		}
		// Fails here, once, when no IFDEF plug-in is registered, instead of inside each test.
		assertTrue(project.getAnnotationType() != null);
	}

	@Test
	public void parsesPresenceConditionsAndReferences() throws IOException {
		Set<Artifact> roots = parse(write(tmp.newFolder("in")));
		// One root per parsed file, A and B.
		assertEquals(2, roots.size());
		assertConditions(roots);

		Map<String, Artifact> ids = byId(roots);
		// the else of "if F1 / elif F3 / elif F4 / else" on its own
		assertEquivalent("!F1 && !F3 && !F4", ids.get("r=5;").getAnnotation().getCondition());

		// B writes A's field x and calls A's get()
		assertTrue(references(ids, "x"));
		assertTrue(references(ids, "get()"));
	}

	/** Chains next.v as a constructor argument, in an inner invocation's argument and in an anonymous class. */
	private static final String NODE = String.join("\n",
			"package net;",
			"",
			"public class Node {",
			"	Node next;",
			"	int v;",
			"	boolean on;",
			"",
			"	Node(int v) {",
			"	}",
			"",
			"	Node step(int v) {",
			"		return this;",
			"	}",
			"",
			"	Node link() {",
			"		Runnable r = new Runnable() {",
			"			public void run() {",
			"				next.v = 1;",
			"			}",
			"		};",
			"		return new Node(next.v).step(next.v).step(-v);",
			"	}",
			"",
			"	boolean off() {",
			"		return !on;",
			"	}",
			"}", "");

	/** Chains next.v are linked, -v and !on only read, and the class declaration alone clones. */
	@Test
	public void chainsInArgumentsAreLinkedAndNegationOnlyReads() throws IOException {
		Artifact node = parseNode().get("Node");
		int linked = 0;
		for (Artifact a : iterate(node)) {
			for (ArtifactCrossReference ref : a.getReferences()) {
				JDTArtifactCrossReference jdtRef = (JDTArtifactCrossReference) ref;
				// Only the v ends of the three next.v chains have a parent link; the plain v in -v
				// has none.
				if (a.getId().equals("v") && jdtRef.getParent() != null) {
					linked++;
				}
				assertTrue(ref.toString(), jdtRef.getKind() != JDTArtifactCrossReference.Kind.READ_WRITE);
			}
		}
		// next.v in new Node(...), in step(...) and in run() of the anonymous class.
		assertEquals(3, linked);
		// its chains resolve under the original root only
		assertEquals("Node", CloneArtifactTreeService.cloneArtifact(node).getId());
	}

	/** "Node" in "Node next;" has two equal references (binding and type binding), cached kind or not. */
	@Test
	public void equalReferencesStayEqualWhenOneKindIsCached() throws IOException {
		for (Artifact a : iterate(parseNode().get("FIELD next"))) {
			if (a.getId().equals("Node") && a.getReferences().size() == 2) {
				((JDTArtifactCrossReference) a.getReferences().get(0)).getKind();
				assertEquals(1, new HashSet<>(a.getReferences()).size());
				return;
			}
		}
		fail();
	}

	private Map<String, Artifact> parseNode() throws IOException {
		File dir = tmp.newFolder("net");
		write(new File(dir, "net/Node.java"), NODE);
		return byId(parse(dir));
	}

	/** Entries for one artifact under annotations with the same clause are one set element. */
	@Test
	public void notAnnotatedEntriesWithSameClauseAreOne() {
		Artifact a = new Artifact(null, "x", "t", JavaSourceType.getInstance());
		Clause f1 = new ClauseParser(project).parse("F1");
		Set<JDTNotAnnotated> set = new HashSet<>();
		// The two annotations differ in id but share clause f1, so the set must treat both entries
		// as equal.
		set.add(new JDTNotAnnotated(new AnnotationArtifact(null, "a", project.getAnnotationType(), f1), a));
		set.add(new JDTNotAnnotated(new AnnotationArtifact(null, "b", project.getAnnotationType(), f1), a));
		assertEquals(1, set.size());
	}

	/** The common source path of "../../tmp/..." and "/tmp/..." is found by path components. */
	@Test
	public void parsesFilesGivenOneRelativeOneAbsolute() throws IOException {
		File[] dirs = write(tmp.newFolder("in"));
		File a = new File(dirs[0], "pkg/A.java"), b = new File(dirs[1], "pkg/B.java");
		// Relative to the working directory, so the path may start with "../"; B stays absolute.
		File relativeA = new File("").getAbsoluteFile().toPath().relativize(a.toPath()).toFile();
		Set<Artifact> roots = new JavaJDTParser(project).parse(relativeA, b);
		assertTrue(references(byId(roots), "get()"));
	}

	@Test
	public void printedTreesParseToSameCodeAndConditions() throws IOException {
		Set<Artifact> roots = parse(write(tmp.newFolder("in")));
		File out = tmp.newFolder("out");
		SourcePrinter.printSources(out, project, roots);

		// The printer keeps the source root names, so the output has src and src2 again.
		Set<Artifact> again = parse(new File(out, "src"), new File(out, "src2"));
		assertConditions(again);
		JavaJDTPrinter printer = new JavaJDTPrinter(project);
		Map<String, Artifact> before = byId(roots), after = byId(again);
		for (String id : new String[] { "pkg.A", "pkg.B" }) {
			assertEquals(printer.getSource(before.get(id)), printer.getSource(after.get(id)));
		}
	}

	@Test
	public void variantKeepsOnlySelectedCode() throws IOException {
		Set<Artifact> roots = parse(write(tmp.newFolder("in")));
		// With only F1 and F2, r=1; and r=2; stay, r=3; to r=5; go, and a.x=1; goes because it
		// also needs F4.
		Product product = new Product(feature("F1"), feature("F2"));
		Collection<Artifact> variant = PreProcessor.process(product, roots);
		File out = tmp.newFolder("variant");
		SourcePrinter.printSources(out, project, variant);

		String a = read(new File(out, "src/pkg/A.java"));
		String b = read(new File(out, "src2/pkg/B.java"));
		assertTrue(a, a.contains("r = 1;") && a.contains("r = 2;") && a.contains("return r;"));
		// No "#" may remain, so every annotation comment is removed from the variant.
		assertFalse(a, a.contains("r = 3;") || a.contains("r = 4;") || a.contains("r = 5;") || a.contains("#"));
		// operands and operators under F3 are gone from the infix expressions
		assertTrue(a, a.contains("int s = a + c;") && a.contains("int t = a + c;"));
		assertFalse(b, b.contains("a.x = 1;"));
		assertTrue(b, b.contains("return a.get();"));
		// printing repaired the infix expressions in place; the parent links still match
		for (Artifact root : variant) {
			assertLinked(root);
		}
	}

	@Test
	public void booleanArrayDeclaratorIsNotABooleanField() throws IOException {
		Map<String, Artifact> ids = byId(parse(write(tmp.newFolder("in"))));
		Artifact flags = null, on = null;
		for (Artifact a : iterate(ids.get("FIELD flags, on"))) {
			// Matched by type name prefix; the first fragment in walk order is flags, the second
			// is on.
			if (a.getType().startsWith("org.eclipse.jdt.core.dom.VariableDeclarationFragment")) {
				if (flags == null) {
					flags = a;
				} else {
					on = a;
				}
			}
		}
		// The [] after flags adds a dimension to the declarator, making it boolean[] though the
		// declared type is boolean.
		assertFalse(JDTArtifactUtils.isPrimitiveBooleanTypeField(flags));
		assertTrue(JDTArtifactUtils.isPrimitiveBooleanTypeField(on));
	}

	@Test
	public void endifWithoutIfIsRejected() throws IOException {
		File dir = tmp.newFolder("bad");
		write(new File(dir, "pkg/C.java"), "package pkg;\n\nclass C {\n\tint x;\n\t//#endif\n}\n");
		try {
			SourceParser.parseSources(project, dir);
			fail();
		} catch (IllegalStateException e) {
			// The stray //#endif stands on the fifth line of the source.
			assertTrue(e.getMessage(), e.getMessage().contains("line: 5"));
		}
	}

	/** JDT gives the second "rate" no binding; nothing else without a binding may point at it. */
	@Test
	public void referencesWithoutBindingAreNotMade() throws IOException {
		Set<ArtifactCrossReference> faulty = new FaultyReferenceService().process(parse(writeShop()));
		// gift is declared only under Gift but read unconditionally in wrap().
		assertTrue(faulty.toString(), faulty.toString().contains("gift -> gift"));
		for (ArtifactCrossReference ref : faulty) {
			assertFalse(ref.toString(), ref.getTarget().getId().equals("rate=0"));
		}
	}

	/** All files of a package share its binding; "package shop;" must not point into another file. */
	@Test
	public void packageNameReferencesNoOtherFile() throws IOException {
		for (Artifact root : parse(writeShop())) {
			for (Artifact a : iterate(root)) {
				for (ArtifactCrossReference ref : a.getReferences()) {
					if (ref.getTarget().getType().startsWith("org.eclipse.jdt.core.dom.PackageDeclaration")) {
						// The target of a package name reference must lie in the same file tree as
						// the reference.
						assertSame(ref.toString(), root, RootService.root(ref.getTarget()));
					}
				}
			}
		}
	}

	/** An #if pair around nothing but a line break, right after the body of get(), is dropped. */
	@Test
	public void emptyConditionalAfterMethodBodyIsDropped() throws IOException {
		Map<String, Artifact> ids = byId(parse(write(tmp.newFolder("in"))));
		AnnotationArtifact f1 = ids.get("r=1;").getAnnotation();
		// from is the line break that closes get()'s body; the IF/END pair at from and from+1
		// encloses only that character.
		int from = A.indexOf("\n\n\tpublic int calc");
		List<Annotation> pair = Arrays.asList(new Annotation(Annotation.Kind.IF, f1, from),
				new Annotation(Annotation.Kind.END, f1, from + 1));
		assertEquals(0, new RedundantAnnotationFilter(ids.get("pkg.A")).process(pair).size());
	}

	/** The operand left of a dropped one moves up into the right operand of the outer expression. */
	@Test
	public void variantOfNestedRightOperandKeepsLinks() throws IOException {
		File dir = tmp.newFolder("in"), out = tmp.newFolder("out");
		write(new File(dir, "pkg/D.java"), "package pkg;\n\nclass D {\n\tint m(int a, int b, int c) {\n"
				+ "\t\treturn c + a * /*#if F3*/ b /*#endif*/;\n\t}\n}\n");
		// An empty product deselects F3, so "a * b" loses "* b" and a becomes the right operand of
		// "c + ...".
		Collection<Artifact> variant = PreProcessor.process(new Product(), parse(dir));
		SourcePrinter.printSources(out, project, variant);
		String d = read(new File(out, "pkg/D.java"));
		assertTrue(d, d.contains("return c + a;"));
		assertLinked(variant.iterator().next());
	}

	/** The links of the chain item.price.value (item -> price -> value) survive cloning. */
	@Test
	public void clonedTreesKeepReferenceChains() throws IOException {
		Set<Artifact> roots = parse(writeShop());
		// item -> price and price -> value, counted as references with a child link.
		assertEquals(2, chainLinks(roots));
		assertEquals(2, chainLinks(CloneArtifactTreeService.cloneArtifact(roots)));
	}

	// ---------------------------------------------------------------------------------------

	private File writeShop() throws IOException {
		File dir = tmp.newFolder("shop");
		for (String[] c : SHOP) {
			write(new File(dir, "shop/" + c[0] + ".java"), c[1]);
		}
		return dir;
	}

	private static int chainLinks(Collection<Artifact> roots) {
		int links = 0;
		for (Artifact root : roots) {
			for (Artifact a : iterate(root)) {
				for (ArtifactCrossReference ref : a.getReferences()) {
					if (((JDTArtifactCrossReference) ref).getChild() != null) {
						links++;
					}
				}
			}
		}
		return links;
	}

	/** Writes A into src and B into src2, two source roots whose names share a prefix. */
	private File[] write(File dir) throws IOException {
		// A check by string prefix would put the files of src2 under src.
		File src = new File(dir, "src"), src2 = new File(dir, "src2");
		write(new File(src, "pkg/A.java"), A);
		write(new File(src2, "pkg/B.java"), B);
		return new File[] { src, src2 };
	}

	private static void write(File f, String text) throws IOException {
		// Creates the package directories the path names.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private Set<Artifact> parse(File... dirs) {
		return SourceParser.parseSources(project, dirs);
	}

	private static Iterable<Artifact> iterate(Artifact root) {
		// A new iterator on every call, so the result can be walked more than once.
		return () -> new ArtifactTreeIterator<Artifact>(root);
	}

	private static Map<String, Artifact> byId(Collection<Artifact> roots) {
		Map<String, Artifact> ids = new HashMap<>();
		for (Artifact root : roots) {
			for (Artifact a : iterate(root)) {
				// Ids can repeat; only the first artifact of each id in walk order is kept.
				ids.putIfAbsent(a.getId(), a);
			}
		}
		return ids;
	}

	/** Whether something in B refers to the declaration in A with the given id. */
	private static boolean references(Map<String, Artifact> ids, String targetId) {
		for (Artifact a : iterate(ids.get("pkg.B"))) {
			for (ArtifactCrossReference ref : a.getReferences()) {
				Artifact target = ref.getTarget();
				// Compared by identity: the target must lie in A's own tree.
				if (RootService.root(target) == ids.get("pkg.A") && target.getId().equals(targetId)) {
					return true;
				}
			}
		}
		return false;
	}

	private void assertConditions(Collection<Artifact> roots) {
		Map<String, Artifact> ids = byId(roots);
		for (String[] c : CONDITIONS) {
			assertTrue(c[0], ids.containsKey(c[0]));
			assertEquivalent(c[1], ids.get(c[0]).getPresentsCondition());
		}
	}

	private Feature feature(String name) {
		return project.getFeatureRegistry().getFeature(name);
	}

	/** Compares the two clauses on every product of F1..F4. */
	private void assertEquivalent(String expected, Clause actual) {
		// An empty expected string stands for a condition that always holds, as in CONDITIONS.
		Clause exp = expected.isEmpty() ? True.getInstance() : new ClauseParser(project).parse(expected);
		// 16 products, one per subset of F1..F4; bit i selects F(i+1), e.g. bits 5 selects F1 and
		// F3.
		for (int bits = 0; bits < 16; bits++) {
			Product p = new Product();
			for (int i = 0; i < 4; i++) {
				if ((bits >> i & 1) == 1) {
					p.add(feature("F" + (i + 1)));
				}
			}
			assertEquals(expected + " / " + actual + " at " + p, exp.evalute(p), actual.evalute(p));
		}
	}

	private static void assertLinked(Artifact a) {
		// Identity set, so a child listed twice is found even if artifacts compare equal by value.
		Set<Artifact> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Artifact child : a.getChildren()) {
			// Each child's parent link must point back at the node whose child list holds it.
			assertSame(a, child.getParent());
			assertTrue("child twice: " + child, seen.add(child));
			assertLinked(child);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Source roots and marker positions

	/** An entry that cannot be listed (here a link to a device) is left out; the rest is parsed. */
	@Test
	public void unlistableEntryInSourceRootIsSkipped() throws IOException {
		File[] dirs = write(tmp.newFolder("in"));
		// Creating the link fails on file systems without symbolic links.
		Files.createSymbolicLink(new File(dirs[0], "pkg/dev").toPath(), new File("/dev/null").toPath());
		// Still both A and B.
		assertEquals(2, parse(dirs).size());
	}

	/** The stored end of a block spans the end marker's text, not the length of its pattern. */
	@Test
	public void endMarkerSpanIsTheMarkerText() throws IOException {
		Artifact r2 = byId(parse(write(tmp.newFolder("in")))).get("r=2;");
		int end = r2.getAnnotation().<Integer>getProperty("endpos").get();
		int length = r2.getAnnotation().<Integer>getProperty("endlength").get();
		// Holds only if endpos and endlength cover the //#endif of r=2; in A itself, so A must
		// keep its offsets.
		assertEquals("//#endif", A.substring(end, end + length));
	}
}
