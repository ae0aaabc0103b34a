package at.mivodor.splinter.featuremodel;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Model that is based on a collection of known products. This collection
 * is the only source of information as no actual model exists.
 */
public class VariantsModel extends FeatureModel {

	private Set<Product> products;

	/**
	 * Constructs a model behind a collection of known products.
	 * 
	 * @param project
	 * @param products
	 */
	public VariantsModel(Project project, Collection<Product> products) {
		super(project);
		// Products are copied on entry, so later changes to the caller's products do not affect
		// this model.
		this.products = new HashSet<>();
		init(products);
	}

	/**
	 * Constructs a model for the feature model in the given file.
	 * The file is not read yet, so the model starts without products.
	 * 
	 * @param project
	 * @param featureModelFile File containing a feature model.
	 */
	public VariantsModel(Project project, String featureModelFile) {
		super(project);
		this.products = new HashSet<>();
		List<Product> products = new LinkedList<>(); //TODO read
		init(products);
	}

	private void init(Collection<Product> products) {
		for (Product product : products) {
			this.products.add(new Product(product));
		}
	}

	@Override
	public Collection<Feature> getAllFeatures() {
		Set<Feature> features = new HashSet<>();
		for (Product p : products) {
			// Keeps only the Feature instances found in products, so the result contains only
			// features that appear somewhere in a known product.
			for (IFeature f : p) {
				if (f instanceof Feature) {
					features.add((Feature) f);
				}
			}
		}
		return features;
	}

	@Override
	public boolean isValid(Product variant) {
		for (Product p : products) {
			// A partial product is valid when at least one known product contains all of its
			// entries.
			if (p.containsAll(variant)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Product getProduct() {
		Random rand = new Random(System.currentTimeMillis());
		// nextInt throws IllegalArgumentException when there are no products, since the bound must
		// be positive.
		int r = rand.nextInt(products.size());
		// Walks the set down to index r because a HashSet cannot be indexed directly.
		for (Product p : products) {
			if (r == 0) {
				return p;
			}
			r--;
		}
		return null;
	}

	@Override
	public Product getProduct(Product incomplete) {
		Set<Product> candidates = new HashSet<>();
		for (Product p : products) {
			if (p.containsAll(incomplete)) {
				candidates.add(p);
			}
		}
		Random rand = new Random(System.currentTimeMillis());
		// Throws IllegalArgumentException when no known product extends the incomplete one.
		int r = rand.nextInt(candidates.size());
		for (Product p : candidates) {
			if (r == 0) {
				return p;
			}
			r--;
		}
		return null;
	}

	@Override
	public Iterator<Product> getProductsIterator() {
		return products.iterator();
	}

	@Override
	public double countProducts() {
		return products.size();
	}

	@Override
	public void addConstraint(Clause constraint) {

	}

	@Override
	public void clearConstraints() {

	}

}
