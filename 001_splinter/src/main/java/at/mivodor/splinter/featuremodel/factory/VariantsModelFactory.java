/*
 * Creates a feature model for files whose path ends in .variants; FeatureModelFactory.create
 * selects this factory by that suffix.
 */
package at.mivodor.splinter.featuremodel.factory;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.featuremodel.VariantsModel;
import at.mivodor.splinter.project.Project;

/**
 * {@link VariantsModelFactory} is used to create a {@link FeatureModel} based on a variants file.
 */
public class VariantsModelFactory implements FeatureModelFactory {

	private static final String[] fileEndings = {".variants"};
	
	protected VariantsModelFactory() {
	}
	
	@Override
	public String[] fileExtensions() {
		return fileEndings;
	}

	@Override
	public FeatureModel createFeatureModel(Project project, String featureModelFile) {
		// An IllegalArgumentException from the model constructor is printed and turned into null,
		// matching the null-on-error contract of the interface.
		try {
			return new VariantsModel(project, featureModelFile);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
