/*
 * Finds method calls and constructor calls whose arguments can exist in a product where the
 * matching annotated parameter of the called declaration does not. For each call that references a
 * method declaration, the parameters' distinct annotation clauses are expanded into every
 * true/false combination. Each satisfiable combination is paired with the parameters present under
 * it. A combination is reported when those parameters fit the arguments by count and type, and
 * some argument's presence condition can hold while its parameter's does not. The optional feature
 * model limits every solution set used along the way.
 */
package at.mivodor.splinter.source.java.analysis;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.artifacts.printer.ArtifactPrinter;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;
import at.mivodor.splinter.source.java.utils.JDTArtifactUtils;
import at.mivodor.splinter.source.service.IService;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JDTAnalyzeFaultyMethodCallsSerivce implements IService<Map<Artifact, Clause>, Collection<Artifact>> {

	/**
	 * When null, clause solutions are computed without constraints; otherwise they are limited to
	 * this feature model's products.
	 */
	private FeatureModel fm;

	public JDTAnalyzeFaultyMethodCallsSerivce() {
		this(null);
	}

	public JDTAnalyzeFaultyMethodCallsSerivce(FeatureModel fm) {
		this.fm = fm;

	}

	/**
	 * Result maps each faulty call to the clause of parameter combinations under which it is
	 * unsafe; calls with no unsafe combination get no entry.
	 */
	@Override
	public Map<Artifact, Clause> process(Collection<Artifact> input) {

		Map<Artifact, Clause> faultyMethodCalls = new HashMap<Artifact, Clause>();
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<Artifact>(input);
		while (it.hasNext()) {
			Artifact artifact = it.next();
			if (JDTArtifactTypes.isMethodInvocation(artifact) || JDTArtifactTypes.isClassInstanceCreation(artifact)) {
				// Only the first reference that targets a method declaration is used; calls
				// without one are skipped.
				ArtifactCrossReference ref = getRefToMethodDeclaration(artifact);
				if (ref != null) {
					Artifact target = ref.getTarget();
					List<Artifact> arguments = JDTArtifactUtils.getChildListPropertyDescriptorContent(artifact,
							"arguments");
					List<Artifact> parameters = JDTArtifactUtils.getChildListPropertyDescriptorContent(target,
							"parameters");
					// A call or declaration without an arguments or parameters list cannot be
					// compared and is skipped.
					if (arguments == null || parameters == null) {
						continue;
					}
					// Empty when no parameter is annotated, so calls to unannotated declarations
					// never produce an entry.
					Map<Clause, List<Artifact>> parameterCombinations = getParameterCombinations(parameters);
					List<Clause> clauses = new LinkedList<Clause>();
					for (Map.Entry<Clause, List<Artifact>> combi : parameterCombinations.entrySet()) {
						if (areVariabilityUnSafe(arguments, combi.getValue())) {
							clauses.add(combi.getKey());
						}
					}
					// A single unsafe combination is stored as is, and two or more are joined in
					// an OrClause.
					if (clauses.size() == 1) {
						faultyMethodCalls.put(artifact, clauses.get(0));
					} else if (!clauses.isEmpty()) {
						faultyMethodCalls.put(artifact, new OrClause(clauses));
					}
				}

			}
		}
		return faultyMethodCalls;
	}

	/**
	 * Satisfiable (caller PC and not callee PC) means some product has the argument but lacks its
	 * parameter.
	 */
	private boolean hasFaultySolution(Clause pc, Clause targetPc) {
		// PC of Caller -> !PC Callee is a faulty solution
		Clause and = new AndClause(pc, new NotClause(targetPc));
		and = ClauseSimplificationService.simlify(and);

		if (fm == null)
			return !and.getSolutions().isEmpty();
		else
			return !and.getSolutions(fm).isEmpty();

	}

	/**
	 * Keys are simplified conjunctions fixing each distinct annotation true or false, and values
	 * are the parameters present in at least one of that conjunction's solutions. Example with
	 * clauses A and B: i=0 gives !A and !B, i=1 gives A and !B, i=2 gives !A and B, and i=3 gives
	 * A and B. Combinations with no solution are left out.
	 */
	private Map<Clause, List<Artifact>> getParameterCombinations(List<Artifact> parameters) {
		Map<Clause, List<Artifact>> parameterCombinations = new HashMap<Clause, List<Artifact>>();
		// 1. get all annotations in parameter list
		List<Clause> allAnnotations = getAnnotations(parameters);
		if (allAnnotations.isEmpty())
			return parameterCombinations;
		// 2. Calculate all possible combinations
		double max = Math.pow(2, allAnnotations.size());
		for (int i = 0; i < max; i++) {
			AndClause clause = new AndClause();
			for (int j = 0; j < allAnnotations.size(); j++) {
				// Make a bit wise check to check all possible combinations
				if (((i >> j) & 1) == 1) {
					clause.add(allAnnotations.get(j));
				} else {
					clause.add(new NotClause(allAnnotations.get(j)));
				}
			}
			// 3. get solutions for that combination
			Clause cl = ClauseSimplificationService.simlify(clause);
			Set<Product> solutions;
			if (fm != null)
				solutions = cl.getSolutions(fm);
			else
				solutions = cl.getSolutions();
			// 4. match parameter with that combination of solutions
			if (!solutions.isEmpty()) {
				List<Artifact> curParameter = new LinkedList<Artifact>();
				for (Artifact para : parameters) {
					if (isPresent(para, solutions)) {
						curParameter.add(para);
					}
				}
				// Conjunctions that simplify to equal clauses share one key, and the later list
				// replaces the earlier one.
				parameterCombinations.put(cl, curParameter);
			}
		}
		return parameterCombinations;
	}

	/**
	 * Unannotated parameters are always present; annotated ones count as present if their clause
	 * holds in any one solution.
	 */
	private boolean isPresent(Artifact para, Set<Product> solutions) {
		if (para.getAnnotation() == null || para.getAnnotation().getClause() == null)
			return true;

		for (Product solution : solutions) {
			if (para.getAnnotation().getClause().evalute(solution))
				return true;
		}
		return false;
	}

	/**
	 * Distinct clauses, compared with equals, in parameter order; bit j in the combination loop
	 * refers to index j of this list.
	 */
	private List<Clause> getAnnotations(List<Artifact> parameters) {
		List<Clause> annotations = new LinkedList<Clause>();
		for (Artifact parameter : parameters) {
			if (parameter.getAnnotation() != null && parameter.getAnnotation().getClause() != null
					&& !annotations.contains(parameter.getAnnotation().getClause())) {
				annotations.add(parameter.getAnnotation().getClause());
			}
		}
		return annotations;
	}

	/**
	 * A call is unsafe for a combination when the arguments fit those parameters and some
	 * argument-parameter pair can fail; an unannotated parameter is always present and cannot fail.
	 */
	private boolean areVariabilityUnSafe(List<Artifact> arguments, List<Artifact> parameters) {
		if (!areArgumentsCompatible(arguments, parameters))
			return false;

		// The compatibility check guarantees both lists have the same size, so index i pairs
		// argument and parameter.
		for (int i = 0; i < arguments.size(); i++) {
			Artifact argument = arguments.get(i);
			Artifact parameter = parameters.get(i);
			if (parameter.getAnnotation() == null || parameter.getAnnotation().getClause() == null)
				continue;
			if (hasFaultySolution(argument.getPresentsCondition(), parameter.getPresentsCondition()))
				return true;
		}
		return false;
	}

	/**
	 * Compatible means the same count and, position by position, an argument type accepted by the
	 * parameter type.
	 */
	private boolean areArgumentsCompatible(List<Artifact> arguments, List<Artifact> parameters) {
		if (arguments.size() != parameters.size())
			return false;

		for (int i = 0; i < arguments.size(); i++) {
			Artifact argument = arguments.get(i);
			Artifact parameter = parameters.get(i);
			String argumentType = JDTArtifactUtils.getTypeName(argument);
			String parameterType = JDTArtifactUtils.getTypeName(parameter);
			// A missing argument type is printed for inspection and, like other unknown types,
			// counts as incompatible.
			if (argumentType == null) {
				ArtifactPrinter.print(argument);
				return false;
			}
			if (!isCompatibleArgument(argumentType, parameterType)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Exact name match first, then the number literal rule, then reflection. Class.forName loads
	 * only classes visible to this JVM, and primitive names such as int cannot be loaded, so
	 * primitives match only by name or as number literals. Example: java.lang.String against
	 * java.lang.Object is accepted through isAssignableFrom.
	 */
	private boolean isCompatibleArgument(String argumentType, String parameterType) {
		if (argumentType.equals(parameterType))
			return true;
		// Number literals are accepted for any primitive numeric parameter
		if (argumentType == JDTArtifactUtils.TYPE_NUMBER_LITERAL
				&& (parameterType.equals("int") || parameterType.equals("double") || parameterType.equals("float")
						|| parameterType.equals("long") || parameterType.equals("byte") || parameterType.equals("char")
						|| parameterType.equals("short"))) {
			return true;
		}
		try {
			Class<?> argumentClass = Class.forName(argumentType);
			Class<?> parameterClass = Class.forName(parameterType);
			return parameterClass.isAssignableFrom(argumentClass);
		} catch (ClassNotFoundException e) {
			// Classes that cannot be loaded are assumed not to be compatible
		}
		// all bets are off (unknown types)
		return false;
	}

	private ArtifactCrossReference getRefToMethodDeclaration(Artifact a) {
		for (ArtifactCrossReference ref : a.getReferences()) {
			if (JDTArtifactTypes.isMethodDeclaration(ref.getTarget()))
				return ref;
		}
		return null;
	}

}
