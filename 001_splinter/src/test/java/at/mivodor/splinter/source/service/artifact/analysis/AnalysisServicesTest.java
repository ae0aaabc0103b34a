/*
 * Runs the analysis services over the tree R { s, t, u, x } against a VariantsModel of three
 * products. The tests collect the features used in the source and list the features present in one
 * of model and source but not the other. They also report references that can lose their target,
 * with and without the model and for a given set of targets. The fields are rebuilt for every
 * test, so references added in one test never reach another.
 */
package at.mivodor.splinter.source.service.artifact.analysis;

import static at.mivodor.splinter.source.service.artifact.ArtifactTrees.ref;
import static org.junit.Assert.assertEquals;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.featuremodel.VariantsModel;
import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.service.artifact.ArtifactTrees;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Source R { s [A], t [B], u [!B], x [X] } with references s->t and t->s against a model of the products
 * {A, B, !C}, {!A, B, C}, {!A, !B, !C} (A needs B).
 */
public class AnalysisServicesTest {

	private ArtifactTrees trees = new ArtifactTrees();
	/**
	 * Taken from trees.project, the project the nodes below are built in, so they equal the
	 * features that the annotations name.
	 */
	private Feature a = trees.project.getFeatureRegistry().getFeature("A");
	private Feature b = trees.project.getFeatureRegistry().getFeature("B");
	private Feature c = trees.project.getFeatureRegistry().getFeature("C");
	/**
	 * In each of the three products B holds wherever A holds, which makes A need B. C is positive
	 * only in the second product.
	 */
	private FeatureModel fm = new VariantsModel(trees.project, Arrays.asList(
			new Product(a, b, c.getNegated()),
			new Product(a.getNegated(), b, c),
			new Product(a.getNegated(), b.getNegated(), c.getNegated())));

	private Artifact r = trees.node(null, "R", "t", null);
	private Artifact s = trees.node(r, "s", "t", "A");
	private Artifact t = trees.node(r, "t", "t", "B");
	private Artifact u = trees.node(r, "u", "t", "!B");
	/**
	 * X is named by no product of the model.
	 */
	private Artifact x = trees.node(r, "x", "t", "X");
	private List<Artifact> roots = Collections.singletonList(r);

	@Test
	public void featuresInSourceAndModelCompared() {
		Feature xf = trees.project.getFeatureRegistry().getFeature("X");
		// u's "!B" contributes B itself, so the result is {A, B, X} and holds no negated feature.
		assertEquals(new HashSet<>(Arrays.asList(a, b, xf)), AllFeaturesInSourceServce.getAllFeatures(r));

		// Maps every feature used in the source but absent from the model to the artifacts
		// annotated with it, here X -> [x].
		Map<Feature, Collection<Artifact>> missing = new FeatureModelSourceInconcistencyService(fm).process(roots);
		assertEquals(Collections.singletonMap(xf, Collections.singletonList(x)), missing);

		// C appears in the model, but no artifact is annotated with it.
		assertEquals(Collections.singleton(c), new FindUnimplementedFeaturesService(fm).process(roots));
		// B used only negated still counts as implemented
		t.setAnnotation(null);
		assertEquals(Collections.singleton(c), new FindUnimplementedFeaturesService(fm).process(roots));
	}

	@Test
	public void faultyReferencesRespectTheModel() {
		// s [A] -> t [B] holds in every model product because A needs B. t -> s fails in {!A, B,
		// C}, where t is present and s is not.
		ref(s, t);
		ref(t, s);
		// u -> r can never be faulty, because r has no annotation.
		ref(u, r); // to an unconditional target

		// Without a model the features are unconstrained, so A can hold without B as well as B
		// without A.
		assertEquals("[s->t, t->s]", names(new FaultyReferenceService().process(roots)));
		assertEquals("[t->s]", names(new FaultyReferenceService(fm).process(roots)));

		Artifact other = trees.node(null, "O", "t", null);
		// o sits in a second tree, so s -> o crosses trees.
		Artifact o = trees.node(other, "o", "t", "B");
		ref(s, o);
		assertEquals("[s->o]", names(new FaultyReferenceFromToService(Collections.singleton(o)).process(roots)));
		// Under fm, A needs B, so s [A] -> o [B] is no longer reported.
		assertEquals("[]", names(new FaultyReferenceFromToService(fm, Collections.singleton(other)).process(roots)));
	}

	/**
	 * The TreeSet sorts the "source->target" strings, so the comparison does not depend on the
	 * iteration order of refs.
	 */
	private static String names(Set<ArtifactCrossReference> refs) {
		Set<String> names = new TreeSet<>();
		for (ArtifactCrossReference ref : refs) {
			names.add(ref.getSource().getId() + "->" + ref.getTarget().getId());
		}
		return names.toString();
	}
}
