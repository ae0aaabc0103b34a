package at.mivodor.splinter.product;

/**
 * {@link NegativeFeature} is the negated literal of a {@link Feature}. Id and name are those of the
 * feature; two negations of the same feature are equal.
 */
public class NegativeFeature extends IFeature {

	private Feature feature;

	public NegativeFeature(Feature feature) {
		super(feature.getProject());
		this.feature = feature;
	}

	@Override
	public int getId() {
		return feature.getId();
	}

	@Override
	public String getName() {
		return feature.getName();
	}

	@Override
	public boolean isPositive() {
		return false;
	}

	@Override
	public boolean isNegative() {
		return true;
	}

	@Override
	public Feature getNegated() {
		return feature;
	}

	@Override
	public Feature getFeature() {
		return feature;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only to another negation whose feature is equal. A Feature never equals its own
		// negation.
		return obj instanceof NegativeFeature && ((NegativeFeature) obj).feature.equals(feature);
	}

	@Override
	public int hashCode() {
		// The bit complement keeps equal negations at equal hashes but sets a negation apart from
		// its feature's hash.
		return ~feature.hashCode();
	}

	@Override
	public String toString() {
		// The "!" prefix is the negation token that the Scanner reads.
		return "!" + feature.getName();
	}
}
