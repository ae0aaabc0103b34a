/*
 * Checks the Java source analysis, from parsed text to its graphs. Each test writes a small
 * annotated class to a fresh temporary folder and parses it with the project prepared in setUp. It
 * then builds the dependence graph, its control-flow graph, the data dependencies or the faulty
 * method call map from those artifacts. The helpers at the end find entry nodes, statement nodes
 * and call references by artifact id, list control-flow successors and data-dependency sources,
 * and catch the printers' output in a string. Feature conditions are compared by value on all four
 * selections of A and B, so a clause of a different shape that is equivalent still passes.
 */
package at.mivodor.splinter.source.java.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.mivodor.splinter.featuremodel.factory.FeatureModelFactory;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.parser.ClauseParser;
import at.mivodor.splinter.source.annotations.parser.AnnotationPlugin;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.analysis.SourceAnalysis;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraph;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.DataFlowEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.printer.ControlFlowGraphPrinter;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.service.ControlFlowGraphVisitor;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.service.ControlFlowHistory;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchTableNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CatchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataDependencyType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExceptionNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExitNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.JumpNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.LabeledNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ScopeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.iterator.SystemDependecyGraphIterator;
import at.mivodor.splinter.source.artifacts.analysis.sdg.iterator.SystemDependecyGraphVisitor;
import at.mivodor.splinter.source.artifacts.analysis.sdg.printer.SystemDependencyGraphPrinter;
import at.mivodor.splinter.source.artifacts.analysis.sdg.service.AddDataDependencyService;
import at.mivodor.splinter.source.artifacts.analysis.sdg.service.DependencyExtractionService;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;
import at.mivodor.splinter.source.java.utils.JDTArtifactUtils;
import at.mivodor.splinter.source.parser.SourceParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the dependence graph, control-flow graph and data dependencies of small parsed Java
 * methods and checks them, their walks, printers and the faulty method call analysis.
 */
public class JavaAnalysisTest {

	/** Loops with continue in a switch, a break whose loop ends a branch, for(;;) and returns. */
	private static final String JUMPS = String.join("\n",
			"class C {",
			"  int f(int n) {",
			"    int s = 0;",
			"    if (n > 0) {",
			"      for (int i = 0; i < n; i++) {",
			"        if (i == 2) continue;",
			"        switch (i) { case 5: continue; case 6: s++; }",
			"        if (s > 9) break;",
			"      }",
			"    }",
			"    s = -s;",
			"    for (;;) { if (s < 0) return s; s--; }",
			"  }",
			"  int k(int n) {",
			"    int s = 0;",
			"    switch (n) { case 1: s = 1; break; default: s = 2; break; }",
			"    s = 6;",
			"    try { s = 3; } catch (RuntimeException e) { while (s > 0) { if (s == 1) break; s--; } }",
			"    s = 7;",
			"    try { s = 4; } finally { s = 5; }",
			"    return s;",
			"  }",
			"}");

	/** A variable written under #if A and read under #if B. */
	private static final String FEATURES = String.join("\n",
			"class C {",
			"  int g(int x) {",
			"    int y = 0;",
			"    //#if A",
			"    x = 1;",
			"    //#endif",
			"    //#if B",
			"    y = x;",
			"    //#endif",
			"    return y;",
			"  }",
			"}");

	/** A recursive method, calls with literal and compound arguments, a loop. */
	private static final String CALLS = String.join("\n",
			"class C {",
			"  int fact(int n) {",
			"    if (n < 2) { return 1; }",
			"    return n * fact(n - 1);",
			"  }",
			"  void use(int a, int b) {",
			"    fact(5);",
			"    fact(a + b);",
			"    int c = b;",
			"  }",
			"}");

	/**
	 * Gives every test its own folder, removed after the test; parse makes a new subfolder on each
	 * call, so each source is parsed on its own.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Recreated before each test and shared by parse, by the clause parser and by
	 * assertEquivalent, whose feature lookups go through its feature registry.
	 */
	private Project project;

