/*
 * Holds a set of positive and negated features in which add refuses any literal whose negation is
 * already present; the collection constructors and addAll go through add. Products convert to and
 * from signed id arrays through the project's feature registry.
 */
package at.mivodor.splinter.product;

import at.mivodor.splinter.project.Project;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * {@link Product} is a set of {@link IFeature}s.
 */
public class Product extends HashSet<IFeature> {

	/**
	 * serialVersionUID, because this class is {@link Serializable}.
	 */
	private static final long serialVersionUID = 1L;
	
	public Product() {
		super();
	}
	
	public Product(IFeature... features) {
		this(Arrays.asList(features));
	}
	
	public Product(Collection<IFeature> features) {
		addAll(features);
	}

	public Product(int[] model, Project project) {
		for (int num : model) {
			// For model {3, -5}, feature 3 is added as is and feature 5 is added negated.
			IFeature f = project.getFeatureRegistry().getFeature(Math.abs(num));
			if (num < 0) {
				add(f.getNegated());
			} else {
				add(f);
			}
		}
	}
	
	@Override
	public Product clone() {
		return new Product(this);
	}
	
	public int[] getFeatureNumbers(Project project) {
		int[] features = new int[this.size()];
		int i = 0;
		for (IFeature f : this) {
			if (f.isPositive()) {
				features[i++] = f.getId();
			} else {
				features[i++] = -f.getId();
			}
		}
		return features;
	}
	
	@Override
	public boolean add(IFeature e) {
		if (this.contains(e.getNegated())) {
			return false;
		}
		super.add(e);
		return true;
	}
	
	@Override
	public boolean addAll(Collection<? extends IFeature> c) {
		boolean allCouldBeAdded = true;
		for (IFeature f : c) {
			// A rejected literal does not stop the loop; later ones are still added.
			if (!this.add(f)) {
				allCouldBeAdded = false;
			}
		}
		return allCouldBeAdded;
	}
}
