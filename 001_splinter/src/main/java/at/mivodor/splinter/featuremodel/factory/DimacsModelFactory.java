package at.mivodor.splinter.featuremodel.factory;

import at.mivodor.splinter.featuremodel.DimacsModel;
import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.project.Project;

import java.io.IOException;

import no.sintef.ict.splcatool.CNF;

/**
 * {@link DimacsModelFactory} is used to create a {@link FeatureModel} based on a DIMACS file.
 */
public class DimacsModelFactory implements FeatureModelFactory {

	/**
	 * Matching is a plain case-sensitive suffix test, so a file ending in upper-case ".DIMACS" is
	 * not picked up by this factory.
	 */
	private static final String[] fileEndings = {".dimacs"};
	
	protected DimacsModelFactory() {
	}
	
	@Override
	public String[] fileExtensions() {
		return fileEndings;
	}

	@Override
	public FeatureModel createFeatureModel(Project project, String featureModelFile) {
		// The file is read first, so a file that cannot be read gives null and no model.
		try {
			return new DimacsModel(project, new CNF(featureModelFile, CNF.type.dimacs));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
