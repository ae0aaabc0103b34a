package at.mivodor.splinter.featuremodel;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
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

	/** Added constraints; a known product that violates one is left out of every query. */
	private List<Clause> constraints;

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
		this.constraints = new ArrayList<>();
		init(products);
	}

	/**
	 * Constructs a model for the known products in the given file: one product per line, feature
	 * names separated by white space, a name with a leading '!' deselected; blank lines are skipped.
	 * A feature of the file that a line does not name is deselected in that product.
	 * 
	 * @param project
	 * @param featureModelFile File containing a feature model.
	 * @throws IllegalArgumentException if the file cannot be read or has a bad line.
	 */
	public VariantsModel(Project project, String featureModelFile) {
		// The file is read before the model registers itself, so a bad file leaves the project as it was.
		this(project, read(project, featureModelFile));
	}

	private static List<Product> read(Project project, String featureModelFile) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(featureModelFile));
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + featureModelFile, e);
		}
		// All lines are checked before any feature is registered. A bad line names a feature twice
		// (e.g. "A !A") or has a token without a name ("!").
		List<String[]> lineTokens = new ArrayList<>();
		for (String line : lines) {
			if (line.isBlank()) {
				continue;
			}
			String[] tokens = line.trim().split("\\s+");
			Set<String> names = new HashSet<>();
			for (String token : tokens) {
				String name = token.startsWith("!") ? token.substring(1) : token;
				if (name.isEmpty() || name.startsWith("!") || !names.add(name)) {
					throw new IllegalArgumentException("bad line in " + featureModelFile + ": " + line);
				}
			}
			lineTokens.add(tokens);
		}
		List<Product> products = new LinkedList<>();
		for (String[] tokens : lineTokens) {
			Product product = new Product();
			for (String token : tokens) {
				Feature f = project.getFeatureRegistry().getFeature(token.startsWith("!") ? token.substring(1) : token);
				product.add(token.startsWith("!") ? f.getNegated() : f);
			}
			products.add(product);
		}
		// Deselects in each product the features of the file it does not name; add refuses the
		// negation of a named feature.
		Set<Feature> features = new HashSet<>();
		for (Product product : products) {
			for (IFeature f : product) {
				features.add(f.getFeature());
			}
		}
		for (Product product : products) {
			for (Feature f : features) {
				product.add(f.getNegated());
			}
		}
		return products;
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
		for (Product p : getProducts()) {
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
		Set<Product> valid = getProducts();
		Random rand = new Random(System.currentTimeMillis());
		// nextInt throws IllegalArgumentException when there are no products, since the bound must
		// be positive.
		int r = rand.nextInt(valid.size());
		// Walks the set down to index r because a HashSet cannot be indexed directly.
		for (Product p : valid) {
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
		for (Product p : getProducts()) {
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
		return getProducts().iterator();
	}

	@Override
	public double countProducts() {
		return getProducts().size();
	}

	@Override
	public void addConstraint(Clause constraint) {
		constraints.add(constraint);
	}

	@Override
	public void clearConstraints() {
		constraints.clear();
	}

	/**
	 * @return the known products that satisfy all constraints.
	 */
	private Set<Product> getProducts() {
		Set<Product> valid = new HashSet<>();
		for (Product p : products) {
			if (constraints.stream().allMatch(c -> c.evalute(p))) {
				valid.add(p);
			}
		}
		return valid;
	}

}