	@Before
	public void setUp() {
		project = new Project("test");
		for (AnnotationPlugin plugin : AnnotationPlugin.getSourcePlugins()) {
			if (plugin.getName().equals("IFDEF")) {
				project.setAnnotationType(plugin.getAnnotationType());
			}
		}
	}

	@Test
	public void dependenceGraphHasNodesAndCallReferences() throws IOException {
		// CALLS declares fact and use, so exactly two entry points are expected, each found by its
		// signature id such as fact(int).
		SystemDependecyGraph sdg = sdg(CALLS);
		EntryNode fact = entry(sdg, "fact(int)");
		EntryNode use = entry(sdg, "use(int, int)");
		assertEquals(2, sdg.getEntryPoints().size());
		// The first child edge of a method leads to the scope node of its body.
		assertTrue(fact.getChildren().get(0).getTarget() instanceof ScopeNode);
		assertTrue(node(sdg, "if(n < 2)") instanceof BranchNode);
		assertTrue(node(sdg, "return n * fact(n - 1);") instanceof ExitNode);

		// the recursive call and the call with a literal both refer to fact
		CallReference recursive = call(node(sdg, "return n * fact(n - 1);"));
		// The call helper returns the first usage of the statement that holds a CallReference.
		CallReference literal = call(node(sdg, "fact(5);"));
		assertSame(fact, recursive.getCalledNode());
		assertSame(fact, literal.getCalledNode());
		// findEndryNodeContainedIn climbs from the calling statement to the method that holds it,
		// here use and not fact.
		assertSame(use, literal.getStatement().findEndryNodeContainedIn());
		assertEquals(1, literal.getArguments().size());
		// The argument 5 is a literal, so the assignment that carries it to the parameter has no
		// source artifacts.
		assertTrue(literal.getArguments().get(0).getAssignment().getSource().isEmpty());
		// The recursive call is also registered in fact's list of incoming calls.
		assertTrue(fact.getCalls().contains(recursive));
	}

	@Test
	public void unannotatedParameterCannotFailAndConcatenationIsAString() throws IOException {
		// faultyCalls fills ids with the first artifact for each id, so call expressions can be
		// looked up by their source text.
		Map<String, Artifact> ids = new HashMap<>();
		Map<Artifact, Clause> faulty = faultyCalls(ids, String.join("\n",
				"class F {",
				"  void put(int key, /*#if A*/ int value /*#endif*/) {}",
				"  void note(/*#if A*/ String text /*#endif*/) {}",
				"  void c(int n) {",
				"    //#if A",
				"    put(1, 2);",
				"    //#endif",
				"    note(\"n=\" + n);",
				"  }",
				"}"));
		// put(1, 2) runs only where value exists, and key is always there
		assertEquals(Set.of(ids.get("note(\"n=\" + n)")), faulty.keySet());
		// The clause reported for note must be true exactly where A is, checked on all four
		// products.
		assertEquivalent("A", faulty.get(ids.get("note(\"n=\" + n)")));
	}

	@Test
	public void indexAndQualifiersInALeftHandSideAreOnlyRead() throws IOException {
		// W has an array field, a field of its own type and an int field, so the three assignment
		// targets in w each have a different left-hand shape.
		Set<Artifact> roots = parse(String.join("\n",
				"class W {",
				"  int[] a; W o; int f;",
				"  void w(int i) { a[i] = 1; o.f = 2; this.o.f = 3; }",
				"}"));
		List<String> names = new LinkedList<>();
		// Walks every artifact under the parsed roots; the cast turns the iterator factory into an
		// Iterable for the for-each loop.
		for (Artifact a : (Iterable<Artifact>) () -> new ArtifactTreeIterator<Artifact>(roots)) {
			// The expected list holds no declared names, only the names used in w's three
			// assignments.
			if (JDTArtifactTypes.isSimpleName(a) && JDTArtifactUtils.isWithinStatement(a)) {
				names.add(a.getId() + (JDTArtifactUtils.isLeftHandSideOfAssignment(a) ? " written" : " read"));
			}
		}
		// In a[i] = 1 the array is written and the index is read. In o.f = 2 the qualifier o is
		// read and f is written. this is not a simple name, so this.o.f = 3 adds the same pair
		// again.
		assertEquals(List.of("a written", "i read", "o read", "f written", "o read", "f written"), names);
	}

