package at.mivodor.splinter.featuremodel.factory;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.project.Project;

import java.io.File;

/**
 * {@link FeatureModelFactory} is used as a base interface for all {@link FeatureModel} factories.
 */
public interface FeatureModelFactory {

	/**
	 * Order matters: create returns the first factory with a matching extension, so an earlier
	 * entry wins if two factories ever claim overlapping suffixes.
	 */
	final static FeatureModelFactory[] FACTORIES = {new SplotModelFactory(), new DimacsModelFactory(), new VariantsModelFactory()};
	
	/**
	 * Creates a {@link FeatureModel} for a given feature model file.
	 * 
	 * @param project is the underlying project for which the feature model should be created.
	 * @param featureModelFile is a file containing the feature model.
	 * @return the created {@link FeatureModel} based on the file or null in case of errors.
	 */
	public static FeatureModel create(Project project, File featureModelFile) {
		return create(project, featureModelFile.getAbsolutePath());
	}
	
	/**
	 * Creates a {@link FeatureModel} for a given feature model file.
	 * 
	 * @param project is the underlying project for which the feature model should be created.
	 * @param featureModelFile is a file containing the feature model.
	 * @return the created {@link FeatureModel} based on the file or null in case of errors.
	 */
	public static FeatureModel create(Project project, String featureModelFile) {
		// Matching is a case-sensitive endsWith test on the whole path; the first match in
		// FACTORIES order decides the model type.
		for (FeatureModelFactory fmFactory : FACTORIES) {
			for (String extension : fmFactory.fileExtensions()) {
				if (featureModelFile.endsWith(extension)) {
					return fmFactory.createFeatureModel(project, featureModelFile);
				}
			}
		}
		// Reached only when no registered extension matches; a null path would instead throw
		// NullPointerException at endsWith.
		return null;
	}
	
	/**
	 * @return each {@link FeatureModelFactory} can handle multiple file extensions and returns them (with the dots in front)
	 * in this method.
	 */
	public String[] fileExtensions();
	
	/**
	 * Creates a {@link FeatureModel} for a given feature model file.
	 * 
	 * @param featureModelFile is a file containing the feature model.
	 * @return the created {@link FeatureModel} based on the file or null in case of errors.
	 */
	public FeatureModel createFeatureModel(Project project, String featureModelFile);
}
