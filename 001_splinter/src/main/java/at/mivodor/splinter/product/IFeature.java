package at.mivodor.splinter.product;

import at.mivodor.splinter.project.Project;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * {@link IFeature} is an interface for negated and positive features. 
 */
public abstract class IFeature {

	private Project project;
	
	public IFeature(Project project) {
		this.project = project;
	}
	
	/**
	 * @return the underlying project of the {@link IFeature}.
	 */
	public Project getProject() {
		return project;
	}
	
	/**
	 * @return the id of the feature.
	 */
	public abstract int getId();
	
	/**
	 * @return the feature name of the feature.
	 */
	public abstract String getName();
	
	/**
	 * @return true if the feature or literal is positive.
	 */
	public abstract boolean isPositive();
	
	/**
	 * @return true if the feature or literal is negative.
	 */
	public abstract boolean isNegative();
	
	/**
	 * @return the negated counterpart of this feature, e.g., a ~A if this is an A.
	 */
	public abstract IFeature getNegated();
	
	/**
	 * @return the same feature as positive feature.
	 */
	public abstract Feature getFeature();
	
	public static Set<Product> getFeatureCombinations(Collection<? extends IFeature> features) {
		List<IFeature> list = new LinkedList<>(features);
		return getFeatureCombinations(list);
	}
	
	/**
	 * Builds every combination of each feature either positive or negated, so n features yield up
	 * to 2^n products, e.g. 3 features give 8.
	 */
	public static Set<Product> getFeatureCombinations(List<? extends IFeature> features) {
		Set<Product> combinations = new HashSet<>();
		// An empty list yields an empty set, not a set holding one empty product.
		if (features.size() < 1) {
			return combinations;
		}
		
		IFeature f = features.iterator().next();
		if (features.size() == 1) {
			combinations.add(new Product(f));
			combinations.add(new Product(f.getNegated()));
			return combinations;
		}
		// Recurses on the tail; depth grows with the list length.
		Set<Product> subCombinations = getFeatureCombinations(features.subList(1, features.size()));
		for (Product sub : subCombinations) {
			Product p1 = new Product(sub);
			// Product.add refuses a literal whose negation is already present, so duplicate
			// features in the input can produce fewer products than 2^n.
			p1.add(f);
			combinations.add(p1);
			Product p2 = new Product(sub);
			p2.add(f.getNegated());
			combinations.add(p2);
		}
		return combinations;
	}
}
