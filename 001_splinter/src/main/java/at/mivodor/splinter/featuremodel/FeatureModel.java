package at.mivodor.splinter.featuremodel;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.utils.math.Combinatorics;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Base class for the different kinds of feature models.
 * Defines what a feature model has to support and provides common operations.
 */
public abstract class FeatureModel {

	private Project project;

	public FeatureModel(Project project) {
		this.project = project;
		// Registers this model with the project before any subclass state is set, so the project
		// can see a model whose fields are still unset.
		this.project.setFeatureModel(this);
	}

	/**
	 * Checks if a given product is valid.
	 * 
	 * @param variant
	 * @return
	 */
	public abstract boolean isValid(Product variant);

	/**
	 * Checks if a given product is complete and valid.
	 * 
	 * @param variant
	 * @return
	 */
	public boolean isProduct(Product variant) {
		if (variant == null) {
			return false;
		}
		// Works on a copy because completeVariant changes the product it is given; the caller's
		// variant stays as it was.
		Product clone = variant.clone();
		completeVariant(clone);
		return isValid(clone);
	}

	/**
	 * Gets a collection of all features of the feature model.
	 * 
	 * @return
	 */
	public abstract Collection<Feature> getAllFeatures();

	/**
	 * Gets an array of all feature numbers of the feature model.
	 * 
	 * @return
	 */
	public int[] getFeatureNumbers() {
		Collection<Feature> allFeatures = getAllFeatures();
		int[] features = new int[allFeatures.size()];
		int i = 0;
		for (IFeature feature : allFeatures) {
			features[i++] = feature.getId();
		}
		return features;
	}

	/**
	 * Gets a set of features from an array of feature numbers.
	 * 
	 * @param nums The array with the feature numbers.
	 * 
	 * @return
	 */
	public Set<IFeature> getFeatures(int[] nums) {
		Set<IFeature> features = new HashSet<>();
		for (int num : nums) {
			IFeature f = getFeature(num);
			if (f != null) {
				features.add(f);
			}
		}
		return features;
	}

	/**
	 * Gets a set of features from a collection of feature numbers.
	 * 
	 * @param nums The collection with the feature numbers.
	 * 
	 * @return
	 */
	public Set<IFeature> getFeatures(Collection<Integer> nums) {
		Set<IFeature> features = new HashSet<>();
		for (int num : nums) {
			IFeature f = getFeature(num);
			if (f != null) {
				features.add(f);
			}
		}
		return features;
	}

	/**
	 * Randomly generates a valid product.
	 * 
	 * @return
	 */
	public abstract Product getProduct();

	/**
	 * Randomly generates a valid product that is based on the given
	 * incomplete product.
	 * 
	 * @param incomplete The incomplete product that will be the basis of
	 * the new product. All features are kept at their current state
	 * (selected/deselected).
	 * 
	 * @return
	 */
	public abstract Product getProduct(Product incomplete);

	/**
	 * Gets an iterator for all valid products.
	 * 
	 * @return
	 */
	public abstract Iterator<Product> getProductsIterator();

	/**
	 * Gets Feature with given name.
	 * 
	 * @param feature
	 * @return
	 */
	public IFeature getFeature(String feature) {
		return project.getFeatureRegistry().getFeature(feature);
	}

	/**
	 * Gets Feature or Negated Feature with given number.</br>
	 * If num is negative, the negated feature is returned.
	 * 
	 * @param num
	 * @return
	 */
	public IFeature getFeature(int num) {
		// Positive numbers are features, negative numbers their negations. For -3 the registry is
		// asked with -3 itself and the result is then negated. 0 and unknown numbers give null.
		if (num > 0) {
			return project.getFeatureRegistry().getFeature(num);
		}
		Feature f = project.getFeatureRegistry().getFeature(num);
		return f == null ? null : f.getNegated();
	}

	/**
	 * Gets the number of possible (valid) products.
	 * 
	 * @return
	 */
	public abstract double countProducts();

	/**
	 * Estimates the number of possible (valid) products.
	 * 
	 * @param sampleSize The number of random samples the estimation
	 * has to take.
	 * 
	 * @return
	 */
	public double estimateProductCount(int sampleSize) {
		// Estimates with t equal to the number of features, so each sample assigns every feature
		// once and the sample space is C(n,n)*2^n = 2^n full products.
		return estimateTSetCount(countFeatures(), sampleSize);
	}

	/**
	 * Counts the number of features.
	 * 
	 * @return
	 */
	public int countFeatures() {
		return getAllFeatures().size();
	}

	/**
	 * Adds a constraint to the feature model.</br>
	 * Subsequent calls to {@link #getProduct()}, {@link #getProduct(Product)},
	 * {@link #isValid(Product)} have to respect the added constraints.
	 * 
	 * @param constraint
	 */
	public abstract void addConstraint(Clause constraint);

