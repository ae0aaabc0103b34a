package at.mivodor.splinter.featuremodel;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.FeatureRegistry;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import no.sintef.ict.splcatool.CNF;

import org.sat4j.core.VecInt;
import org.sat4j.minisat.SolverFactory;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;
import org.sat4j.specs.IVecInt;
import org.sat4j.specs.TimeoutException;
import org.sat4j.tools.ModelIterator;
import org.sat4j.tools.SolutionCounter;

import splar.core.constraints.BooleanVariableInterface;
import splar.core.constraints.CNFClause;
import splar.core.constraints.CNFLiteral;

/**
 * SAT4J-based feature model built from a CNF. Every query creates a new solver, which also holds the
 * constraints added through addConstraint as CNF clauses.
 */
public class DimacsModel extends FeatureModel
{
    /** Scramble the clause order before solving. */
    private static final boolean SCRAMBLE_CLAUSES = true;

    /** Maps the feature name to its feature id. */
    Map<String, Integer> nr;

    /** Maps the feature id to the feature name. */
    Map<Integer, String> id;

    /**
     * Name-to-number maps for the solver currently in use. They are either the registry numbering
     * or a shuffled numbering, and they must match the solver that produced a model before that
     * model is translated.
     */
    Map<String, Integer> curNr;
    Map<Integer, String> curID;

    /** The CNF the model is built from. */
    private CNF cnf;

    /** All constraints. */
    private List<Clause> constraints = new ArrayList<>();

    /** Whether the last solver built had a clause that contradicts the others, so it has no model. */
    private boolean contradiction;

