package at.mivodor.splinter.product;

import at.mivodor.splinter.project.Project;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link FeatureRegistry} is used to register and load features.
 */
public class FeatureRegistry {

	private Project project;
	private Map<Integer, Feature> numbersMap;
	private Map<String, Feature> namesMap;
	
	/**
	 * Keeps two indexes over the same features; every registration must update both maps so name
	 * and id lookups stay consistent.
	 */
	public FeatureRegistry(Project project) {
		this.project = project;
		numbersMap = new HashMap<Integer, Feature>();
		namesMap = new HashMap<String, Feature>();
	}
	
	/**
	 * Registers the given feature.
	 * 
	 * @param featureName is the feature name of the feature to register.
	 * @param id is the number of the feature.
	 * @return true if the feature was registered or false if the feature already exists.
	 */
	public boolean registerFeature(String featureName, int id) {
		// Names are unique: a second registration of the same name is rejected even with a
		// different id.
		if (featureExists(featureName)) {
			return false;
		}
		Feature f;
		// A non-positive id means "pick one": the lowest free positive id is assigned, so ids are
		// always at least 1.
		if (id <= 0) {
			f = new Feature(project, getNextFreeId(), featureName);
		} else {
			// An explicit id already taken by another name is rejected instead of overwritten.
			if (idExists(id)) {
				return false;
			}
			f = new Feature(project, id, featureName);
		}
		numbersMap.put(f.getId(), f);
		namesMap.put(f.getName(), f);
		return true;
	}
	
	/**
	 * Registers the given feature.
	 * 
	 * @param featureName is the feature name of the feature to register.
	 * @return true if the feature was registered or false if the feature already exists.
	 */
	public boolean registerFeature(String featureName) {
		if (featureExists(featureName)) {
			return false;
		}
		Feature f = new Feature(project, getNextFreeId(), featureName);
		numbersMap.put(f.getId(), f);
		namesMap.put(f.getName(), f);
		return true;
	}
	
	/**
	 * @param num is the feature number to check.
	 * @return true if a feature with the given number num already exists.
	 */
	public boolean idExists(int num) {
		return numbersMap.get(num) != null;
	}
	
	/**
	 * @param name is the name of the feature to check.
	 * @return true if a feature with the given name already exists.
	 */
	public boolean featureExists(String name) {
		return namesMap.get(name) != null;
	}
	
	/**
	 * @return the next free number for adding a feature.
	 */
	private int getNextFreeId() {
		// Linear scan from 1 for the smallest gap, e.g. with ids {1,2,4} registered this returns
		// 3.
		int i = 1;
		while (idExists(i)) {
			i++;
		}
		return i;
	}
	
	/**
	 * Returns the feature with name featureName and the number id. The feature is returned as positive feature.
	 * The number id is just used, if no such feature exists jet and this one needs to be created.
	 * 
	 * @param featureName is the name of the feature to return.
	 * @param id is the number of the feature to return.
	 * @return the feature with name featureName and the specified id.
	 */
	public Feature getFeature(String featureName, int id) {
		Feature f = namesMap.get(featureName);
		if (f == null) {
			// If registration fails because id is taken by another feature, the name stays
			// unregistered and null is returned.
			registerFeature(featureName, id);
		}
		return namesMap.get(featureName);
	}
	
	/**
	 * Returns the feature with name featureName. The feature is returned as positive feature.
	 * 
	 * @param featureName is the name of the feature to return.
	 * @return the feature with name featureName.
	 */
	public Feature getFeature(String featureName) {
		Feature f = namesMap.get(featureName);
		if (f == null) {
			registerFeature(featureName);
		}
		return namesMap.get(featureName);
	}
	
	/**
	 * Returns the feature with id id.
	 * 
	 * @param id is the number of the feature to return.
	 * @return the feature with number id.
	 */
	public Feature getFeature(int id) {
		// The sign is dropped so a negated literal number such as -3 finds feature 3, always as
		// the positive feature.
		return numbersMap.get(Math.abs(id));
	}
	
	/**
	 * @return all registered features.
	 */
	public Collection<Feature> getAllFeatures() {
		// A copy is returned, so callers changing it do not alter the registry.
		Set<Feature> features = new HashSet<>();
		features.addAll(namesMap.values());
		return features;
	}
}
