/*
 * Covers MatchService, which pairs the artifacts of a left and a right tree into a tree of
 * MatchArtifact. It checks moved subtrees, subtrees moved to root level, a right root used only
 * once, and the parent a sibling pair ends up with. It also checks the match ratio, id similarity,
 * SimpleDiffService differences and SimpleMapAnnotationsService. The helpers walk the nested pairs
 * with ArtifactTreeIterator and find entries by identity.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.node;
import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.root;
import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.subtree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.artifact.ArtifactTrees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class MatchServiceTest {

	/** R { A { X {10 leaves} }, B } becomes R { A, B { X {10 leaves} } }. */
	@Test
	public void matchFindsMovedSubtree() {
		// subtree(parent, id, n) makes the node id with n leaves under it; node(parent, id) adds
		// one child and returns it.
		Artifact l = root("R");
		Artifact lx = subtree(node(l, "A"), "X", 10);
		node(l, "B");
		Artifact r = root("R");
		node(r, "A");
		Artifact rx = subtree(node(r, "B"), "X", 10);

		// The result holds the top-level pairs; nested pairs hang below them.
		Set<MatchArtifact<Artifact>> matches = MatchService.process(l, r);
		assertTrue(unmatched(matches).isEmpty());
		MatchArtifact<Artifact> x = pairOf(matches, lx);
		assertSame(rx, x.getRightArtifact());
		// The pair of X hangs under the pair holding the right-hand B, where X now lives, rather
		// than under A.
		assertEquals("B", x.getParent().getRightArtifact().getId());
		// All pairs are matched here, so the ratio is the maximum, 100.
		assertEquals(100.0, new MatchRationService().process(matches), 0.0);
	}

	/** Left { A {a}, P { X {10 leaves} } }, right { A {a}, X {10 leaves} }: X leaves P and becomes a root. */
	@Test
	public void matchFindsSubtreeMovedToARootBesideAnUnchangedRoot() {
		Artifact p = root("P");
		Artifact lx = subtree(p, "X", 10);
		// The right-hand X is a root of its own with the same ten leaves.
		Artifact rx = subtree(null, "X", 10);

		// A {a} is the same on both sides; only X moves, out of P.
		Set<MatchArtifact<Artifact>> matches = MatchService.process(Arrays.asList(subtree(null, "A", 1), p),
				Arrays.asList(subtree(null, "A", 1), rx));
		MatchArtifact<Artifact> x = pairOf(matches, lx);
		assertSame(rx, x.getRightArtifact());
		// The X pair is itself a top-level entry because the right-hand X is a root.
		assertTrue(matches.contains(x));
		// P has no counterpart on the right and is the only topmost unmatched entry.
		assertEquals(Arrays.asList("P"), unmatched(matches));
	}

	/** Left roots L1, L2 of the same shape as the one right root R: R is paired with one of them only. */
	@Test
	public void rightRootIsPairedOnce() {
		Artifact l1 = root("L1");
		subtree(l1, "S", 10);
		Artifact l2 = root("L2");
		subtree(l2, "S", 10);
		Artifact r = root("R");
		subtree(r, "S", 10);

		Set<MatchArtifact<Artifact>> matches = MatchService.process(Arrays.asList(l1, l2), Arrays.asList(r));
		int pairedWithR = 0;
		// all() flattens the nested pairs, so a pairing with r at any depth is counted.
		for (MatchArtifact<Artifact> m : all(matches)) {
			if (m.getRightArtifact() == r) {
				pairedWithR++;
			}
		}
		assertEquals(1, pairedWithR);
		// Two top-level entries remain, although L1, L2 and R all share one shape.
		assertEquals(2, matches.size());
	}

	/** A { P { X {10 leaves}, c } } becomes A { Q { X {10 leaves}, c } }: the siblings c are paired last. */
	@Test
	public void siblingPairKeepsItsParent() {
		Artifact l = root("A");
		// P and Q have different ids; they can only be paired through their equal children.
		Artifact p = node(l, "P");
		subtree(p, "X", 10);
		Artifact lc = node(p, "c");
		Artifact r = root("A");
		Artifact q = node(r, "Q");
		subtree(q, "X", 10);
		node(q, "c");

		Set<MatchArtifact<Artifact>> matches = MatchService.process(l, r);
		assertTrue(unmatched(matches).isEmpty());
		// The c pair keeps (P, Q) as its parent, so pairing c comes after pairing P with Q.
		MatchArtifact<Artifact> c = pairOf(matches, lc);
		assertSame(q, c.getParent().getRightArtifact());
		assertSame(p, c.getParent().getLeftArtifact());
	}

	@Test
	public void idSimilarity() {
		assertEquals(100.0, new IDSimilarityService(root("abcd")).process(root("abcd")), 0.0);
		// One character of four differs, giving 75.
		assertEquals(75.0, new IDSimilarityService(root("abcd")).process(root("abxd")), 0.0);
		// No character is shared, giving 0.
		assertEquals(0.0, new IDSimilarityService(root("ab")).process(root("cd")), 0.0);
	}

	/** R { a, b } becomes R { a, c }. */
	@Test
	public void diffReportsAddedAndRemovedNodes() {
		Artifact before = root("R");
		node(before, "a");
		Artifact b = node(before, "b");
		// b1 is not reported: removing b counts once, at the top of the removed subtree.
		node(b, "b1");
		Artifact after = root("R");
		node(after, "a");
		node(after, "c");

		Set<String> diffs = new HashSet<>();
		// A "-" stands for the side that a difference lacks: before for ADDED, after for REMOVED.
		for (Difference d : SimpleDiffService.process(before, after)) {
			diffs.add(d.getKind() + " " + (d.getBefore() == null ? "-" : d.getBefore().getId()) + " "
					+ (d.getAfter() == null ? "-" : d.getAfter().getId()));
		}
		assertEquals(new HashSet<>(Arrays.asList("REMOVED b -", "ADDED - c")), diffs);
	}

	@Test
	public void annotationsCarriedOverToTheNewVersion() {
		ArtifactTrees trees = new ArtifactTrees();
		Artifact old = trees.node(null, "R", "t", null);
		trees.node(old, "a", "t", "A");
		// The new version is built without annotations, so any condition on it must come from the
		// old one.
		Artifact now = root("R");
		Artifact a = node(now, "a");
		Artifact b = node(now, "b");

		// a gets the condition "A" from its old counterpart; b has no counterpart and keeps no
		// annotation.
		SimpleMapAnnotationsService.process(old, now);
		assertEquals(trees.clause("A"), a.getPresentsCondition());
		assertNull(b.getAnnotation());
	}

	/**
	 * Walks every pair below the given top-level entries in iterator order.
	 */
	private static List<MatchArtifact<Artifact>> all(Collection<MatchArtifact<Artifact>> matches) {
		List<MatchArtifact<Artifact>> all = new ArrayList<>();
		ArtifactTreeIterator<MatchArtifact<Artifact>> it = new ArtifactTreeIterator<>(matches);
		while (it.hasNext()) {
			all.add(it.next());
		}
		return all;
	}

	/**
	 * Compares by identity and returns null when no pair holds the given left artifact.
	 */
	private static MatchArtifact<Artifact> pairOf(Collection<MatchArtifact<Artifact>> matches, Artifact left) {
		for (MatchArtifact<Artifact> m : all(matches)) {
			if (m.getLeftArtifact() == left) {
				return m;
			}
		}
		return null;
	}

	/** Ids of the topmost unmatched artifacts. */
	private static List<String> unmatched(Collection<MatchArtifact<Artifact>> matches) {
		List<String> ids = new ArrayList<>();
		ArtifactTreeIterator<MatchArtifact<Artifact>> it = new ArtifactTreeIterator<>(matches);
		while (it.hasNext()) {
			MatchArtifact<Artifact> m = it.next();
			if (!m.isMatched()) {
				// A pair with no left side reports the id of its right side.
				ids.add((m.getLeftArtifact() != null ? m.getLeftArtifact() : m.getRightArtifact()).getId());
				// Skipping the children keeps only the topmost unmatched entry of each unmatched
				// subtree.
				it.skipChildren();
			}
		}
		return ids;
	}
}