	@Test
	public void superAndThisConstructorCallsReachTheirConstructors() throws IOException {
		// this(1) and super() are constructor calls rather than method calls, and P is a separate
		// class in the same file.
		SystemDependecyGraph sdg = sdg(String.join("\n",
				"class P { P() {} }",
				"class K extends P {",
				"  int x;",
				"  K() { this(1); }",
				"  K(int y) { super(); x = y; }",
				"}"));
		// super() in K(int) resolves to P's constructor across the class boundary.
		assertSame(entry(sdg, "P()"), call(node(sdg, "super();")).getCalledNode());
		// this(1) resolves to K's other constructor by its parameter list.
		assertSame(entry(sdg, "K(int)"), call(node(sdg, "this(1);")).getCalledNode());
		// The single literal becomes one argument of that call.
		assertEquals(1, call(node(sdg, "this(1);")).getArguments().size());
	}

	@Test
	public void recursiveMethodAndLiteralArgumentGoThroughControlAndDataFlow() throws IOException {
		SystemDependecyGraph sdg = sdg(CALLS);
		ControlFlowGraph cfg = new ControlFlowGraph(null);
		cfg.buildControlFlowGraph(sdg);
		// Building the graph links each entry node to a control-flow node, and findNode must
		// return that same node.
		ControlFlowGraphNode fact = entry(sdg, "fact(int)").getControlFlowGraphNode();
		// one node per method, the recursive call leads back to it
		assertSame(fact, cfg.findNode(entry(sdg, "fact(int)")));
		// The first call edge of the recursive return statement points back to fact's own node, so
		// recursion closes a cycle instead of adding a second node.
		assertSame(fact, node(sdg, "return n * fact(n - 1);").getControlFlowGraphNode().getCalls().get(0).getTarget());

		// Data dependencies are added on top of the control-flow graph that was already built.
		new AddDataDependencyService(null).addDataDependencies(sdg);
		// the literal writes the parameter n that the branch reads
		assertTrue(sources(node(sdg, "if(n < 2)")).contains("fact(5);"));
		// every source of a compound argument is used at the call
		assertEquals(List.of("fact(a + b);"), sources(node(sdg, "c=b")));
	}

	@Test
	public void callToBranchingMethodIsTakenOffTheCallersHistory() throws IOException {
		// pick has two returns, so each call to it ends along two paths.
		SystemDependecyGraph sdg = sdg(String.join("\n",
				"class C {",
				"  int pick(int n) {",
				"    if (n > 0) { return 1; }",
				"    return 2;",
				"  }",
				"  int run(int n) {",
				"    int r = 0;",
				"    while (n > 0) { r = pick(n); n--; }",
				"    return r;",
				"  }",
				"}"));
		ControlFlowGraph cfg = new ControlFlowGraph(null);
		cfg.buildControlFlowGraph(sdg);
		// Records each call and each arrival at run's return, together with how many calls the
		// history still holds open there.
		List<String> seen = new LinkedList<>();
		new ControlFlowGraphVisitor(null) {
			public void visitNode(ControlFlowGraphNode node) {}
			public void visitCall(ControlFlowGraphNode node, CallReference call) { seen.add("call"); }
			public void visitedNode(ControlFlowGraphNode node, ControlFlowHistory history) {
				// Compared by identity with the dependence graph node of run's return statement.
				if (node.getNode() == node(sdg, "return r;")) {
					seen.add("return with " + history.getNumberOfCalls() + " calls");
				}
			}
		}.start(cfg);
		// pick is called on both loop passes and no call is left open at run's return
		assertEquals(List.of("call", "call", "return with 0 calls", "return with 0 calls"), seen);
	}

