/*
 * Tests that a product refuses contradicting literals and that the feature registry hands out the
 * lowest free id.
 */
package at.mivodor.splinter.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.mivodor.splinter.project.Project;

import org.junit.Test;

public class ProductTest {

	@Test
	public void productRefusesNegationOfHeldLiteral() {
		FeatureRegistry registry = new Project("test").getFeatureRegistry();
		Feature a = registry.getFeature("A");
		Product p = new Product(a);
		// Adding the negation of a held literal fails and leaves one literal; so does the reverse.
		assertFalse(p.add(a.getNegated()));
		assertEquals(1, p.size());
		Product q = new Product(a.getNegated());
		assertFalse(q.add(a));
		// every negation of a feature is the same literal
		assertTrue(q.contains(registry.getFeature("A").getNegated()));
	}

	@Test
	public void registryGivesLowestFreeId() {
		FeatureRegistry registry = new Project("test").getFeatureRegistry();
		registry.registerFeature("A", 1);
		registry.registerFeature("B", 2);
		registry.registerFeature("D", 4);
		// With ids 1, 2 and 4 taken, C gets 3 and E then gets 5; registering F under the taken id
		// 4 fails.
		assertEquals(3, registry.getFeature("C").getId());
		assertEquals(5, registry.getFeature("E").getId());
		assertFalse(registry.registerFeature("F", 4));
	}
}
