/*
 * Wraps a SPLOT (SXFM) feature model file: loading turns it into CNF and registers each CNF
 * variable as a feature in the project's registry. Validity, the feature list and random products
 * come from a fresh DimacsModel built from that CNF, product iteration from a fresh ChocoModel,
 * and counting from ProductCount reading the file itself. Added constraints are only stored here;
 * they are replayed into each helper model when it is built and handed to the counter as SXFM
 * clause strings, so every query sees the current list.
 */
package at.mivodor.splinter.featuremodel;

import at.mivodor.splinter.featuremodel.splot.utils.ProductCount;
import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.FeatureRegistry;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import no.sintef.ict.splcatool.CNF;
import no.sintef.ict.splcatool.SXFM;

import splar.core.constraints.Assignment;
import splar.core.constraints.BooleanVariableInterface;
import splar.core.constraints.PropositionalFormula;
import splar.core.fm.FeatureModelException;
import splar.core.fm.XMLFeatureModel;
import splar.core.heuristics.FTPreOrderSortedECTraversalHeuristic;
import splar.core.heuristics.VariableOrderingHeuristic;
import splar.core.heuristics.VariableOrderingHeuristicsManager;
import splar.plugins.reasoners.bdd.javabdd.FMReasoningWithBDD;
import splar.plugins.reasoners.bdd.javabdd.ReasoningWithBDD;

public class SplotModel extends FeatureModel {
	
	/**
	 * Kept so countProducts can read the file again together with the current constraints.
	 */
	private String splotFile;
	/**
	 * Set once in the constructor; source of the feature numbers and of every helper model.
	 */
	private CNF cnf;
	/**
	 * Never written into cnf; each query applies them anew.
	 */
	private List<Clause> constraints = new ArrayList<>();
	
	/**
	 * super(project) makes this the project's model before the file is read, and cnf must be set
	 * before registerFeatures, which reads it.
	 */
	public SplotModel(Project project, String splotFile) {
		super(project);
		this.splotFile = splotFile;
		try {
			// A file that fails to load or parse throws IllegalArgumentException.
			SXFM fm = new SXFM(splotFile);
			cnf = fm.getCNF();
			registerFeatures();
		} catch (FeatureModelException e) {
			throw new IllegalArgumentException("cannot load " + splotFile, e);
		}
	}
	
	/**
	 * Each variable's ID becomes the feature name, paired with its CNF number as the feature
	 * number; if the registry refuses that pair, the name is registered without the number.
	 */
	private void registerFeatures() {
		Set<BooleanVariableInterface> variables = cnf.getVariables();
		for (BooleanVariableInterface variable : variables) {
			FeatureRegistry registry = getProject().getFeatureRegistry();
			if (!registry.registerFeature(variable.getID(),
					cnf.getNr(variable.getID()).intValue())) {
				registry.registerFeature(variable.getID());
			}
		}

	}

	/**
	 * Each of these calls builds a new DimacsModel, so the CNF setup and constraint replay are
	 * repeated per call.
	 */
	@Override
	public Collection<Feature> getAllFeatures() {
		return getDimacsModel().getAllFeatures();
	}

	@Override
	public boolean isValid(Product variant) {
		return getDimacsModel().isValid(variant);
	}

	@Override
	public Product getProduct() {
		return getDimacsModel().getProduct();
	}

	@Override
	public Product getProduct(Product incomplete) {
		return getDimacsModel().getProduct(incomplete);
	}

	@Override
	public Iterator<Product> getProductsIterator() {
		return getChocoModel().getProductsIterator();
	}

	@Override
	public double countProducts() {
		// Counts from the SPLOT file with the added constraints as extra cross-tree constraints.
		return ProductCount.countProducts(splotFile, getConstraints());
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
	 * Constraints are added in insertion order after construction; one added to this model later
	 * does not reach a helper model that was already returned.
	 */
	public DimacsModel getDimacsModel() {
		// A helper model: the project keeps the model it had.
		FeatureModel projectModel = getProject().getFeatureModel();
		DimacsModel dimacsModel = new DimacsModel(getProject(), cnf);
		getProject().setFeatureModel(projectModel);
		for (Clause constraint : constraints) {
			dimacsModel.addConstraint(constraint);
		}
		return dimacsModel;
	}

	public ChocoModel getChocoModel() {
		// A helper model: the project keeps the model it had.
		FeatureModel projectModel = getProject().getFeatureModel();
		ChocoModel chocoModel = new ChocoModel(getProject(), cnf);
		getProject().setFeatureModel(projectModel);
		for (Clause constraint : constraints) {
			chocoModel.addConstraint(constraint);
		}
		return chocoModel;
	}
	
	private String[] getConstraints() {
		// Each constraint becomes one clause per solution of its negation, each literal negated,
		// in the SXFM form "~a or b".
		List<String> clauses = new ArrayList<>();
		for (Clause constraint : constraints) {
			// Each solution of the negation is an assignment the constraint forbids; negating
			// every literal gives a clause that is false only under that assignment. Example: the
			// solution {a, not b} becomes "~a or b".
			for (Product p : new NotClause(constraint).getSolutions()) {
				List<String> literals = new ArrayList<>();
				for (IFeature f : p) {
					literals.add(f.isPositive() ? "~" + f.getName() : f.getName());
				}
				clauses.add(String.join(" or ", literals));
			}
		}
		return clauses.toArray(new String[clauses.size()]);
	}

	/**
	 * Loads the XML model, adds each string as a cross-tree constraint named "added CTC0", "added
	 * CTC1" and so on, builds a BDD reasoner with the "Pre-CL-MinSpan" ordering, counts the valid
	 * configurations and walks them with the counter r. Any exception is printed and product is
	 * returned.
	 */
	@SuppressWarnings("unused")
	private Product getRandomProduct(String featureModelPath, String... constraints) {
		Product product = null;
		try {
			splar.core.fm.FeatureModel featureModel = new XMLFeatureModel(featureModelPath, 10);
			featureModel.loadModel();
			int i = 0;
			for (String constraint : constraints) {
				featureModel.addConstraint(
						new PropositionalFormula("added CTC" + (i++),
												constraint));
			}
			new FTPreOrderSortedECTraversalHeuristic(
					"Pre-CL-MinSpan",
					featureModel, 20);
			VariableOrderingHeuristic heuristic = VariableOrderingHeuristicsManager
					.createHeuristicsManager()
					.getHeuristic("Pre-CL-MinSpan");
			@SuppressWarnings("unused")
			int bddNodeNum = 10000;
			@SuppressWarnings("unused")
			int bddCacheSize = 10000;
			ReasoningWithBDD reasoner = new FMReasoningWithBDD(
					featureModel, 
					heuristic, 
					50000, 
					50000, 
					60000,
					"pre-order");
			reasoner.init();
			double numProducts = reasoner.countValidConfigurations();
			Iterator<Assignment> validConfigurations = reasoner.iterateOverValidConfigurations();
			Random rand = new Random(System.currentTimeMillis());
			double theChosenOne = rand.nextDouble();
			while (theChosenOne < 0 || theChosenOne >= numProducts) {
				theChosenOne = rand.nextDouble();
			}
			double r = 0.0;
			Assignment config;
			while (validConfigurations.hasNext()) {
				config = validConfigurations.next();
				if (r == theChosenOne) {
					// Maps each variable to its CNF number, negated when the variable's value is
					// negative.
					for (BooleanVariableInterface tuple : config.getTuples()) {
						int num = cnf.getNr(tuple.getID());
						if (tuple.getValue() < 0) {
							num = -num;
						}
					}
				}
				r++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return product;
	}

}