    public DimacsModel(Project project, String dimacsFile)
    {
        super(project);

        this.nr = new HashMap<>();
        this.id = new HashMap<>();
        this.curNr = new HashMap<>();
        this.curID = new HashMap<>();

        try {
            this.cnf = new CNF(dimacsFile, CNF.type.dimacs);
            registerFeatures();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + dimacsFile, e);
        }
    }

    public DimacsModel(Project project, CNF cnf)
    {
        super(project);

        this.cnf = cnf;
        this.nr = new HashMap<>();
        this.id = new HashMap<>();
        this.curNr = new HashMap<>();
        this.curID = new HashMap<>();

        registerFeatures();
    }

    private void registerFeatures()
    {
        Set<BooleanVariableInterface> variables = this.cnf.getVariables();

        for (BooleanVariableInterface variable : variables) {
            FeatureRegistry registry = getProject().getFeatureRegistry();
            if (!registry.registerFeature(variable.getID(), this.cnf.getNr(variable.getID()))) {
                // fall back to registering without the given number
                registry.registerFeature(variable.getID());
            }

            // Records the feature id from the registry, which is not necessarily the CNF's own
            // number.
            this.id.put(registry.getFeature(variable.getID()).getId(), variable.getID());
            this.nr.put(variable.getID(), registry.getFeature(variable.getID()).getId());
        }
    }

    private synchronized ISolver getSolver(boolean scrambleClauses)
    {
        // The clause count comes from the CNF; the variable count is set once the numbering is
        // known.
        int NBCLAUSES = this.cnf.getCnf().countClauses();

        ISolver solver = SolverFactory.newDefault();
        solver.setDBSimplificationAllowed(true);
        solver.setExpectedNumberOfClauses(NBCLAUSES);
        this.contradiction = false;

        List<CNFClause> clauses = new LinkedList<CNFClause>();
        clauses.addAll(this.cnf.getClauses());

        // Shuffling both the clause order and the variable numbering varies the solver's search,
        // so different products come back. Afterwards curNr and curID hold a fresh numbering from
        // 1 to n.
        if (scrambleClauses) {

            Collections.shuffle(clauses);

            this.curID = new HashMap<>();
            this.curNr = new HashMap<>();

            List<String> variables = new LinkedList<String>();
            variables.addAll(this.nr.keySet());
            Collections.shuffle(variables);

            int i = 1;
            for (String variable : variables) {
                this.curNr.put(variable, i);
                this.curID.put(i, variable);
                i++;
            }

        } else {
            // Without shuffling, the numbering is the feature ids from the registry, which isValid
            // depends on because products are given as registry numbers.
            this.curNr = this.nr;
            this.curID = this.id;
        }
        // Registry ids can exceed the number of variables, so the solver gets the largest number.
        solver.newVar(this.curNr.values().stream().mapToInt(Integer::intValue).max().orElse(0));

        // A variable in no clause is free; (v or !v) puts it into the solver's models and counts.
        Set<Integer> unused = new HashSet<>(this.curNr.values());
        for (CNFClause c : clauses) {
            for (CNFLiteral l : c.getLiterals()) {
                unused.remove(this.curNr.get(l.getVariable().getID()));
            }
        }
        for (int v : unused) {
            try {
                solver.addClause(new VecInt(new int[] { v, -v }));
            } catch (ContradictionException ce) {
                // cannot happen: the clause is always true
            }
        }

        for (CNFClause c : clauses) {

            List<Integer> li = new ArrayList<Integer>();
            for (CNFLiteral l : c.getLiterals()) {
                if (l.isPositive()) {
                    li.add(this.curNr.get(l.getVariable().getID()));
                } else {
                    li.add(-this.curNr.get(l.getVariable().getID()));
                }
            }

            int[] clause = new int[li.size()];
            for (int j = 0; j < li.size(); j++) {
                clause[j] = li.get(j);
            }

            // A contradicting clause is reported and remembered: the solver drops it, so the queries
            // answer for a model without products.
            try {
                solver.addClause(new VecInt(clause));
            } catch (ContradictionException ce) {
                this.contradiction = true;
                System.err.println(ce.getMessage() + new VecInt(clause));
                System.out.println("empty clause:" + c);
                System.out.println("empty clause:" + clause.length);
            }
        }

        // Each constraint becomes one clause per solution of its negation, each literal negated.
        for (Clause c : this.constraints) {
            for (Product p : new NotClause(c).getSolutions()) {
                int[] clause = new int[p.size()];
                int j = 0;
                for (IFeature f : p) {
                    clause[j++] = f.isPositive() ? -this.curNr.get(f.getName()) : this.curNr.get(f.getName());
                }
                try {
                    solver.addClause(new VecInt(clause));
                } catch (ContradictionException ce) {
                    this.contradiction = true;
                    System.err.println(ce.getMessage() + new VecInt(clause));
                }
            }
        }
        return solver;
    }

    @Override
    public Collection<Feature> getAllFeatures()
    {
        Set<Feature> allTheFeatures = new HashSet<Feature>();
        for (String featureName : this.nr.keySet()) {
            Feature f = getProject().getFeatureRegistry().getFeature(featureName);
            if (f != null) {
                allTheFeatures.add(f);
            }
        }

        return allTheFeatures;
    }

    @Override
    public synchronized boolean isValid(Product variant)
    {
        // A null product is never valid.
        if (variant == null) {
            return false;
        }

        // translate product into an array of known feature numbers
        int[] features = variant.getFeatureNumbers(getProject());
        IVecInt prod = new VecInt(features);

        try {
            // Solves under assumptions using unshuffled registry ids. A timeout counts as invalid.
            ISolver solver = getSolver(false);
            return !this.contradiction && solver.isSatisfiable(prod);
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public synchronized Product getProduct()
    {
        ISolver solver = getSolver(SCRAMBLE_CLAUSES);
        ModelIterator mi = new ModelIterator(solver);

        try {

            List<int[]> modelHistory = new ArrayList<>();
            int[] model;

            // Walks through the models and stops after each one with probability 0.1. If the
            // models run out first, one is chosen uniformly from those seen, and null is returned
            // only when no model exists.
            do {
                if (this.contradiction || !mi.isSatisfiable()) {
                    if (modelHistory.isEmpty()) {
                        return null;
                    }
                    // end of iterator, now return randomly a solution from history
                    Random rand = new Random(System.currentTimeMillis());
                    return getProductFromModel(modelHistory.get(rand.nextInt(modelHistory.size())), this.curID);
                }

                model = mi.model();
                if (model != null) {
                    modelHistory.add(model);
                }
            } while (!(Math.random() < 0.1));

            // A null model on this path would fail inside getProductFromModel.
            return getProductFromModel(model, this.curID);

        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public synchronized Product getProduct(Product incomplete)
    {
        ISolver solver = getSolver(SCRAMBLE_CLAUSES);

        try {
            for (IFeature f : incomplete) {
                // Fixed features are added as unit clauses in the shuffled numbering. A
                // contradiction makes the result null.
                int n = this.curNr.get(f.getName());
                if (f.isPositive()) {
                    solver.addClause(new VecInt(new int[] { n }));
                } else {
                    solver.addClause(new VecInt(new int[] { -n }));
                }
            }
        } catch (ContradictionException e) {
            e.printStackTrace();
            return null;
        }

        ModelIterator mi = new ModelIterator(solver);

        try {

            List<int[]> modelHistory = new ArrayList<>();

            while (!this.contradiction && mi.isSatisfiable()) {

                int[] model = mi.model();
                if (model != null) {
                    modelHistory.add(model);

                    // stop at this model with a chance of 10%
                    if (Math.random() < 0.1) {
                        Product p = getProductFromModel(model, this.curID);
                        return p;
                    }
                }
            }

            // no more models, choose one randomly
            if (!modelHistory.isEmpty()) {
                Random rand = new Random(System.currentTimeMillis());
                int index = rand.nextInt(modelHistory.size());
                int[] model = modelHistory.get(index);
                Product p = getProductFromModel(model, this.curID);
                return p;
            }

            return null;

        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return null;
    }

    private synchronized Product getProductFromModel(int[] model, Map<Integer, String> ids)
    {
        int[] m = new int[model.length];
        for (int i = 0; i < model.length; i++) {
            // Translates solver numbering back to registry ids through ids, the curID of the solver
            // that gave the model. For example, literal -3 becomes the negated registry id of the
            // variable that ids maps 3 to.
            String featureName = ids.get(Math.abs(model[i]));

            if (model[i] < 0) {
                m[i] = -getProject().getFeatureRegistry().getFeature(featureName).getId();
            } else {
                m[i] = getProject().getFeatureRegistry().getFeature(featureName).getId();
            }
        }

        Product p = new Product(m, getProject());
        return p;
    }

    @Override
    public synchronized Iterator<Product> getProductsIterator()
    {
        final ISolver solver = getSolver(SCRAMBLE_CLAUSES);
        final ModelIterator mi = new ModelIterator(solver);
        final Map<Integer, String> itID = this.curID;
        final boolean noModel = this.contradiction;

        // Models are fetched lazily, so hasNext must be called before each next. The iterator
        // keeps the numbering of its own solver, so later calls that renumber do not affect it.
        Iterator<Product> it = new Iterator<Product>()
        {
            int[] model = null;

            @Override
            public boolean hasNext()
            {
                if (this.model == null) {
                    try {
                        if (noModel || !mi.isSatisfiable()) {
                            return false;
                        }
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                        return false;
                    }
                    this.model = mi.model();
                }

                return this.model != null;
            }

            @Override
            public Product next()
            {
                Product p = getProductFromModel(this.model, itID);
                this.model = null;

                return p;
            }
        };

        return it;
    }

    @Override
    public synchronized double countProducts()
    {
        // Counting uses the unshuffled solver and returns -1 on timeout.
        SolutionCounter sc = new SolutionCounter(getSolver(false));
        try {
            return this.contradiction ? 0 : sc.countSolutions();

        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public void addConstraint(Clause constraint)
    {
        this.constraints.add(constraint);
        // A feature that only the constraint names becomes a variable of the model.
        for (Feature f : constraint.getFeatures()) {
            this.nr.putIfAbsent(f.getName(), f.getId());
            this.id.putIfAbsent(f.getId(), f.getName());
        }
    }

    @Override
    public void clearConstraints()
    {
        this.constraints.clear();
        this.nr = new HashMap<>();
        this.id = new HashMap<>();
        registerFeatures();
    }

    public ChocoModel getChocoModel()
    {
        // A helper model: the project keeps the model it had.
        FeatureModel projectModel = getProject().getFeatureModel();
        ChocoModel chocoModel = new ChocoModel(getProject(), this.cnf);
        getProject().setFeatureModel(projectModel);
        return chocoModel;
    }

}
