// Stand-in for SPLCATool's no.sintef.ict.splcatool.SXFM (SPLCATool is served by no registry).
package no.sintef.ict.splcatool;

import splar.core.fm.FeatureModelException;
import splar.core.fm.XMLFeatureModel;

/**
 * A SPLOT SXFM feature model (read by {@link XMLFeatureModel}) and its CNF: one variable per
 * feature (root included, groups not), numbered in file order.
 */
public class SXFM {

	private CNF cnf;

	/**
	 * @throws FeatureModelException if the file cannot be read or is no valid SXFM model.
	 */
	public SXFM(String file) throws FeatureModelException {
		XMLFeatureModel fm = new XMLFeatureModel(file, 10);
		fm.loadModel();
		this.cnf = new CNF(fm.getCNF());
	}

	public CNF getCNF() {
		return cnf;
	}
}
