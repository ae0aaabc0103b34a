/*
 * A leaf of the clause tree that tests one feature: it is true when the product contains that
 * feature, and it reports the feature as a literal whose sign comes from the negations above it.
 */
package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;

import java.util.Set;

/**
 * A single feature. A negated literal is stored as its positive feature; negation is expressed by
 * a {@link NotClause}.
 */
public class FeatureClause extends Clause {

	private Feature feature;

	public FeatureClause(IFeature feature) {
		// A negative literal is reduced to its feature, so a clause built from !A equals one built
		// from A.
		this.feature = feature.getFeature();
	}

	public Feature getFeature() {
		return feature;
	}

	@Override
	public boolean evalute(Product p) {
		return p.contains(feature);
	}

	@Override
	protected void collectFeatures(Set<IFeature> features, boolean negated) {
		// Under an odd number of enclosing negations the negated literal is added.
		features.add(negated ? feature.getNegated() : feature);
	}

	@Override
	protected Clause removeClause(Clause c) {
		return equals(c) ? null : this;
	}

	@Override
	public Clause clone() {
		return new FeatureClause(feature);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FeatureClause && ((FeatureClause) obj).feature.equals(feature);
	}

	@Override
	public int hashCode() {
		return feature.hashCode();
	}

	@Override
	public String toString() {
		return feature.getName();
	}
}
