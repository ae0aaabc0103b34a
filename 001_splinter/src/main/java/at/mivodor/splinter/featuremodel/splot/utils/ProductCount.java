package at.mivodor.splinter.featuremodel.splot.utils;

import splar.core.constraints.PropositionalFormula;
import splar.core.fm.FeatureModel;
import splar.core.fm.XMLFeatureModel;
import splar.core.heuristics.FTPreOrderSortedECTraversalHeuristic;
import splar.core.heuristics.VariableOrderingHeuristic;
import splar.core.heuristics.VariableOrderingHeuristicsManager;
import splar.plugins.reasoners.bdd.javabdd.FMReasoningWithBDD;
import splar.plugins.reasoners.bdd.javabdd.ReasoningWithBDD;

public class ProductCount {

	/**
	 * Returns -1 if loading or reasoning throws, so callers must treat a negative count as failure
	 * rather than zero products.
	 */
	public static double countProducts(String featureModelPath) {
		double numProducts = -1;
		try {
			// Import FM
			FeatureModel fm = new XMLFeatureModel(featureModelPath, 10);
			fm.loadModel();
			// Create ResoningWithBDD
			int bddNodeNum = 10000;
			int bddCacheSize = 10000;
			
			// The heuristic is looked up by name from the manager after being created
			new FTPreOrderSortedECTraversalHeuristic("Pre-CL-MinSpan", fm, 20);

			// The lookup works only because the constructor call just above registers the
			// heuristic under this exact name; both strings must stay equal.
			VariableOrderingHeuristic heuristic = VariableOrderingHeuristicsManager.createHeuristicsManager().getHeuristic("Pre-CL-MinSpan");

			ReasoningWithBDD R = new FMReasoningWithBDD(fm,
			heuristic,
			50000, //BDD table
			50000, //BDD cache
			60000,
			"pre-order");
			R.init();
			numProducts = R.countValidConfigurations();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numProducts;
	}
	
	/**
	 * Same as the single-argument form, but each extra string is added as a cross-tree constraint
	 * before counting; null or empty constraints leave the model unchanged.
	 */
	public static double countProducts(String featureModelPath, String... constraints) {
		double numProducts = -1;
		try {
			// Import FM
			FeatureModel fm = new XMLFeatureModel(featureModelPath, 10);
			fm.loadModel();
			
			// Add Constraints
			if (constraints != null) {
				int i=0;
				for (String c : constraints) {
					// Each constraint gets a distinct name from the running index, e.g. "added
					// CTC0", "added CTC1".
					fm.addConstraint(new PropositionalFormula("added CTC" + i++, c));
				}
			}
			
			// Create ResoningWithBDD
			int bddNodeNum = 10000;
			int bddCacheSize = 10000;
			
			// The heuristic is looked up by name from the manager after being created
			new FTPreOrderSortedECTraversalHeuristic("Pre-CL-MinSpan", fm, 20);

			// Depends on the heuristic having been created under this name on the preceding line.
			VariableOrderingHeuristic heuristic = VariableOrderingHeuristicsManager.createHeuristicsManager().getHeuristic("Pre-CL-MinSpan");

			ReasoningWithBDD R = new FMReasoningWithBDD(fm,
			heuristic,
			50000, //BDD table
			50000, //BDD cache
			60000,
			"pre-order");
			R.init();
			numProducts = R.countValidConfigurations();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numProducts;
	}
}