	@Test
	public void controlFlowSuccessorsOfReturnBreakAndContinue() throws IOException {
		// JUMPS holds f and k in one graph, so the successor lists for ids that repeat, such as
		// break;, come in walk order across both methods.
		SystemDependecyGraph sdg = sdg(JUMPS);
		ControlFlowGraph cfg = new ControlFlowGraph(null);
		cfg.buildControlFlowGraph(sdg);
		// successors gives one inner list per statement with a given id; for example, continue;
		// has two entries, one for the if and one for case 5.
		Map<String, List<List<String>>> next = successors(sdg);
		// continue in a for (also from inside a switch) goes to the updater
		assertEquals(List.of(List.of("i++"), List.of("i++")), next.get("continue;"));
		// the break leaves the loop that ends the if-branch
		assertEquals(List.of("s=-s;"), next.get("break;").get(0));
		// return leaves the method
		assertEquals(List.of(List.of(), List.of()), next.get("return s;"));
		// breaks in a default case and a loop ending a catch block
		assertEquals(List.of(List.of("s=6;"), List.of("s=6;"), List.of("s=7;")), next.get("break;").subList(1, 4));
		// the code after the switch whose cases all break is reached through the breaks
		assertEquals(List.of(List.of("TRY")), next.get("s=6;"));
	}

	@Test
	public void dataDependenciesCarryFeatureConditions() throws IOException {
		// FEATURES writes x under A and reads it into y under B, so the conditions below combine
		// both annotations.
		SystemDependecyGraph sdg = sdg(FEATURES);
		new AddDataDependencyService(null).addDataDependencies(sdg);
		StatementNode read = (StatementNode) node(sdg, "y=x;");
		StatementNode ret = (StatementNode) node(sdg, "return y;");

		// x=1; reaches y=x; only when both A and B are selected.
		assertDependency(read, "x=1;", DataDependencyType.RAW, "A && B");
		// y=x; overwrites y=0 whenever B holds.
		assertDependency(read, "y=0", DataDependencyType.WAW, "B");
		// The return reads y from y=x; under B and from the initial y=0 under !B.
		assertDependency(ret, "y=x;", DataDependencyType.RAW, "B");
		assertDependency(ret, "y=0", DataDependencyType.RAW, "!B");

		// the control-flow graph carries the same flow, from the writing node to the reading one
		ControlFlowGraphNode readNode = read.getControlFlowGraphNode();
		// With found, the test fails when no data-flow edge comes from x=1; at all, not only when
		// the condition is wrong.
		boolean found = false;
		for (DataFlowEdge flow : readNode.getIncomingDataFlow()) {
			if (flow.getSource() == node(sdg, "x=1;").getControlFlowGraphNode()) {
				assertSame(readNode, flow.getTarget());
				assertEquivalent("A && B", flow.getCondition());
				found = true;
			}
		}
		assertTrue(found);
	}

	@Test
	public void featureModelRulesOutAlternativeEdges() throws IOException {
		SystemDependecyGraph sdg = sdg(FEATURES);
		// The DIMACS CNF model's c lines name variables 1 and 2 as A and B. The header declares
		// two variables and one clause, and the unit clause 1 0 requires A.
		File model = tmp.newFile("m.dimacs");
		// A is always selected
		Files.write(model.toPath(), "c 1 A\nc 2 B\np cnf 2 1\n1 0\n".getBytes(StandardCharsets.UTF_8));
		// Passing the model lets the service drop edges whose condition the model rules out.
		new AddDataDependencyService(FeatureModelFactory.create(project, model)).addDataDependencies(sdg);
		// Without the model, y=0 also has an edge past x=1; under !A; with A required, only one
		// next edge remains.
		assertEquals(1, node(sdg, "y=0").getControlFlowGraphNode().getAllNextEdges().size());
		// The WAW condition is now A && B rather than B, and the products without A tell the two
		// apart.
		assertDependency((StatementNode) node(sdg, "y=x;"), "y=0", DataDependencyType.WAW, "A && B");
	}

