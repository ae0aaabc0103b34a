/*
 * Keeps a Boolean feature model as a Choco constraint model and answers validity, completion,
 * enumeration and counting queries over it. Each of these queries first calls init, which discards
 * the solver model and rebuilds it in a fixed order: one variable per CNF variable, then the CNF
 * clauses, the stored constraints and the explicitly added features. Product queries post unit
 * clauses for the given features onto this fresh model, so those clauses never reach later
 * queries. Solutions are read back by variable name through the project's feature registry, so
 * each variable is named after its feature.
 */
package at.mivodor.splinter.featuremodel;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.product.FeatureRegistry;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.FeatureClause;
import at.mivodor.splinter.source.annotations.clauses.ImpliesClause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.sintef.ict.splcatool.CNF;

import org.chocosolver.solver.Model;
import org.chocosolver.solver.constraints.nary.cnf.ILogical;
import org.chocosolver.solver.constraints.nary.cnf.LogOp;
import org.chocosolver.solver.variables.BoolVar;

import splar.core.constraints.BooleanVariableInterface;
import splar.core.constraints.CNFClause;
import splar.core.constraints.CNFLiteral;

/**
 * Feature model backed by a Choco solver model. The solver model is rebuilt from the CNF, the
 * stored constraints and the explicitly added features each time a query calls init, and when
 * the constraints change, so the features answer for the model as it stands.
 */
public class ChocoModel extends FeatureModel
{
    /** Features added explicitly through addFeature. */
    private Set<Feature> nonConstrainedFeatures;

    /** All constraints. */
    private Set<Clause> constraints;

    /** All features and their solver variables. */
    private Map<IFeature, BoolVar> vars;

    /** The CNF the model is built from, or null. */
    private CNF cnf;

    /**
     * The choco solver model
     */
    private Model model;