	/**
	 * Deletes all constraints previously added with {@link #addConstraint(Clause)}.
	 */
	public abstract void clearConstraints();

	/**
	 * Counts the number of all valid t-wise feature sets.
	 * 
	 * @param t
	 * @return
	 */
	public double countTSets(int t) {
		Map<Integer, Double> countMap = new HashMap<>();
		countTSets(getFeatureNumbers(), t, t, countMap);
		// Returns 0 when no valid t-set was found, because the map only gets an entry once
		// something valid is counted.
		Double count = countMap.get(t);
		if (count == null) {
			return 0;
		}
		return count;
	}

	/**
	 * Estimates the number of valid t-wise feature sets.
	 * 
	 * @param t
	 * @param sampleSize The number of random t-sets to sample.
	 * 
	 * @return
	 */
	public double estimateTSetCount(int t, int sampleSize) {
		// Every t-set chooses t features and a sign for each. For 5 features and t=2 that is
		// C(5,2)*2^2 = 10*4 = 40 possible sets.
		double maxTSets = Combinatorics.combinations(countFeatures(), t) * Math.pow(2, t);
		double validTets = 0.0;
		Set<Product> tSets = new HashSet<>();
		// Caps the sample at the number of distinct t-sets; without the cap the loop below could
		// never collect enough distinct sets.
		double realSampleSize = Math.min(sampleSize, maxTSets);
		// Draws until this many distinct sets exist. Duplicates collapse in the HashSet, so the
		// loop runs slower as the cap is approached.
		while (tSets.size() < realSampleSize) {
			Product tSet = getRandomTSet(t);
			tSets.add(tSet);
		}
		for (Product tSet : tSets) {
			if (isValid(tSet)) {
				validTets++;
			}
		}
		// Scales the valid share of the sample up to the whole space. With 40 possible sets and 3
		// of 10 samples valid, the estimate is 40*0.3 = 12.
		double estimation = maxTSets * (validTets / realSampleSize);
		return estimation;
	}

	/**
	 * Counts all valid t-wise feature sets of size between two bounds.</br>
	 * This means, counts all valid t-wise feature sets where t goes from tMin to tMax.
	 * 
	 * @param tMin
	 * @param tMax
	 * @return
	 */
	public Map<Integer, Double> countTSets(int tMin, int tMax) {
		Map<Integer, Double> countMap = new HashMap<>();
		countTSets(getFeatureNumbers(), tMin, tMax, countMap);
		return countMap;
	}

	/**
	 * Gets all valid t-wise feature sets.
	 * 
	 * @param t
	 * @return
	 */
	public Set<Product> getTSets(int t) {
		Map<Integer, Set<Product>> tSets = new HashMap<>();
		getTSets(getFeatureNumbers(), t, t, tSets);
		// Returns null, not an empty set, when no valid t-set of size t exists.
		return tSets.get(t);
	}

	/**
	 * Gets all valid t-wise feature sets of size between two bounds.</br>
	 * This means, gets all valid t-wise feature sets where t goes from tMin to tMax.
	 * 
	 * @param tMin
	 * @param tMax
	 * @return
	 */
	public Map<Integer, Set<Product>> getTSets(int tMin, int tMax) {
		Map<Integer, Set<Product>> tSets = new HashMap<>();
		getTSets(getFeatureNumbers(), tMin, tMax, tSets);
		return tSets;
	}

	/**
	 * Completes a product by setting all unset features to unselected.</br>
	 * Makes a product valid if the only valid continuation is the unselection
	 * of all remaining features.</br>
	 * Operates directly on the given product.
	 * 
	 * @param variant
	 */
	public void completeVariant(Product variant) {
		for (IFeature f : getAllFeatures()) {
			IFeature neg = f.getNegated();
			// Only features with neither polarity present get a negation, so existing selections
			// and deselections are kept.
			if (!(variant.contains(f) || variant.contains(neg))) {
				variant.add(neg);
			}
		}
	}

	/**
	 * Completes a collection of products by setting all unset features
	 * to unselected.</br>
	 * Makes products valid if the only valid continuation is the unselection
	 * of all remaining features.</br>
	 * Operates directly on the products in the given collection.
	 * 
	 * @param variants
	 */
	public void completeVariants(Collection<Product> variants) {
		for (Product variant : variants) {
			completeVariant(variant);
		}
	}

	/**
	 * Counts all valid t-wise feature sets of size between two bounds.</br>
	 * This means, counts all valid t-wise feature sets where t goes from t_min to t_max.</br>
	 * Writes the data into the given countMap.
	 *  
	 * @param features
	 * @param t_min
	 * @param t_max
	 * @param countMap
	 */
	private void countTSets(int[] features, int t_min, int t_max, Map<Integer, Double> countMap) {
		countTSets(features, t_min, t_max, 0, null, 0, countMap);
	}