	@Test
	public void printersShowDependenciesAlternativesAndDataFlow() throws IOException {
		SystemDependecyGraph sdg = sdg(FEATURES);
		new AddDataDependencyService(null).addDataDependencies(sdg);
		// capture collects what the printer writes to System.out during the call.
		String sdgText = capture(() -> SystemDependencyGraphPrinter.printSystemDependendyGraph(sdg));
		// The control-flow graph is read from the dependence graph, which addDataDependencies
		// filled without an explicit build here.
		String cfgText = capture(() -> ControlFlowGraphPrinter.printControlFlowGraph(sdg.getControlFlowGraph()));

		// The expected texts fix the tab depths and the line break between an edge label and its
		// target, so any change in printer indentation fails these checks.
		assertTrue(sdgText, sdgText.contains("\t\t\t--(A)->\n\t\t\tStatementNode (x=1;"));
		assertTrue(sdgText, sdgText.contains("Depends on:\n\t\t\t\tWAW: (B) "));
		assertTrue(sdgText, sdgText.contains("\t\t\t\tRAW: (A && B) "));
		// the alternative edge past x=1; and the incoming data flow of y=x;
		assertTrue(cfgText, cfgText.contains("\t\t\t--(!A && B)->\n\t\t\t[CFGn=StatementNode (y=x;"));
		assertTrue(cfgText, cfgText.contains("\t\t\t\t{y=0 /  -> y=0 /  (A && B), x /  -> x /  (A && B), "));
	}

	@Test
	public void visitorHandsEachNodeToItsOwnMethod() throws IOException {
		// The labeled while, the continue to its label, the catch and the throw give the
		// specialised node types something to report.
		SystemDependecyGraph sdg = sdg(String.join("\n",
				"class C {",
				"  void v(int n) {",
				"    l: while (n > 0) { n--; continue l; }",
				"    try { n = 1; } catch (RuntimeException e) { throw e; }",
				"  }",
				"}"));
		// Maps each visitor method name to the class names of the nodes it received, in visit
		// order.
		Map<String, List<String>> visits = new HashMap<>();
		new SystemDependecyGraphVisitor(sdg) {
			// Records the runtime class, so a subclass passed to a more general method would show
			// up under that method.
			void add(String method, SystemDependecyGraphNode node) {
				visits.computeIfAbsent(method, m -> new LinkedList<>()).add(node.getClass().getSimpleName());
			}
			public void visitScopeNode(ScopeNode node) { add("scope", node); }
			public void visitEntryNode(EntryNode node) { add("entry", node); }
			public void visitJumpNode(JumpNode node) { add("jump", node); }
			public void visitLabeledNode(LabeledNode node) { add("labeled", node); }
			public void visitCatchNode(CatchNode node) { add("catch", node); }
			public void visitExceptionNode(ExceptionNode node) { add("exception", node); }
			public void visitExitNode(ExitNode node) { add("exit", node); }
			public void visitBranchNode(BranchNode node) { add("branch", node); }
			public void visitBranchTableNode(BranchTableNode node) { add("table", node); }
			public void visitSequenceNode(StatementNode node) { add("sequence", node); }
		}.visit();
		// The single method v yields one entry node.
		assertEquals(List.of("EntryNode"), visits.get("entry"));
		assertEquals(List.of("LabeledNode"), visits.get("labeled"));
		assertEquals(List.of("CatchNode"), visits.get("catch"));
		assertEquals(List.of("ExceptionNode"), visits.get("exception"));
		// If no scope node was visited, get returns null and the loop throws. So at least one
		// scope visit is required, and each must be exactly a ScopeNode.
		for (String type : visits.get("scope")) {
			assertEquals("ScopeNode", type);
		}
	}

	@Test
	public void dependencyExtractionAndScopeLookupStopInLoops() throws IOException {
		// The loop body declares t, so the method's scope check can be tried on both a nested
		// variable and the class field.
		SystemDependecyGraph sdg = sdg(String.join("\n",
				"class C {",
				"  int field;",
				"  int w(int n) {",
				"    int s = 0;",
				"    while (n > 0) { int t = n; s = s + t; n--; }",
				"    return s;",
				"  }",
				"}"));
		new AddDataDependencyService(null).addDataDependencies(sdg);
		// getDependecies prints its report instead of returning it, so the printed text is
		// captured.
		String text = capture(() -> new DependencyExtractionService(null).getDependecies(node(sdg, "s=s + t;")));
		// The report names the while branch that controls s=s + t;.
		assertTrue(text, text.contains("in Branch: BranchNode (while(n > 0)"));

		EntryNode w = entry(sdg, "w(int)");
		// a field is not inside the method, a variable of the loop body is
		assertFalse(w.isVariableInsideScope(sdg.getTypes().get(0).getVariables().get(0)));
		// The only variable declared in the loop body is t, so the first variable of the scope
		// that holds t=n is t.
		assertTrue(w.isVariableInsideScope(node(sdg, "t=n").getScope().getVariables().get(0)));
	}

