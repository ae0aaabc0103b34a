package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;

import java.util.Set;

/**
 * The constant false. It is a singleton, so it is compared by identity.
 */
public class False extends Clause {

	private static final False INSTANCE = new False();

	private False() {
	}

	public static False getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean evalute(Product p) {
		return false;
	}

	@Override
	protected void collectFeatures(Set<IFeature> features, boolean negated) {
	}

	@Override
	protected Clause removeClause(Clause c) {
		// Only the singleton itself is removed. Null tells the parent that nothing of this operand
		// is left.
		return this == c ? null : this;
	}

	@Override
	public False clone() {
		// The singleton is returned, because a copy would break identity comparison.
		return this;
	}

	@Override
	public String toString() {
		// ClauseParser reads this text back as the constant.
		return "False";
	}
}