	/**
	 * Recursively constructs t-wise feature sets, from size 1 up to t_max.
	 * For each size between t_min and t_max it checks validity and counts
	 * the valid feature sets.
	 * 
	 * @param features
	 * @param t_min
	 * @param t_max
	 * @param curF
	 * @param tSet
	 * @param added
	 * @param countMap
	 */
	private void countTSets(int[] features, int t_min, int t_max, int curF, int[] tSet, int added, Map<Integer, Double> countMap) {
		// A null tSet marks the top-level call; the buffer is allocated once and shared by the
		// whole recursion.
		if (tSet == null) {
			added = 0;
			tSet = new int[t_max];
			curF = 0;
		}
		// Sizes below t_min are built but not counted. Unused slots are 0 and are dropped by
		// getFeatures, since getFeature(0) returns null.
		if ((added >= t_min) && (added <= t_max)) {
			if (isValid(new Product(getFeatures(tSet)))) {
				Double c = countMap.get(added);
				if (c == null) {
					c = 1.0;
					countMap.put(added, c);
				} else {
					countMap.put(added, c + 1.0);
				}
			}
		}
		if (added < t_max) {
			// Features are taken only at index curF or later, so each set is built once in one
			// order and never holds both polarities of a feature.
			for (int i = curF; i < features.length; i++) {
				tSet[added] = features[i];
				// Recurses with the feature selected, then with it negated, covering both signs.
				countTSets(features, t_min, t_max, i + 1, tSet, added + 1, countMap);
				tSet[added] = -features[i];
				countTSets(features, t_min, t_max, i + 1, tSet, added + 1, countMap);
			}
			// Clears the slot before returning so a shorter prefix does not carry a stale entry
			// into its validity check.
			tSet[added] = 0;
		}
	}

	/**
	 * Recursively constructs t-wise feature sets, from size 1 up to t_max.
	 * For each size between t_min and t_max it checks validity and writes
	 * the valid ones into tSets.
	 * 
	 * @param features
	 * @param t_min
	 * @param t_max
	 * @param tSets
	 */
	private void getTSets(int[] features, int t_min, int t_max, Map<Integer, Set<Product>> tSets) {
		getTSets(features, t_min, t_max, 0, null, 0, tSets);
	}

	/**
	 * Recursively constructs t-wise feature sets, from size 1 up to t_max.
	 * For each size between t_min and t_max it checks validity and writes
	 * the valid ones into tSets.
	 * 
	 * @param features
	 * @param t_min
	 * @param t_max
	 * @param curF
	 * @param tSet
	 * @param added
	 * @param tSets
	 */
	private void getTSets(int[] features, int t_min, int t_max, int curF, int[] tSet, int added, Map<Integer, Set<Product>> tSets) {
		if (tSet == null) {
			added = 0;
			tSet = new int[t_max];
			curF = 0;
		}
		// Same walk as countTSets, but valid sets are kept, grouped by size.
		if ((added >= t_min) && (added <= t_max)) {
			Product ass = new Product(getFeatures(tSet));
			if (isValid(ass)) {
				Set<Product> set = tSets.get(added);
				if (set == null) {
					set = new HashSet<>();
					tSets.put(added, set);
				}
				set.add(ass);
			}
		}
		if (added < t_max) {
			for (int i = curF; i < features.length; i++) {
				tSet[added] = features[i];
				getTSets(features, t_min, t_max, i + 1, tSet, added + 1, tSets);
				tSet[added] = -features[i];
				getTSets(features, t_min, t_max, i + 1, tSet, added + 1, tSets);
			}
			tSet[added] = 0;
		}
	}

	/**
	 * Randomly creates a t-set, which is not necessarily valid.
	 * 
	 * @param t
	 * 
	 * @return
	 */
	private Product getRandomTSet(int t) {
		int[] features = getFeatureNumbers();
		Set<Integer> tSet = new HashSet<>();
		// Seeded from the clock, so calls within the same millisecond repeat the same draws.
		Random rand = new Random(System.currentTimeMillis());
		// Needs t no larger than the number of features; otherwise no new feature can ever be
		// added and the loop never ends.
		while (tSet.size() < t) {
			int feature = features[rand.nextInt(features.length)];
			// Skips a feature already present with either sign, so the set never contains both a
			// feature and its negation.
			if (!(tSet.contains(feature) || tSet.contains(-feature))) {
				if (rand.nextBoolean()) {
					tSet.add(feature);
				} else {
					tSet.add(-feature);
				}
			}
		}
		return new Product(getFeatures(tSet));
	}

	/**
	 * Gets the project that this feature model is attached to.
	 * 
	 * @return
	 */
	public Project getProject() {
		return project;
	}

}