	@Test
	public void faultyMethodCallIsReportedAndSafeCallIsNot() throws IOException {
		// m(1) runs under B while p exists only under A, and m(2) runs under A alongside p.
		Set<Artifact> roots = parse(String.join("\n",
				"class F {",
				"  void m(/*#if A*/ int p /*#endif*/) {}",
				"  void c() {",
				"    //#if B",
				"    m(1);",
				"    //#endif",
				"    //#if A",
				"    m(2);",
				"    //#endif",
				"  }",
				"}"));
		// The service works on the parsed roots directly, without a dependence graph.
		Map<Artifact, Clause> faulty = new JDTAnalyzeFaultyMethodCallsSerivce().process(roots);
		Map<String, Artifact> ids = new HashMap<>();
		for (Artifact a : (Iterable<Artifact>) () -> new ArtifactTreeIterator<Artifact>(roots)) {
			// putIfAbsent keeps the first artifact for each id, so later artifacts with the same
			// text do not replace it.
			ids.putIfAbsent(a.getId(), a);
		}
		// Only m(1) is reported, and its clause must equal A on every product.
		assertEquals(Set.of(ids.get("m(1)")), faulty.keySet());
		assertEquivalent("A", faulty.get(ids.get("m(1)")));
	}

	@Test
	public void argumentWithoutTypeDoesNotStopTheFaultyMethodCallAnalysis() throws IOException {
		Map<String, Artifact> ids = new HashMap<>();
		// flag(true) and pay(99) both pass an argument where the parameter exists only under A.
		Map<Artifact, Clause> faulty = faultyCalls(ids, String.join("\n",
				"class F {",
				"  void flag(/*#if A*/ boolean on /*#endif*/) {}",
				"  void pay(/*#if A*/ int sum /*#endif*/) {}",
				"  void c() {",
				"    flag(true);",
				"    pay(99);",
				"  }",
				"}"));
		// the boolean literal has no known type, so only pay(99) is checked
		assertEquals(Set.of(ids.get("pay(99)")), faulty.keySet());
	}

	@Test
	public void stringLiteralArgumentIsCheckedAgainstStringParameter() throws IOException {
		Map<String, Artifact> ids = new HashMap<>();
		Map<Artifact, Clause> faulty = faultyCalls(ids, String.join("\n",
				"class F {",
				"  void note(/*#if A*/ String text /*#endif*/) {}",
				"  void c() {",
				"    note(\"x\");",
				"  }",
				"}"));
		// A string literal has a known type, so note("x") is checked and reported.
		assertEquals(Set.of(ids.get("note(\"x\")")), faulty.keySet());
		assertEquivalent("A", faulty.get(ids.get("note(\"x\")")));
	}

	// Control flow, dependence graph shape and call walks: callee history, implicit exits, clones.

	@Test
	public void calleeWalkLeavesTheCallersJumpsAndPathConditionAlone() throws IOException {
		// g leaves a labeled block through break l before its return, f is called only under A,
		// and r = 2 is kept only under !A.
		SystemDependecyGraph sdg = sdg(String.join("\n",
				"class C {",
				"  int g(int n) { l: { n++; break l; } return n; }",
				"  int f() { return 1; }",
				"  int run(int n) {",
				"    int r = g(n) /*#if A*/ + f() /*#endif*/;",
				"    r = g(r);",
				"    //#if !A",
				"    r = 2;",
				"    //#endif",
				"    return r;",
				"  }",
				"}"));
		ControlFlowGraph cfg = new ControlFlowGraph(null);
		cfg.buildControlFlowGraph(sdg);
		// Each visited node's artifact id is recorded, so a node visited again shows up as a
		// repeated id.
		List<String> seen = new LinkedList<>();
		new ControlFlowGraphVisitor(null) {
			public void visitNode(ControlFlowGraphNode node) { seen.add(node.getNode().getArtifact().getId()); }
			public void visitCall(ControlFlowGraphNode node, CallReference call) {}
			public void visitedNode(ControlFlowGraphNode node, ControlFlowHistory history) {}
		}.start(cfg);
		// the second call to g passes its break again, and the call to f under A leaves run's
		// code under !A reachable
		assertEquals(2, seen.stream().filter("return n;"::equals).count());
		assertTrue(seen.toString(), seen.contains("r=2;"));
	}

