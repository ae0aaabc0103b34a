package at.mivodor.splinter.featuremodel.factory;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.featuremodel.SplotModel;
import at.mivodor.splinter.project.Project;

import no.sintef.ict.splcatool.SXFM;
import splar.core.fm.FeatureModelException;

/**
 * {@link SplotModelFactory} is used to create a {@link FeatureModel} based on a SPLOT XML file.
 */
public class SplotModelFactory implements FeatureModelFactory {

	/**
	 * Any path ending in ".xml" is treated as a SPLOT model, and the suffix test is
	 * case-sensitive.
	 */
	private static final String[] fileEndings = {".xml"};
	
	protected SplotModelFactory() {
	}
	
	@Override
	public String[] fileExtensions() {
		return fileEndings;
	}

	@Override
	public FeatureModel createFeatureModel(Project project, String featureModelFile) {
		// The file is checked first, so a file that cannot be read gives null and no model.
		try {
			new SXFM(featureModelFile);
		} catch (FeatureModelException e) {
			e.printStackTrace();
			return null;
		}
		return new SplotModel(project, featureModelFile);
	}
}