    /**
     * Reads a DIMACS file.
     * 
     * @throws IllegalArgumentException if the file cannot be read or has a bad line.
     */
    public ChocoModel(Project project, String dimacsFile)
    {
        super(project);

        // Both sets must exist before init runs, because init iterates over them; the other
        // constructors keep the same order.
        this.nonConstrainedFeatures = new HashSet<Feature>();
        this.constraints = new HashSet<Clause>();

        try {
            // The CNF constructor reads and parses the file here, and its IOException is rethrown
            // as an unchecked exception carrying the file name.
            this.cnf = new CNF(dimacsFile, CNF.type.dimacs);
            init();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + dimacsFile, e);
        }
    }

    public ChocoModel(Project project)
    {
        super(project);

        this.nonConstrainedFeatures = new HashSet<Feature>();
        this.constraints = new HashSet<Clause>();
        // Without a CNF the model starts with no variables, and features come only from addFeature
        // and from constraints.
        this.cnf = null;
        init();
    }

    public ChocoModel(Project project, CNF cnf)
    {
        super(project);

        this.nonConstrainedFeatures = new HashSet<Feature>();
        this.constraints = new HashSet<Clause>();
        this.cnf = cnf;
        init();
    }

    private void init()
    {
        // A new Model must come first, because registerFeatures creates its variables in this
        // model, initModel needs those variables, and initConstraints may add more.
        this.model = new Model();

        registerFeatures();

        initModel();

        initConstraints();

        initNonConstrainedFeatures();
    }

    private void registerFeatures()
    {
        // A new map replaces the old one, so a collection view taken from the previous map, as the
        // products iterator holds, keeps referring to the previous model's variables.
        this.vars = new HashMap<IFeature, BoolVar>();

        if (this.cnf != null) {

            Set<BooleanVariableInterface> variables = this.cnf.getVariables();

            for (BooleanVariableInterface variable : variables) {
                FeatureRegistry registry = getProject().getFeatureRegistry();
                // The registry is asked to use the CNF's own number for the variable. When it
                // refuses, the feature is registered under the same name without a number, and
                // either way it is then looked up by name.
                if (!registry.registerFeature(variable.getID(), this.cnf.getNr(variable.getID()))) {
                    // fall back to registering without the given number
                    registry.registerFeature(variable.getID());
                }

                Feature feature = registry.getFeature(variable.getID());
                // The variable is named after the feature, and toProduct relies on that name to
                // map a solution back to registry features.
                this.vars.put(feature, this.model.boolVar(feature.getName()));
            }
        }
    }

    private void initModel()
    {
        if (this.cnf != null) {

            List<CNFClause> clauses = new LinkedList<CNFClause>();
            clauses.addAll(this.cnf.getClauses());

            FeatureRegistry registry = getProject().getFeatureRegistry();

            for (CNFClause c : clauses) {

                List<ILogical> li = new ArrayList<ILogical>();
                for (CNFLiteral l : c.getLiterals()) {

                    String featureName = l.getVariable().getID();

                    IFeature f = registry.getFeature(featureName);
                    BoolVar var = this.vars.get(f);

                    if (l.isPositive()) {
                        li.add(var);
                    } else {
                        // One-argument nor is the negation, so a CNF clause (a or not b) becomes
                        // or(a, nor(b)).
                        li.add(LogOp.nor(var));
                    }
                }

                // An empty clause is false and leaves no solution.
                if (li.isEmpty()) {
                    this.model.falseConstraint().post();
                } else {
                    this.model.addClauses(LogOp.or(li.toArray(new ILogical[li.size()])));
                }
            }
        }
    }

    private void initNonConstrainedFeatures()
    {
        for (Feature f : this.nonConstrainedFeatures) {
            // Re-creates each explicitly added feature in the rebuilt model. A feature that
            // already got a variable from the CNF or from a constraint is left as it is, and
            // addFeature returns false for it.
            addFeature(f);
        }
    }

    private void initConstraints()
    {
        for (Clause cl : this.constraints) {
            // Each simplified constraint is translated into a Choco logical expression over the
            // current variables. Features that appear only in constraints get new variables during
            // this step. A False constraint leaves no solution.
            if (cl == False.getInstance()) {
                this.model.falseConstraint().post();
            } else {
                this.model.addClauses(processClause(cl, this.model, this.vars));
            }
        }
    }

    public boolean addFeature(Feature f)
    {
        // Returns true only when a new variable was made. The variable goes straight into the
        // current model, and the feature is remembered so that init creates it again on every
        // rebuild.
        BoolVar var = this.vars.get(f);
        if (var == null) {
            var = this.model.boolVar(f.getName());
            this.vars.put(f, var);

            this.nonConstrainedFeatures.add(f);

            return true;
        }
        return false;
    }

    @Override
    public boolean isValid(Product variant)
    {
        // Rebuilding discards unit clauses posted by earlier queries and any search state, so the
        // product is checked against the model alone.
        init();

        Model curModel = this.model;
        Map<IFeature, BoolVar> boolVars = this.vars;

        // Each feature of the product is fixed by a unit clause, so solve succeeds only if some
        // solution extends the product.
        addProductConstraints(curModel, boolVars, variant);

        return curModel.getSolver().solve();
    }

    @Override
    public Collection<Feature> getAllFeatures()
    {
        // Returns a new set, so changes to it do not alter the model.
        Set<Feature> allTheFeatures = new HashSet<Feature>();
        for (IFeature f : this.vars.keySet()) {
            if (f != null) {
                allTheFeatures.add((Feature) f);
            }
        }
        return allTheFeatures;
    }

    @Override
    public Product getProduct()
    {
        init();

        Model curModel = this.model;
        Collection<BoolVar> boolVars = this.vars.values();

        // The first solution of the rebuilt model is returned; null means the model has no
        // solution.
        if (curModel.getSolver().solve()) {

            return toProduct(boolVars);
        }
        return null;
    }

    @Override
    public Product getProduct(Product incomplete)
    {
        init();

        Model curModel = this.model;
        Map<IFeature, BoolVar> boolVars = this.vars;

        // The partial product is fixed before the search, so the result keeps every given feature
        // with its sign and adds values for all other variables.
        addProductConstraints(curModel, boolVars, incomplete);

        if (curModel.getSolver().solve()) {
            return toProduct(boolVars.values());
        }
        return null;
    }

    @Override
    public Iterator<Product> getProductsIterator()
    {
        init();
        // The iterator keeps the model and the value view from this call, while a later init
        // builds new ones, so the iterator goes on enumerating the model as it was here.
        final Model itModel = this.model;
        final Collection<BoolVar> boolVars = this.vars.values();

        Iterator<Product> it = new Iterator<Product>()
        {
            Product curP = null;

            @Override
            public boolean hasNext()
            {
                // A solution found by an earlier hasNext is kept until next takes it, so repeated
                // hasNext calls do not skip solutions.
                if (this.curP != null) {
                    return true;
                }

                // Each solve call resumes the search and yields the next solution, returning false
                // once all have been enumerated.
                boolean solve = itModel.getSolver().solve();

                if (solve) {
                    this.curP = toProduct(boolVars);
                }

                return solve;
            }

            @Override
            public Product next()
            {
                // next only hands over what hasNext found, so called without hasNext it returns
                // null.
                Product p = this.curP;
                this.curP = null;

                return p;
            }
        };

        return it;
    }

    private Product toProduct(Collection<BoolVar> boolVars)
    {
        FeatureRegistry registry = getProject().getFeatureRegistry();
        Product p = new Product();
        for (BoolVar var : boolVars) {
            String featureName = var.getName();
            IFeature f;

            // After a successful solve every variable is instantiated, and value 0 adds the
            // negated feature, so the product names every variable with its sign. For example,
            // variables a=1 and b=0 give the product {a, not b}.
            if (var.getValue() == 0) {
                f = registry.getFeature(featureName).getNegated();
            } else {
                f = registry.getFeature(featureName);
            }

            p.add(f);
        }

        return p;
    }

    @Override
    public double countProducts()
    {
        init();

        Model curModel = this.model;
        int count = 0;
        // Enumerates every solution one by one, so the time grows with the number of products; a
        // model with no solution gives 0.
        while (curModel.getSolver().solve()) {
            count++;
        }
        return count;
    }

    @Override
    public void addConstraint(Clause constraint)
    {
        // A constraint that simplifies to the True singleton is not stored, since it has no effect
        // on the model; one that simplifies to False leaves no valid product.
        Clause simple = ClauseSimplificationService.simlify(constraint);
        // Constraints are stored in simplified form. The comparison is against the singleton
        // instance, and the set drops a constraint equal to one already stored.
        if (simple != True.getInstance()) {
            this.constraints.add(simple);
        }
        // The model is rebuilt at once, so getAllFeatures also lists features that only this
        // constraint names.
        init();
    }

    @Override
    public void clearConstraints()
    {
        // Features added through addFeature are kept; only the constraints are removed.
        this.constraints.clear();
        init();
    }

    private void addProductConstraints(Model m, Map<IFeature, BoolVar> boolVars, Product p)
    {
        for (IFeature f : p) {
            if (f.isNegative()) {
                // A negative feature is looked up through its positive form, which holds the
                // variable, and gets the unit clause not var.
                BoolVar var = boolVars.get(f.getNegated());
                m.addClauses(LogOp.nor(var));

            } else {
                BoolVar var = boolVars.get(f);
                m.addClauses(LogOp.or(var));
            }
        }
    }

    /**
     * Translates the clause tree recursively into a LogOp, where And, Or, Implies and Not map to
     * the matching Choco operators and a feature leaf becomes a one-literal or. For example, (a
     * implies not b) becomes implies(or(a), nor(or(b))). A feature without a variable gets a new
     * one, which is added to the given map, and init passes vars as that map.
     */
    private static LogOp processClause(Clause cl, Model model, Map<IFeature, BoolVar> vars)
    {
        if (cl instanceof AndClause) {
            List<ILogical> logicals = new LinkedList<ILogical>();
            for (Clause and : ((AndClause) cl).getChildClauses()) {
                logicals.add(processClause(and, model, vars));
            }
            return LogOp.and(logicals.toArray(new ILogical[logicals.size()]));
        } else if (cl instanceof ImpliesClause) {
            return LogOp.implies(processClause(((ImpliesClause) cl).getPremise(), model, vars), processClause(
                (((ImpliesClause) cl).getConclusion()), model, vars));
        } else if (cl instanceof OrClause) {
            List<ILogical> logicals = new LinkedList<ILogical>();
            for (Clause or : ((OrClause) cl).getChildClauses()) {
                logicals.add(processClause(or, model, vars));
            }
            return LogOp.or(logicals.toArray(new ILogical[logicals.size()]));
        } else if (cl instanceof NotClause) {
            return LogOp.nor(processClause(((NotClause) cl).getClause(), model, vars));
        } else if (cl instanceof FeatureClause) {
            IFeature feature = ((FeatureClause) cl).getFeature();
            BoolVar var = vars.get(feature);
            if (var == null) {
                var = model.boolVar(feature.getName());
                vars.put(feature, var);
            }
            return LogOp.or(var);
        } else {
            System.err.println("Invalid constraint: " + cl);
        }
        return null;
    }
}