	@Test
	public void abstractMethodSwitchWithoutDefaultAndTryGetAnImplicitExit() throws IOException {
		// a has no body, s's switch has no default, and t's try has only a finally, so none of
		// these methods ends in a return on every path.
		SystemDependecyGraph sdg = sdg(String.join("\n",
				"abstract class C {",
				"  abstract int a(int k);",
				"  void s(int n) { switch (n) { case 1: n++; return; case 2: return; } }",
				"  void t(int s) { try { s = 3; } finally { s = 5; } }",
				"}"));
		// The abstract method still gets exactly one exit.
		assertEquals(1, entry(sdg, "a(int)").getExits().size());
		assertEquals(1, entry(sdg, "t(int)").getExits().size());
		// two returns, and the exit for values no case matches
		assertEquals(3, entry(sdg, "s(int)").getExits().size());
		// the switch is an ancestor of its cases
		BranchTableNode table = (BranchTableNode) node(sdg, "switch(n)");
		// A case target, here the second jump target, must lie below the switch in the graph.
		assertTrue(table.isAncestorOf(table.getJumpTargets().get(1).getTarget()));
	}

	@Test
	public void clonedCallIsNotRegisteredAtTheCalledMethod() throws IOException {
		// self().f = new C() assigns a new object to a field that is reached through a call.
		SystemDependecyGraph sdg = sdg(String.join("\n",
				"class C {",
				"  C f;",
				"  C() {}",
				"  C self() { return this; }",
				"  void m() { self().f = new C(); }",
				"}"));
		// the call chain self().f is copied onto the constructor call, self() is still called once
		assertEquals(1, entry(sdg, "self()").getCalls().size());
	}

	// ---------------------------------------------------------------------------------------

	private Set<Artifact> parse(String source) throws IOException {
		// A new subfolder on each call keeps two sources parsed in one test apart.
		File dir = tmp.newFolder();
		// Each source is saved as C.java whatever classes it declares, and the parser is given the
		// folder, not the file.
		File file = new File(dir, "C.java");
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
		return SourceParser.parseSources(project, dir);
	}

	/** Runs the faulty method call analysis and fills ids with the first artifact of each id. */
	private Map<Artifact, Clause> faultyCalls(Map<String, Artifact> ids, String source) throws IOException {
		Set<Artifact> roots = parse(source);
		for (Artifact a : (Iterable<Artifact>) () -> new ArtifactTreeIterator<Artifact>(roots)) {
			ids.putIfAbsent(a.getId(), a);
		}
		// The analysis runs on the same roots that filled ids, so its keys can be compared with
		// the map's entries.
		return new JDTAnalyzeFaultyMethodCallsSerivce().process(roots);
	}

	private SystemDependecyGraph sdg(String source) throws IOException {
		// Parses the source and builds the dependence graph in one step; data dependencies are not
		// added here.
		return SourceAnalysis.computeSystemDependecies(parse(source));
	}

	private static EntryNode entry(SystemDependecyGraph sdg, String id) {
		// Ids are method signatures such as use(int, int), with the parameter types separated by a
		// comma and a space.
		for (EntryNode entry : sdg.getEntryPoints()) {
			if (entry.getArtifact().getId().equals(id)) {
				return entry;
			}
		}
		// The failure names the signature that was not found.
		throw new AssertionError(id);
	}

