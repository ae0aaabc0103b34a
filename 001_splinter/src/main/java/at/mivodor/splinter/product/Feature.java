package at.mivodor.splinter.product;

import at.mivodor.splinter.project.Project;

/**
 * {@link Feature} is a positive feature. The {@link FeatureRegistry} creates one instance per name and
 * project, so identity equality is used.
 */
public class Feature extends IFeature {

	private int id;
	private String name;
	private NegativeFeature negated;

	/**
	 * Id and name are fixed here. The negation reads both through this feature, so it always shows
	 * the same values.
	 */
	public Feature(Project project, int id, String name) {
		super(project);
		this.id = id;
		this.name = name;
		// One negation per feature, so every getNegated() call returns the same literal.
		this.negated = new NegativeFeature(this);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isPositive() {
		return true;
	}

	@Override
	public boolean isNegative() {
		return false;
	}

	@Override
	public NegativeFeature getNegated() {
		return negated;
	}

	@Override
	public Feature getFeature() {
		// A positive literal is its own feature, so getFeature() maps either polarity to this
		// object.
		return this;
	}

	@Override
	public String toString() {
		return name;
	}
}
