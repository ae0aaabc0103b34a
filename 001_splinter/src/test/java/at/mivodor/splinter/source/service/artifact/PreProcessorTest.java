/*
 * Checks how PreProcessor.process derives a variant from an annotated artifact tree. It checks
 * which ids survive, in pre-order, and which references survive. It checks that a kept child of a
 * dropped node moves up, that the input tree keeps all its references, and that a root outside the
 * product gives an empty result.
 */
package at.mivodor.splinter.source.service.artifact;

import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.find;
import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.ref;
import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.refs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

public class PreProcessorTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets its own project and feature
	 * registry.
	 */
	private ArtifactTrees trees = new ArtifactTrees();

	/**
	 * R { X [A] { X1, W [B] }, Y [B], Z } with references R->Z, X1->Z, W->Z, Y->X1; one variant for {A}, one for {B}.
	 */
	@Test
	public void variantKeepsArtifactsAndReferencesOfTheProduct() {
		// The last argument is the annotation text; null leaves the node present in every product.
		Artifact r = trees.node(null, "R", "t", null);
		Artifact x = trees.node(r, "X", "t", "A");
		Artifact x1 = trees.node(x, "X1", "t", null);
		Artifact w = trees.node(x, "W", "t", "B");
		Artifact y = trees.node(r, "Y", "t", "B");
		Artifact z = trees.node(r, "Z", "t", null);
		ref(r, z);
		ref(x1, z);
		ref(w, z);
		ref(y, x1);
		// Kept so that the end of the test can show that processing left the input references in
		// place.
		Collection<Artifact> roots = Collections.singleton(r);

		// With product {A}, X [A] stays with its child X1, while W [B] and Y [B] go. The
		// references W->Z and Y->X1 go with them, leaving R->Z and X1->Z.
		Artifact a = PreProcessor.process(new Product(trees.project.getFeatureRegistry().getFeature("A")), r);
		// Processing returns a new root rather than the input root r.
		assertNotSame(r, a);
		assertEquals("[R, X, X1, Z]", ids(a));
		assertEquals(Arrays.asList("R->Z", "X1->Z"), refs(Collections.singleton(a)));

		// W is kept though its parent X is not: it moves up under R and keeps its reference
		Artifact b = PreProcessor.process(new Product(trees.project.getFeatureRegistry().getFeature("B")), r);
		// With product {B}, X and its unannotated child X1 drop out, while W and Y stay. Y->X1
		// disappears because its target is gone.
		assertEquals("[R, W, Y, Z]", ids(b));
		assertSame(b, find(Collections.singleton(b), "W").getParent());
		assertEquals(Arrays.asList("R->Z", "W->Z"), refs(Collections.singleton(b)));

		// the input stays as it was
		assertEquals(Arrays.asList("R->Z", "W->Z", "X1->Z", "Y->X1"), refs(roots));
	}

	@Test
	public void rootOutsideTheProductDropsItsTree() {
		// An empty product selects no feature, so R [A] is left out and its unannotated child C
		// goes with it.
		Artifact r = trees.node(null, "R", "t", "A");
		trees.node(r, "C", "t", null);
		assertEquals(Collections.emptySet(), PreProcessor.process(new Product(), Collections.singleton(r)));
	}

	/**
	 * Joins the ids in ArtifactTreeIterator order as "[R, X, ...]". The separator is skipped while
	 * the builder is still empty.
	 */
	private static String ids(Artifact root) {
		StringBuilder s = new StringBuilder();
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(root);
		while (it.hasNext()) {
			s.append(s.length() == 0 ? "" : ", ").append(it.next().getId());
		}
		return "[" + s + "]";
	}
}