	/** The first node, in walk order, of the statement with the given id. */
	private static SystemDependecyGraphNode node(SystemDependecyGraph sdg, String id) {
		// Ids such as break; can occur several times; only the first in the iterator's order is
		// returned.
		SystemDependecyGraphIterator<SystemDependecyGraphNode> it = new SystemDependecyGraphIterator<>(sdg);
		while (it.hasNext()) {
			SystemDependecyGraphNode node = it.next();
			if (node.getArtifact().getId().equals(id)) {
				return node;
			}
		}
		throw new AssertionError(id);
	}

	private static CallReference call(SystemDependecyGraphNode statement) {
		// Throws ClassCastException when the node is not a StatementNode.
		for (DataUsage usage : ((StatementNode) statement).getUsages()) {
			// Only the first element of each usage is tested, and the first usage that holds a
			// call wins, as in return n * fact(n - 1);.
			if (usage.getFirst() instanceof CallReference) {
				return (CallReference) usage.getFirst();
			}
		}
		throw new AssertionError(statement);
	}

	/** Ids of the statements the node's incoming data dependencies come from. */
	private static List<String> sources(SystemDependecyGraphNode node) {
		List<String> ids = new LinkedList<>();
		// Sources come in the order the node stores its incoming edges, with duplicates kept.
		for (DataDependencyEdge edge : ((StatementNode) node).getIncomingDataDependencies()) {
			ids.add(edge.getSource().getArtifact().getId());
		}
		return ids;
	}

	/** For each statement id, the control-flow successor ids of each of its statements, in walk order. */
	private static Map<String, List<List<String>>> successors(SystemDependecyGraph sdg) {
		Map<String, List<List<String>>> next = new HashMap<>();
		for (SystemDependecyGraphNode node : (Iterable<SystemDependecyGraphNode>) () -> new SystemDependecyGraphIterator<>(sdg)) {
			// Only statement nodes are recorded; every next edge counts, including conditional
			// alternatives.
			if (node instanceof StatementNode) {
				List<String> ids = new LinkedList<>();
				for (ControlFlowGraphEdge edge : node.getControlFlowGraphNode().getAllNextEdges()) {
					// A statement with no next edges, such as a return, gives an empty inner list.
					ids.add(edge.getTarget().getNode().getArtifact().getId());
				}
				// Statements that share an id add one inner list each, so callers pick an entry by
				// its position.
				next.computeIfAbsent(node.getArtifact().getId(), id -> new LinkedList<>()).add(ids);
			}
		}
		return next;
	}

	private void assertDependency(StatementNode target, String source, DataDependencyType type, String condition) {
		for (DataDependencyEdge edge : target.getIncomingDataDependencies()) {
			// Only the first edge that matches both the source id and the type is checked; others
			// with the same pair are ignored.
			if (edge.getSource().getArtifact().getId().equals(source) && edge.getType() == type) {
				assertEquivalent(condition, edge.getCondition());
				return;
			}
		}
		// The message lists all incoming dependencies so the failure shows what was found instead.
		throw new AssertionError(type + " from " + source + " in " + target.getIncomingDataDependencies());
	}

	/** Compares the two clauses on every product of A and B. */
	private void assertEquivalent(String expected, Clause actual) {
		// Parsed with the same project, so both clauses refer to features in the same registry.
		Clause exp = new ClauseParser(project).parse(expected);
		// bits counts from 0 to 3; bit 1 adds A and bit 2 adds B, so bits = 2 is the product with
		// B only and bits = 3 has both.
		for (int bits = 0; bits < 4; bits++) {
			Product p = new Product();
			if ((bits & 1) == 1) {
				p.add(project.getFeatureRegistry().getFeature("A"));
			}
			if ((bits & 2) == 2) {
				p.add(project.getFeatureRegistry().getFeature("B"));
			}
			// The message shows both clauses and the first product on which they differ.
			assertEquals(expected + " / " + actual + " at " + p, exp.evalute(p), actual.evalute(p));
		}
	}

	private static String capture(Runnable printing) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes each println reach the byte buffer at once.
		System.setOut(new PrintStream(bytes, true));
		try {
			printing.run();
		} finally {
			// Restored in finally, so a printer that throws does not leave System.out redirected
			// for later tests.
			System.setOut(out);
		}
		// The bytes are decoded with the platform's default charset.
		return bytes.toString();
	}
}
