/*
 * Tests the services over small artifact trees built with ArtifactTrees: cloning a tree with its
 * references, mapping presence conditions along references directly and transitively and
 * annotating with them, tangling and coupling figures, and t-wise selection of annotated
 * artifacts.
 */
package at.mivodor.splinter.source.service.artifact;

import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.find;
import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.ref;
import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.refs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactSelectorTreeIterator;
import at.mivodor.splinter.source.service.artifact.analysis.ComputeCouplingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class ArtifactServicesTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own project and
	 * parser.
	 */
	private ArtifactTrees trees = new ArtifactTrees();

	@Test
	public void cloneKeepsReferencesFromAndToRoots() {
		Artifact r = trees.node(null, "R", "t", "A");
		Artifact c = trees.node(r, "C", "t", null);
		// The root and its child reference each other, a cycle the clone must keep.
		ref(r, c);
		ref(c, r);
		Artifact clone = CloneArtifactTreeService.cloneArtifact(r);
		assertNotSame(r, clone);
		// Both references survive, and refs also checks that each appears on its target's
		// referenced-by side.
		assertEquals(Arrays.asList("C->R", "R->C"), refs(Collections.singleton(clone)));
		// The clone's reference points at the cloned child, not the original one.
		assertSame(clone.getChildren().get(0), clone.getReferences().get(0).getTarget());
		assertEquals(trees.clause("A"), clone.getPresentsCondition());
	}

	/**
	 * Roots A->B->C->D, only D annotated with d: the conditions of referenced trees, directly and transitively,
	 * become annotations.
	 */
	@Test
	public void presentsConditionMapsFollowReferencesTransitively() {
		Artifact a = trees.node(null, "A", "t", null);
		Artifact b = trees.node(null, "B", "t", null);
		Artifact c = trees.node(null, "C", "t", null);
		Artifact d = trees.node(null, "D", "t", "d");
		ref(a, b);
		ref(b, c);
		ref(c, d);
		List<Artifact> roots = Arrays.asList(a, b, c, d);
		Clause dc = trees.clause("d");

		// Only D is annotated, so the mapping holds just True and d, with D the one artifact under
		// d.
		PresentsConditionMappingService.PresentsConditionMapping mapping = PresentsConditionMappingService.getMapping(roots);
		assertEquals(new HashSet<>(Arrays.asList(True.getInstance(), dc)), mapping.getPresentsConditions());
		assertEquals(Collections.singleton(d), mapping.getArtifacts(dc));

		// Each root gets the conditions of the trees it references directly: C references D and
		// gets d, B references unannotated C and gets nothing.
		Map<Artifact, Collection<Clause>> direct = new ReferencingPresentsConditionMapService().process(roots);
		assertEquals(Collections.singleton(dc), new HashSet<>(direct.get(c)));
		assertEquals(Collections.emptySet(), new HashSet<>(direct.get(b)));

		// Following chains, A and B reach d through C; D references nothing and gets an empty set.
		Map<Artifact, Collection<Clause>> transitive = new ReferencingPresentsConditionTransitiveMapService(direct)
				.process(roots);
		assertEquals(Collections.singleton(dc), new HashSet<>(transitive.get(a)));
		assertEquals(Collections.singleton(dc), new HashSet<>(transitive.get(b)));
		assertEquals(Collections.emptySet(), new HashSet<>(transitive.get(d)));

		// Each root whose transitive set holds d is annotated with it and returned, so D is not.
		Collection<Artifact> annotated = new AnnotateArtifactService().process(transitive);
		assertEquals(new HashSet<>(Arrays.asList(a, b, c)), new HashSet<>(annotated));
		assertEquals(dc, a.getPresentsCondition());
	}

	/**
	 * R { m1 (method) { s1 [A], s2, s3 [B] }, m2 (method) { s4 } }, references s1->s3, s1->s2, s3->s4, s2->s4.
	 */
	@Test
	public void tanglingAndCouplingFigures() {
		Artifact r = trees.node(null, "R", "class", null);
		Artifact m1 = trees.node(r, "m1", "method", null);
		Artifact s1 = trees.node(m1, "s1", "t", "A");
		Artifact s2 = trees.node(m1, "s2", "t", null);
		Artifact s3 = trees.node(m1, "s3", "t", "B");
		Artifact m2 = trees.node(r, "m2", "method", null);
		Artifact s4 = trees.node(m2, "s4", "t", null);
		ref(s1, s3);
		ref(s1, s2);
		ref(s3, s4);
		ref(s2, s4);
		List<Artifact> roots = Collections.singletonList(r);

		Set<String> tangling = new TreeSet<>();
		// Per method artifact, the conditions met in it: m1 mixes A, B and True from s2, m2 holds
		// only True.
		for (TanglingService.Tangling t : TanglingService.computeTangling("method", roots)) {
			tangling.add(t.getBase().getId() + ":" + new TreeSet<>(strings(t.getPresentsConditions())));
		}
		assertEquals("[m1:[A, B, True], m2:[True]]", tangling.toString());

		Set<String> coupling = new TreeSet<>();
		// Each reference pairs the conditions of its ends: s1->s3 gives A->B, s1->s2 A->True,
		// s3->s4 B->True and s2->s4 True->True, one each.
		for (CouplingService.Coupling cp : CouplingService.computeCoupling(roots)) {
			coupling.add(cp.getFrom() + "->" + cp.getTo() + ":" + cp.getCoupling());
		}
		assertEquals("[A->B:1, A->True:1, B->True:1, True->True:1]", coupling.toString());

		ref(s1, s3); // a second reference between the same artifacts is equal to the first and counts once
		coupling.clear();
		// Here getCoupling gives the pairs of different conditions and getCohesion the True->True
		// pair.
		for (ComputeCouplingService.Coupling cp : ComputeCouplingService.getCoupling(roots)) {
			coupling.add(cp.getFrom() + "->" + cp.getTo() + ":" + cp.coupling());
		}
		assertEquals("[A->B:1, A->True:1, B->True:1]", coupling.toString());
		coupling.clear();
		for (ComputeCouplingService.Coupling cp : ComputeCouplingService.getCohesion(roots)) {
			coupling.add(cp.getFrom() + "->" + cp.getTo() + ":" + cp.coupling());
		}
		assertEquals("[True->True:1]", coupling.toString());
	}

	/**
	 * R { a [A], b [A && B], c [A && B] { d [A && B && C] }, e [!A] }.
	 */
	@Test
	public void tWiseSelection() {
		Artifact r = trees.node(null, "R", "t", null);
		Artifact a = trees.node(r, "a", "t", "A");
		Artifact b = trees.node(r, "b", "t", "A && B");
		Artifact c = trees.node(r, "c", "t", "A && B");
		trees.node(c, "d", "t", "A && B && C");
		Artifact e = trees.node(r, "e", "t", "!A");
		List<Artifact> roots = Collections.singletonList(r);

		// t is matched exactly: b and c name two features and are chosen for t = 2, while d names
		// three and is the only one for t = 3.
		assertEquals(new HashSet<>(Arrays.asList(b, c)), new HashSet<>(new TWiseAnnotatedArtifactsFilter(2).process(roots)));
		assertEquals(Collections.singleton(find(roots, "d")),
				new HashSet<>(new TWiseAnnotatedArtifactsFilter(3).process(roots)));

		// the selection service serves as a selector of the selector-based iterator
		List<Artifact> oneWise = new ArrayList<>();
		// With one-wise selection as selector, a and e, each naming one feature, come out in that
		// order.
		ArtifactSelectorTreeIterator<Artifact> it = new ArtifactSelectorTreeIterator<>(roots,
				new TWiseAnnotatedArtifactService(1));
		while (it.hasNext()) {
			oneWise.add(it.next());
		}
		assertEquals(Arrays.asList(a, e), oneWise);
	}

	/**
	 * String.valueOf turns a null element into "null" instead of failing.
	 */
	private static List<String> strings(Collection<?> objects) {
		List<String> s = new ArrayList<>();
		for (Object o : objects) {
			s.add(String.valueOf(o));
		}
		return s;
	}
}
