/*
 * Builds a system dependency graph from a tree of Java source artifacts that carry resolved cross
 * references. A first pass walks compilation units, types, methods and statements and turns them
 * into type, entry, scope, branch, jump, exit and statement nodes. That pass also fills identity
 * maps from declaration artifacts to types, methods and variables, and records the root references
 * each statement node holds. buildSDG then works in a fixed order: it resolves pending jumps,
 * links super types and implicit constructor calls, and sets variable types. After that it turns
 * the recorded references into data usages and assignments, which needs the maps to be complete.
 * Last, it wires instance creations to synthesized constructors.
 */
package at.mivodor.splinter.source.java.analysis;

import static at.mivodor.splinter.source.java.utils.JDTArtifactTypes.*;
import static at.mivodor.splinter.source.java.utils.JDTArtifactUtils.getChildListPropertyDescriptorContent;
import static at.mivodor.splinter.source.java.utils.JDTArtifactUtils.getChildPropertyDescriptorContent;
import static at.mivodor.splinter.source.java.utils.JDTArtifactUtils.getSimplePropertyDescriptorContent;
import static at.mivodor.splinter.source.java.utils.JDTArtifactUtils.isConstructor;
import static at.mivodor.splinter.source.java.utils.JDTArtifactUtils.isPrimitiveTypeField;
import static at.mivodor.splinter.source.java.utils.JDTArtifactUtils.isStaticField;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Assignment;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchTableNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallArgument;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CatchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ControlDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsageType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExceptionNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExitNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.JumpNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.LabeledNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ScopeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.TypeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Variable;
import at.mivodor.splinter.source.artifacts.analysis.sdg.VariableReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.iterator.SystemDependecyGraphIterator;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.ArrayType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.InferedType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.NumberType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.PrimitiveType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.Type;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.java.JDTArtifactCrossReference;
import at.mivodor.splinter.source.java.JDTArtifactCrossReference.Kind;
import at.mivodor.splinter.source.java.utils.JDTArtifactUtils;
import at.mivodor.splinter.source.service.artifact.RootService;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Provides functionality to build a System Dependency Graph for java code.
 */
public class JavaBuidSDG {
	
	/**
	 * Shared instances for the primitive types. findType returns these same objects, so every use
	 * of "int" yields the identical NumberType.
	 */
	private static final NumberType BYTE = new NumberType("byte");
	private static final NumberType SHORT = new NumberType("short");
	private static final NumberType CHAR = new NumberType("char");
	private static final NumberType INT = new NumberType("int");
	private static final NumberType LONG = new NumberType("long");
	private static final NumberType FLOAT = new NumberType("float");
	private static final NumberType DOUBLE = new NumberType("double");
	private static final PrimitiveType BOOLEAN = new PrimitiveType("boolean");
	private static final PrimitiveType VOID = new PrimitiveType("void");
	
	/**
	 * The built References for {@link StatementNode}s.
	 */
	private IdentityHashMap<StatementNode, List<JDTArtifactCrossReference>> refs;
	
	/**
	 * Type or enum declaration artifact to its TypeNode, filled by visitClass. findType resolves
	 * TYPE references through it, and addTypeHierarchy iterates over it.
	 */
	private IdentityHashMap<Artifact, TypeNode> types;
	
	/**
	 * Method declaration artifact to its EntryNode, filled by visitMethod. getDataReferences looks
	 * up call targets here, so a call to a method outside the given artifacts gets no
	 * CallReference.
	 */
	private IdentityHashMap<Artifact, EntryNode> methods;
	
	/**
	 * Declaration fragment, single variable declaration or enum constant artifact to its Variable.
	 * getDataReferences maps every non-call reference target through this map.
	 */
	private IdentityHashMap<Artifact, Variable> variables;
	
	/**
	 * Compilation unit artifact to the names of its single-type imports; on-demand imports are
	 * left out. findType uses these names for simple type names that have no TYPE reference.
	 */
	private IdentityHashMap<Artifact, List<String>> cuImportNames;
	
	/**
	 * Keyed by name with string equality, unlike the identity maps, so each full type name maps to
	 * a single InferedType.
	 */
	private HashMap<String, Type> inferedTypes;
	
	/**
	 * TypeNode to the synthesized constructor that holds the field initializers (visitClass) or
	 * only an implicit super call (addTypeHierarchy).
	 */
	private IdentityHashMap<TypeNode, EntryNode> defaultConstructors;
	
	/**
	 * TypeNode to its explicit constructors. visitClass stores a list for every type it visits,
	 * even an empty one, and addTypeHierarchy relies on that when it calls isEmpty without a null
	 * check.
	 */
	private IdentityHashMap<TypeNode, Collection<EntryNode>> constructors;
	
	/**
	 * TYPE reference of a class instance creation to the statement node whose references were
	 * being gathered. getRefs fills it as a side effect.
	 */
	private IdentityHashMap<ArtifactCrossReference, StatementNode> constructorCalls;
	
	/**
	 * Instance creation references to a type, mapped to that type. findDefaultConstructorCalls
	 * fills it, and the last loop of buildSDG consumes it.
	 */
	private IdentityHashMap<ArtifactCrossReference, TypeNode> defaultConstructorCalls;
	
	private FeatureModel fm;

	/**
	 * Creates a fresh instance.
	 */
	public JavaBuidSDG(FeatureModel fm) {
		// The maps compare keys by reference, so two artifacts or nodes that are equal in value
		// still get separate entries.
		this.fm = fm;
		refs = new IdentityHashMap<>();
		types = new IdentityHashMap<>();
		methods = new IdentityHashMap<>();
		variables = new IdentityHashMap<>();
		cuImportNames = new IdentityHashMap<>();
		inferedTypes = new HashMap<>();
		defaultConstructors = new IdentityHashMap<>();
		constructors = new IdentityHashMap<>();
		constructorCalls = new IdentityHashMap<>();
		defaultConstructorCalls = new IdentityHashMap<>();
	}
	
	/**
	 * Builds the System Dependency Graph for a list of artifacts.
	 * @param artifacts the top most artifacts.
	 * @return the calculated system dependency graph.
	 */
	public static SystemDependecyGraph buildSystemDependecyGraph(Collection<Artifact> artifacts, FeatureModel fm) {
		// Each call uses a fresh instance, so no map state carries over from one build to the
		// next.
		return new JavaBuidSDG(fm).buildSDG(artifacts);
	}

	/**
	 * Builds the System Dependency Graph for a list of artifacts.
	 * @param artifacts the top most artifacts.
	 * @return the calculated system dependency graph.
	 */
	private SystemDependecyGraph buildSDG(Collection<Artifact> artifacts) {
		// The graph stays mostly unlinked after the first pass. The steps below must run in this
		// order, because each one reads maps that the earlier steps complete.
		SystemDependecyGraph sdg = new SystemDependecyGraph();
		
		buildSystemDependecyGraph(artifacts, sdg);
		
		// Jumps for loops, break and continue may point at an artifact whose node is created later
		// in the walk. They are resolved here, once every node exists in the graph.
		SystemDependecyGraphIterator<SystemDependecyGraphNode> it = new SystemDependecyGraphIterator<>(sdg);
		while(it.hasNext()) {
			SystemDependecyGraphNode node = it.next();
			if (node instanceof JumpNode && !((JumpNode) node).isResolved()) {
				((JumpNode) node).resolveJumpTarget(sdg);
			}
		}
		
		// Runs before the data usages are built because it inserts constructor call statements. It
		// also adds to defaultConstructorCalls, which the last loop reads.
		addTypeHierarchy(sdg);
		
		// Types are assigned only after the whole tree is visited, so findType can find TypeNodes
		// declared later in the traversal.
		addVariableTypes();		
		
		// refs only holds statements that had at least one root reference. Calls and variables are
		// resolved through methods and variables, which now cover all visited types, so a call to
		// a method declared further down still resolves.
		for (Entry<StatementNode, List<JDTArtifactCrossReference>> entry : refs.entrySet()) {
			addAssignmentsToStatement(entry.getKey(), entry.getValue());
		}
		
		// Gives each recorded instance creation an explicit call to its type's synthesized
		// constructor, plus an assignment of the result to the declared or assigned variable.
		for (Entry<ArtifactCrossReference, TypeNode> entry : defaultConstructorCalls.entrySet()) {
			ArtifactCrossReference ref = entry.getKey();
			TypeNode type = entry.getValue();
			// Only types that have a synthesized constructor are handled. Without one there is
			// nothing to call.
			EntryNode constructor = defaultConstructors.get(type);
			if (constructor != null) {
				Collection<EntryNode> otherConstructors = constructors.get(type);
				// Types with explicit constructors are skipped. Each of those constructors already
				// calls the synthesized one, as set up in visitClass.
				if (otherConstructors != null && !otherConstructors.isEmpty()) {
					continue;
				}
				// The creation must have been seen by getRefs as part of some statement. Otherwise
				// no statement is known, and the creation is left as it is.
				StatementNode statement = constructorCalls.get(ref);
				if (statement != null) {
					Artifact source = ref.getSource();
					
					// Walks from the creation upward. The call is attached once the walk reaches
					// the statement's own artifact, so a creation nested deep inside an expression
					// still lands on its enclosing statement.
					Artifact parent = source;
					while(parent != null) {
						if (parent.getParent() != null && 
								(isMethodInvocation(parent.getParent()) || isClassInstanceCreation(parent.getParent())) 
								&& parent.getId().equals("arguments")) {
							System.out.println("Type: " + type);
						}
						if (parent == statement.getArtifact()) {
							CallReference call = new CallReference(source, statement, constructor, new LinkedList<>());
							List<DataReference> refs = new LinkedList<>();
							refs.add(call);
							// The usage is guarded by the creation artifact's presence condition,
							// not by the statement's condition.
							DataUsage usage = statement.addDataUsage(refs, source.getPresentsCondition(), DataUsageType.CALL);
							
							// For a declaration, the name child of the statement artifact is the
							// target. Its references are matched to existing usages of the
							// statement through their source artifact.
							if (isVariableDeclaration(statement.getArtifact())) {
								List<DataUsage> leftSideStatementUsages = new LinkedList<>();
								Artifact name = getChildPropertyDescriptorContent(parent, "name");
								LinkedHashSet<JDTArtifactCrossReference> nameRefs = getRefs(name, statement);
								for (JDTArtifactCrossReference ref1 : nameRefs) {
									DataUsage refUsage = findStatementUsageBySource(statement.getUsages(), ref1.getSource());
									if (refUsage != null) {
										leftSideStatementUsages.add(refUsage);
									}
								}
								// Prepending clones from last to first keeps the original order.
								// For a target chain a.b, b is prepended, then a, so the result
								// reads a, b, call.
								for (DataUsage leftUsage : leftSideStatementUsages) {
									DataReference cur = leftUsage.getLast();
									while (cur != null) {
										usage.prepend(cur.clone());
										cur = cur.getPrev();
									}
									statement.addAssignment(leftUsage, usage);
								}
							} else if(isAssignment(statement.getArtifact())) {
								// Same as the declaration case, but the target is the left-hand
								// side of an assignment.
								List<DataUsage> leftSideStatementUsages = new LinkedList<>();
								Artifact leftHandSide = getChildPropertyDescriptorContent(parent, "leftHandSide");
								LinkedHashSet<JDTArtifactCrossReference> leftRefs = getRefs(leftHandSide, statement);
								for (JDTArtifactCrossReference ref1 : leftRefs) {
									DataUsage refUsage = findStatementUsageBySource(statement.getUsages(), ref1.getSource());
									if (refUsage != null) {
										leftSideStatementUsages.add(refUsage);
									}
								}
								for (DataUsage leftUsage : leftSideStatementUsages) {
									DataReference cur = leftUsage.getLast();
									while (cur != null) {
										usage.prepend(cur.clone());
										cur = cur.getPrev();
									}
									statement.addAssignment(leftUsage, usage);
								}
							}
						}
						parent = parent.getParent();
					}
				}
			}
		}
		
		return sdg;
	}
	
	/**
	 * Returns the invocation artifact (i.e. {@link ASTType#METHOD_INVOCATION}, 
	 * {@link ASTType#SUPER_METHOD_INVOCATION}, {@link ASTType#CLASS_INSTANCE_CREATION}, or a
	 * "super(...)" or "this(...)" constructor call) 
	 * @param callArtifact an artifact in the given invocation.
	 * @return the invocation artifact.
	 */
	private Artifact getInvocation(Artifact callArtifact) {
		// Climbs parents from a call reference's source until it reaches an invocation node. It
		// returns null when no ancestor is one, and getChildListPropertyDescriptorContent then
		// receives null.
		Artifact invocation = callArtifact;
		while(invocation != null) {
			// A constructor invocation such as this(...) has no type helper here, so it is
			// recognized by the prefix of its type string.
			if (isMethodInvocation(invocation) || isSuperMethodInvocation(invocation) || isClassInstanceCreation(invocation)
					|| isSuperConstructorInvocation(invocation) || invocation.getType().startsWith("org.eclipse.jdt.core.dom.ConstructorInvocation:")) {
				return invocation;
			}
			invocation = invocation.getParent();
		}
		return invocation;
	}

	/**
	 * Builds the System Dependency Graph for a list of artifacts.
	 * @param artifacts the top most artifacts.
	 * @param sdg the graph the found types are added to.
	 */
	private void buildSystemDependecyGraph(Collection<Artifact> artifacts, SystemDependecyGraph sdg) {
		// Only visits top levels. The types found are handled by visitClass, which recurses into
		// nested types on its own.
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifacts);
		while (it.hasNext()) {
			Artifact a = it.next();
			
			// Records imports per compilation unit so that findType can expand simple names. Each
			// unit gets an entry, an empty list if it has no single-type imports.
			if (isCompilationUnit(a)) {
				List<String> importStrings = new LinkedList<>();
				List<Artifact> imports = getChildListPropertyDescriptorContent(a, "imports");
				if (imports != null) {
					for (Artifact imp : imports) {
						// The onDemand flag separates a star import (true) from a single-type
						// import (false). Only single-type imports give a usable full name.
						Artifact onDemand = getSimplePropertyDescriptorContent(imp, "onDemand");
						if (onDemand.getId().equals("false")) {
							Artifact name = getChildPropertyDescriptorContent(imp, "name");
							importStrings.add(name.getId());
						}
					}
				}
				cuImportNames.put(a, importStrings);
			} else if (isTypeDeclaration(a) || isEnumDeclaration(a)) {
				TypeNode scope = visitClass(a, sdg);
				sdg.addType(scope);
				// Skipping keeps nested types and members from being visited a second time by this
				// loop.
				it.skipChildren();
			}
		}
	}
	
	/**
	 * Creates the TypeNode for a class or enum and walks its members. Nested types recurse, and
	 * methods become entry points. Fields become variables of the type, and initialized fields
	 * also get initializer statements. Enum constants become static variables typed with the enum.
	 * At the end, the explicit constructors are stored. If any field has an initializer, a
	 * synthesized constructor holding all initializers is built, and a call to it is inserted into
	 * every explicit constructor.
	 */
	private TypeNode visitClass(Artifact typeDeclaration, SystemDependecyGraph sdg) {
		TypeNode scopeNode = new TypeNode(typeDeclaration, typeDeclaration.getId());
		// Registered before the members are walked, so a catch clause inside a member that names
		// this type already finds it through findType.
		types.put(typeDeclaration, scopeNode);

		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(typeDeclaration.getChildren());
		List<StatementNode> fieldInitializers = new LinkedList<>();
		List<EntryNode> constructors = new LinkedList<>();
		while (it.hasNext()) {
			Artifact a = it.next();
			if (isTypeDeclaration(a) || isEnumDeclaration(a)) {
				TypeNode scope = visitClass(a, sdg);
				scopeNode.addChild(scope);
				it.skipChildren();
			} else if (isMethodDeclaration(a)) {
				// A method that already has an entry node in the graph is not built again.
				EntryNode entryNode = sdg.findEntryNode(a);
				if (entryNode == null) {
					entryNode = visitMethod(scopeNode, a, sdg);
					if (entryNode.isConstructor()) {
						constructors.add(entryNode);
					}
					scopeNode.addChild(entryNode);
					sdg.addEntryPoint(entryNode);
				}
				// Method bodies are handled entirely by visitMethod, so this loop must not descend
				// into them.
				it.skipChildren();
			} else if (isFieldDeclaration(a)) {
				// Field variables belong to the type's scope and carry their static flag from the
				// field modifiers.
				List<Variable> varibles = addVariables(a, scopeNode);
				for (Variable var : varibles) {
					Artifact variableDeclarationFragment = var.getArtifact();
					Artifact initializer = getChildPropertyDescriptorContent(variableDeclarationFragment, "initializer");
					if (initializer != null) {
						// The initializer statement is not attached to any scope yet. It becomes a
						// child of the synthesized constructor further down.
						StatementNode initVar = new StatementNode(var.getArtifact());
						addRefs(initVar, variableDeclarationFragment);
						fieldInitializers.add(initVar);
					}
				}
				it.skipChildren();
			} else if (isEnumConstantDeclaration(a)) {
				String varName = getChildPropertyDescriptorContent(a, "name").getId();
				// Enum constants are always static and get their type right away, because
				// addVariableTypes skips them.
				Variable var = new Variable(varName, a, true);
				var.setType(scopeNode);
				scopeNode.addVariable(var);
				variables.put(a, var);
				it.skipChildren();
			}
		}
		// Guarantees a list for every visited type, empty when there are no explicit constructors.
		Collection<EntryNode> constructorsInType = this.constructors.get(scopeNode);
		if (constructorsInType == null) {
			constructorsInType = new LinkedList<>();
			this.constructors.put(scopeNode, constructorsInType);
		}
		constructorsInType.addAll(constructors);
		// A synthesized constructor is built only when at least one field has an initializer.
		// Types without one get it later, if at all, in addTypeHierarchy.
		if (!fieldInitializers.isEmpty()) {
			// The synthesized constructor uses the type declaration as its artifact. It has no
			// parameters, so getParameterLessEntryNode does not find it among the explicit
			// constructors.
			EntryNode defaultConstructor = new EntryNode(typeDeclaration);
			scopeNode.addChild(defaultConstructor);
			for (StatementNode fieldInitializer : fieldInitializers) {
				defaultConstructor.addChild(fieldInitializer);
			}
			defaultConstructor.setConstructor(true);
			// The exit is added after the initializers, so they form the whole body.
			defaultConstructor.addExit();
			this.defaultConstructors.put(scopeNode, defaultConstructor);
			sdg.addEntryPoint(defaultConstructor);
			
			boolean otherConstructors = false;
			
			// Walks the type's children, which include the synthesized constructor just added. The
			// identity check below keeps it from calling itself.
			for (ControlDependencyEdge edge : scopeNode.getChildren()) {
				SystemDependecyGraphNode node = edge.getTarget();
				if (node instanceof EntryNode) {
					EntryNode entry = (EntryNode) node;
					// Each explicit constructor gets a call to the default constructor so field
					// initializers run. The call is placed after an explicit super call, or first
					// in the body if there is none.
					if (entry != defaultConstructor && entry.isConstructor()) {
						otherConstructors = true;
						// The call statement carries the synthesized constructor's artifact, not
						// the explicit constructor's.
						StatementNode callStatement = new StatementNode(defaultConstructor.getArtifact());
						CallReference call = new CallReference(defaultConstructor.getArtifact(), callStatement, defaultConstructor, new LinkedList<>());
						List<DataReference> refs = new LinkedList<>();
						refs.add(call);
						callStatement.addDataUsage(refs, entry.getPresentsCondition(), DataUsageType.CALL);
						// Only the first super(...) statement found anywhere in the constructor's
						// subgraph counts.
						StatementNode superCall = getSuperConstructorCall(entry);
						if (superCall == null) {
							entry.prependChild(callStatement);
						} else {
							ScopeNode scope = superCall.getScope();
							int index = scope.indexOfChild(superCall);
							// Inserting after the super call's index puts the initializer call
							// behind it in the same scope, as Java runs initializers after super.
							scope.addChild(callStatement, index + 1);
						}
					}
				}
			}
			// Without explicit constructors, every instance creation of this type calls the
			// synthesized constructor. They are recorded here and wired at the end of buildSDG.
			if (!otherConstructors) {
				findDefaultConstructorCalls(typeDeclaration, scopeNode);
			}
		}
		
		return scopeNode;
	}

	/**
	 * Parameters are registered as variables of the entry node before the body is visited. Later,
	 * visitArgument finds them by their declaration artifact through getVariable.
	 */
	private EntryNode visitMethod(TypeNode type, Artifact methodDeclaration, SystemDependecyGraph sdg) {
		EntryNode entryNode = new EntryNode(methodDeclaration);
		List<Artifact> parameters = getChildListPropertyDescriptorContent(methodDeclaration, "parameters");
		List<Variable> paras = new LinkedList<>();
		if (parameters != null) {
			for (Artifact parameter : parameters) {
				paras.addAll(addVariables(parameter, entryNode));
			}
		}
		entryNode.setParameters(paras);
		visitMethodBody(getChildPropertyDescriptorContent(methodDeclaration, "body"), sdg, entryNode);
		// Set after the body is visited. addTypeHierarchy and visitClass rely on this flag to find
		// constructors.
		entryNode.setConstructor(isConstructor(methodDeclaration));
		entryNode.addExit();
		// Stored so that CALL references whose target is this declaration resolve to this entry
		// node.
		methods.put(methodDeclaration, entryNode);
		return entryNode;
	}

	/**
	 * Starts the walk with the entry node as both the scope being filled and the owner that
	 * returns and throws refer to.
	 */
	private void visitMethodBody(Artifact methodBody, SystemDependecyGraph sdg, EntryNode entryNode) {
		visitMethodBody(methodBody, sdg, entryNode, entryNode);
	}
	
	/**
	 * Visits each artifact of a list into the same parent scope, in list order.
	 */
	private void visitMethodBody(List<Artifact> methodBody, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		for (Artifact a : methodBody) {
			visitMethodBody(a, sdg, parentNode, entryNode);
		}
	}

	/**
	 * Walks the subtree and turns each statement into graph nodes. After a statement is handled,
	 * its children are skipped, so nested statements are handled only by the matching visitor.
	 * Non-statement artifacts are descended into, which lets the walk reach statements below
	 * property or wrapper artifacts.
	 */
	private void visitMethodBody(Artifact methodBody, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(methodBody);
		while (it.hasNext()) {
			Artifact a = it.next();
			
			if (isStatement(a)) {
				if (isIfStatement(a)) {
					visitIfStatement(a, sdg, parentNode, entryNode);
				} else if (isSwitchStatement(a)) {
					visitSwitchStatement(a, sdg, parentNode, entryNode);
				} else if (isForStatement(a)) {
					visitForStatement(a, sdg, parentNode, entryNode);
				} else if (isEnhancedForStatement(a)) {
					visitEnhancedForStatement(a, sdg, parentNode, entryNode);
				} else if (isWhileStatement(a)) {
					visitWhileStatement(a, sdg, parentNode, entryNode);
				} else if (isDoStatement(a)) {
					visitDoStatement(a, sdg, parentNode, entryNode);
				} else if (isReturnStatement(a)) {
					visitReturnStatement(a, sdg, parentNode, entryNode);
				} else if (isThrowStatement(a)) {
					visitThrowStatement(a, sdg, parentNode, entryNode);
				} else if (isTryStatement(a)) {
					visitTryStatement(a, sdg, parentNode, entryNode);
				} else if (isLabeledStatement(a)) {
					visitLabeledStatement(a, sdg, parentNode, entryNode);
				} else if (isContinueStatement(a)) {
					visitContinueStatement(a, sdg, parentNode, entryNode);
				} else if (isBreakStatement(a)) {
					visitBreakStatement(a, sdg, parentNode, entryNode);
				} else if (isVariableDeclarationStatement(a)) {
					visitVariableDeclarationStatement(a, sdg, parentNode, entryNode);
				} else if (isBlock(a)) {
					// A block gets its own scope, so variables declared inside it are added to
					// that scope and not to the enclosing one.
					ScopeNode block = new ScopeNode(a);
					parentNode.addChild(block);
					visitMethodBody(a.getChildren(), sdg, block, entryNode);
				} else {
					// Any other statement, such as an expression statement, becomes a plain node.
					// Its root references are stored and turned into usages after the whole graph
					// is built.
					StatementNode statement = new StatementNode(a);
					parentNode.addChild(statement);
					
					addRefs(statement, a);
				}
				it.skipChildren();
			}
		}
	}
	
	/**
	 * Each branch is visited into a temporary scope. If that scope ends up with exactly one child
	 * and the child is a scope (a block), the block is used directly, which avoids double
	 * wrapping. If the single child is not a scope, the temporary scope is used. With zero or
	 * several children the branch stays null. For example, "if (c) { x = 1; }" uses the block
	 * scope, while "if (c) x = 1;" uses the temporary scope.
	 */
	private void visitIfStatement(Artifact ifStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		Artifact thenStatement = getChildPropertyDescriptorContent(ifStatement, "thenStatement");
		Artifact elseStatement = getChildPropertyDescriptorContent(ifStatement, "elseStatement");
		
		ScopeNode then = null;
		ScopeNode elss = null;
		if (thenStatement != null) {
			ScopeNode thenScope = new ScopeNode(thenStatement);
			visitMethodBody(thenStatement, sdg, thenScope, entryNode);
			if (thenScope.getChildren().size() == 1) {
				SystemDependecyGraphNode firstNode = thenScope.getChildren().get(0).getTarget();
				if (firstNode instanceof ScopeNode) {
					then = (ScopeNode) firstNode;
				} else {
					then = thenScope;
				}
			} 
		}
		if (elseStatement != null) {
			ScopeNode elseScope = new ScopeNode(elseStatement);
			visitMethodBody(elseStatement, sdg, elseScope, entryNode);
			if (elseScope.getChildren().size() == 1) {
				SystemDependecyGraphNode firstNode = elseScope.getChildren().get(0).getTarget();
				if (firstNode instanceof ScopeNode) {
					elss = (ScopeNode) firstNode;
				} else {
					elss = elseScope;
				}
			}
		}
		
		// The branch node is added after both branches are built. Its references come from the
		// condition only, not from the branch bodies.
		BranchNode ifNode = new BranchNode(ifStatement, then, elss);
		parentNode.addChild(ifNode);
		Artifact expression = getChildPropertyDescriptorContent(ifStatement, "expression");
		addRefs(ifNode, expression);
	}
	
	/**
	 * The switch body is a flat list. Each case label opens a new scope, and the statements after
	 * it go into that scope until the next label, so fall-through code belongs to the label that
	 * precedes it.
	 */
	private void visitSwitchStatement(Artifact switchStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		Artifact expression = getChildPropertyDescriptorContent(switchStatement, "expression");
		List<Artifact> statements = getChildListPropertyDescriptorContent(switchStatement, "statements");
		
		List<SystemDependecyGraphNode> jumpTargets = new LinkedList<>();
		SystemDependecyGraphNode defaultNode = null;
		ScopeNode statementsScope = null;
		for (Artifact statement : statements) {
			if (isSwitchCase(statement)) {
				statementsScope = new ScopeNode(statement);
				if (isDefaultSwitchCase(statement)) {
					defaultNode = statementsScope;					
				} else {
					jumpTargets.add(statementsScope);
				}
			} else {
				// A statement before any case label has no scope to go into and is reported, not
				// visited.
				if (statementsScope != null) {
					visitMethodBody(statement, sdg, statementsScope, entryNode);
				} else {
					System.err.println("Scope for switch statements is null.");
				}
			}
		}
		
		// Case scopes are not added as children of the parent. They are reachable only as jump
		// targets, in source order, with the default scope held separately.
		BranchTableNode switchNode = new BranchTableNode(switchStatement, jumpTargets);
		switchNode.setDefaultJumpTarget(defaultNode);
		parentNode.addChild(switchNode);
		addRefs(switchNode, expression);
	}
	
	/**
	 * The outer scope holds the loop variables, their initializer statements and the condition
	 * branch. The loop variables are therefore visible only inside the loop.
	 */
	private void visitForStatement(Artifact forStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		ScopeNode scope = new ScopeNode(forStatement);
		parentNode.addChild(scope);

		// An empty list has no property artifact, so it comes back as null (for(;;)).
		List<Artifact> initializers = getChildListPropertyDescriptorContent(forStatement, "initializers");
		if (initializers == null) {
			initializers = new LinkedList<>();
		}
		// Only declaring initializers create variables. An initializer such as "i = 0" that
		// declares nothing produces no node here.
		for (Artifact initializer : initializers) {
			if (isVariableDeclarationExpression(initializer)) {
				addVariables(initializer, scope);
			}
		}
		// Makes one initializer statement for each variable of the scope, with the declaration
		// fragment as its artifact.
		for (Variable var : scope.getVariables()) {
			StatementNode initVar = new StatementNode(var.getArtifact());
			scope.addChild(initVar);
			
			addRefs(initVar, var.getArtifact());
		}
		
		List<Artifact> updaters = getChildListPropertyDescriptorContent(forStatement, "updaters");
		if (updaters == null) {
			updaters = new LinkedList<>();
		}
		
		Artifact body = getChildPropertyDescriptorContent(forStatement, "body");
		ScopeNode bodyNode = null;
		if (body != null) {
			ScopeNode bodyScope = new ScopeNode(body);
			visitMethodBody(body, sdg, bodyScope, entryNode);
			if (bodyScope.getChildren().size() == 1) {
				SystemDependecyGraphNode firstNode = bodyScope.getChildren().get(0).getTarget();
				if (firstNode instanceof ScopeNode) {
					bodyNode = (ScopeNode) firstNode;
				} else {
					bodyNode = bodyScope;
				}
			}
		}
		// Updaters are appended to the body scope after the body's statements, so they run last in
		// each iteration, before the jump back.
		for (Artifact updater : updaters) {
			StatementNode update = new StatementNode(updater);
			bodyNode.addChild(update);
			addRefs(update, updater);
		}
		
		Artifact expression = getChildPropertyDescriptorContent(forStatement, "expression");
		// for(;;) has no condition, so its branch stands for the statement.
		BranchNode forNode = new BranchNode(expression != null ? expression : forStatement, bodyNode, null);
		scope.addChild(forNode);
		if (expression != null) {
			addRefs(forNode, expression);
		}
		
		// The jump at the end of the body returns to the condition branch. This forms the loop's
		// back edge.
		JumpNode jump = new JumpNode(forStatement, forNode);
		bodyNode.addChild(jump);
	}
	
	/**
	 * Like the classic for loop, but the loop variable is declared by the parameter, and the
	 * branch node writes it on each iteration.
	 */
	private void visitEnhancedForStatement(Artifact forStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		ScopeNode scope = new ScopeNode(forStatement);
		parentNode.addChild(scope);

		Artifact parameter = getChildPropertyDescriptorContent(forStatement, "parameter");
		List<Variable> parameterVariables = addVariables(parameter, scope);
		
		Artifact body = getChildPropertyDescriptorContent(forStatement, "body");
		ScopeNode bodyNode = null;
		if (body != null) {
			ScopeNode bodyScope = new ScopeNode(body);
			visitMethodBody(body, sdg, bodyScope, entryNode);
			if (bodyScope.getChildren().size() == 1) {
				SystemDependecyGraphNode firstNode = bodyScope.getChildren().get(0).getTarget();
				if (firstNode instanceof ScopeNode) {
					bodyNode = (ScopeNode) firstNode;
				} else {
					bodyNode = bodyScope;
				}
			}
		}

		BranchNode forNode = new BranchNode(forStatement, bodyNode, null);
		scope.addChild(forNode);
		Artifact expression = getChildPropertyDescriptorContent(forStatement, "expression");
		addRefs(forNode, expression);
		
		// The branch node writes the loop variable: WRITE for a primitive type, WRITE_REF
		// otherwise. For example, "for (int x : a)" gives WRITE, and "for (String s : list)" gives
		// WRITE_REF.
		for (Variable parameterVar : parameterVariables) {
			List<DataReference> refs = new LinkedList<>();
			refs.add(new VariableReference(parameterVar.getArtifact(), forNode, parameterVar));
			DataUsageType type;
			if (isPrimitiveTypeField(parameterVar.getArtifact())) {
				type = DataUsageType.WRITE;
			} else {
				type = DataUsageType.WRITE_REF;
			}
			forNode.addDataUsage(refs, forStatement.getPresentsCondition(), type);
		}
		
		// The jump back to the branch closes the loop.
		JumpNode jump = new JumpNode(forStatement, forNode);
		bodyNode.addChild(jump);
	}
	
	/**
	 * The condition branch comes before the body, and a jump at the end of the body returns to it.
	 * This matches a loop that checks before each pass.
	 */
	private void visitWhileStatement(Artifact whileStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		Artifact body = getChildPropertyDescriptorContent(whileStatement, "body");
		ScopeNode bodyNode = null;
		if (body != null) {
			ScopeNode bodyScope = new ScopeNode(body);
			visitMethodBody(body, sdg, bodyScope, entryNode);
			if (bodyScope.getChildren().size() == 1) {
				SystemDependecyGraphNode firstNode = bodyScope.getChildren().get(0).getTarget();
				if (firstNode instanceof ScopeNode) {
					bodyNode = (ScopeNode) firstNode;
				} else {
					bodyNode = bodyScope;
				}
			}
		}

		BranchNode whileNode = new BranchNode(whileStatement, bodyNode, null);
		parentNode.addChild(whileNode);
		Artifact expression = getChildPropertyDescriptorContent(whileStatement, "expression");
		addRefs(whileNode, expression);
		
		JumpNode jump = new JumpNode(whileStatement, whileNode);
		bodyNode.addChild(jump);
	}
	
	/**
	 * A do loop runs its body first. The body scope is added to the parent ahead of the branch,
	 * and the branch's true target is a jump back to that body.
	 */
	private void visitDoStatement(Artifact doStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		Artifact body = getChildPropertyDescriptorContent(doStatement, "body");
		ScopeNode bodyNode = null;
		if (body != null) {
			ScopeNode bodyScope = new ScopeNode(body);
			visitMethodBody(body, sdg, bodyScope, entryNode);
			if (bodyScope.getChildren().size() == 1) {
				SystemDependecyGraphNode firstNode = bodyScope.getChildren().get(0).getTarget();
				if (firstNode instanceof ScopeNode) {
					bodyNode = (ScopeNode) firstNode;
				} else {
					bodyNode = bodyScope;
				}
			}
		}
		
		parentNode.addChild(bodyNode);
		
		// Targets the body node directly, so a true condition repeats the body without checking
		// first.
		JumpNode jump = new JumpNode(doStatement, bodyNode);

		BranchNode whileNode = new BranchNode(doStatement, jump, null);
		parentNode.addChild(whileNode);
		
		Artifact expression = getChildPropertyDescriptorContent(doStatement, "expression");
		addRefs(whileNode, expression);
	}
	
	/**
	 * Returns are tied to the method's entry node. The references of the returned expression are
	 * gathered from the whole return statement.
	 */
	private void visitReturnStatement(Artifact returnStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		ExitNode exit = new ExitNode(returnStatement, entryNode);
		parentNode.addChild(exit);
		
		addRefs(exit, returnStatement);
	}
	
	/**
	 * Throws are tied to the method's entry node in the same way as returns, but use an
	 * ExceptionNode.
	 */
	private void visitThrowStatement(Artifact throwStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		ExceptionNode exit = new ExceptionNode(throwStatement, entryNode);
		parentNode.addChild(exit);
		
		addRefs(exit, throwStatement);
	}
	
	/**
	 * The try node is itself the scope of the try body. Each catch clause adds a separate scope
	 * registered under its exception type, and a finally block is attached last.
	 */
	private void visitTryStatement(Artifact tryStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		CatchNode tryNode = new CatchNode(tryStatement);
		parentNode.addChild(tryNode);
		
		Artifact body = getChildPropertyDescriptorContent(tryStatement, "body");
		if (body != null) {
			visitMethodBody(body, sdg, tryNode, entryNode);
		}
		
		Artifact finallyA = getChildPropertyDescriptorContent(tryStatement, "finally");
		
		List<Artifact> catchClauses = getChildListPropertyDescriptorContent(tryStatement, "catchClauses");
		// A try with only a finally block has no catch clause list.
		if (catchClauses == null) {
			catchClauses = new LinkedList<>();
		}
		for (Artifact catchClause : catchClauses) {
			Artifact exception = getChildPropertyDescriptorContent(catchClause, "exception");
			Artifact exceptionType = getChildPropertyDescriptorContent(exception, "type");
			
			// The caught type may come back as null, for example for a qualified type name, and is
			// registered as null in that case.
			Type excType = findType(exceptionType);
			
			// Each catch scope declares the exception variable, so uses of it in the catch body
			// resolve to this scope.
			ScopeNode catchNode = new ScopeNode(tryStatement);
			addVariables(exception, catchNode);
			tryNode.addCatch(excType, catchNode);
			
			body = getChildPropertyDescriptorContent(catchClause, "body");
			if (body != null) {
				visitMethodBody(body, sdg, catchNode, entryNode);
			}
		}
		
		if (finallyA != null) {
			ScopeNode finallyNode = new ScopeNode(finallyA);
			visitMethodBody(finallyA.getChildren(), sdg, finallyNode, entryNode);
			tryNode.setFinally(finallyNode);
		}
	}
	
	/**
	 * Resolves a type artifact. A simple name uses its TYPE reference to find a visited TypeNode;
	 * otherwise it goes through the unit's imports to a shared InferedType. Arrays wrap their
	 * element type together with a dimension count, and parameterized types resolve to their base
	 * type. Primitives map to the shared constants. Qualified types, unknown primitive names and
	 * any other kind give null.
	 */
	private Type findType(Artifact typeArtifact) {
		if (isSimpleType(typeArtifact)) {
			Artifact typeDecl = null;
			for (ArtifactCrossReference ref : typeArtifact.getReferences()) {
				if (ref instanceof JDTArtifactCrossReference) {
					if (((JDTArtifactCrossReference) ref).getKind() == Kind.TYPE) {
						typeDecl = ref.getTarget();
						break;
					}
				}
			}
			// When the reference points at a declaration that this build never visited, the lookup
			// returns null rather than falling back to an inferred type.
			if (typeDecl != null) {
				TypeNode type = types.get(typeDecl);
				return type;
			} else {
				String simpleTypeName = typeArtifact.getId();
				Artifact root = RootService.root(typeArtifact);
				String fullTypeName = null;
				List<String> imports = cuImportNames.get(root);
				if (imports != null) {
					// The loop does not break, so the last matching import wins. "List" matches
					// "java.util.List" but not "a.MyList", because the match needs the dot before
					// the simple name.
					for (String importName : imports) {
						if (importName.equals(simpleTypeName) || importName.endsWith("." + simpleTypeName)) {
							fullTypeName = importName;
						}
					}
				}
				if (fullTypeName == null) {
					fullTypeName = simpleTypeName;
				}
				// Equal names from different places share one InferedType.
				Type type = inferedTypes.get(fullTypeName);
				if (type == null) {
					type = new InferedType(fullTypeName);
					inferedTypes.put(fullTypeName, type);
				}
				return type;
			}
		} else if (isQualifiedType(typeArtifact)) {
			// qualified types are not resolved
		} else if (isArrayType(typeArtifact)) {
			Artifact elementTypeArtifact = getChildPropertyDescriptorContent(typeArtifact, "elementType");
			Type elementType = findType(elementTypeArtifact);
			
			// Counts only the Dimension children. For example, "int[][]" gives ArrayType(INT, 2).
			int dimensions = 0;
			List<Artifact> dimensionsArtifacts = getChildListPropertyDescriptorContent(typeArtifact, "dimensions");
			for (Artifact a : dimensionsArtifacts) {
				if (isDimension(a)) {
					dimensions++;
				}
			}
			
			return new ArrayType(elementType, dimensions);
		} else if (isParameterizedType(typeArtifact)) {
			// Type arguments are dropped: "List<String>" resolves the same as "List".
			Artifact typeArt = getChildPropertyDescriptorContent(typeArtifact, "type");
			Type type = findType(typeArt);
			return type;
		} else if (isPrimitiveType(typeArtifact)) {
			switch (typeArtifact.getId()) {
				case "byte": return BYTE;
				
				case "short": return SHORT;
				
				case "char": return CHAR;
				
				case "int": return INT;
				
				case "long": return LONG;
				
				case "float": return FLOAT;
				
				case "double": return DOUBLE;
				
				case "boolean": return BOOLEAN;
				
				case "void": return VOID;
			}
		}
		
		return null;
	}
	
	/**
	 * The labeled node is the scope for its body, so labeled break and continue can find the
	 * statement through the artifact tree.
	 */
	private void visitLabeledStatement(Artifact labeledStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		String label = getChildPropertyDescriptorContent(labeledStatement, "label").getId();
		LabeledNode labeled = new LabeledNode(labeledStatement, label);
		parentNode.addChild(labeled);
		Artifact body = getChildPropertyDescriptorContent(labeledStatement, "body");
		if (body != null) {
			visitMethodBody(body, sdg, labeled, entryNode);
		}
	}
	
	/**
	 * A labeled continue targets the loop of the enclosing statement with that label. An unlabeled
	 * one targets the nearest enclosing loop, never a switch. The jump goes to the loop's
	 * condition; in a classic for it goes to the first updater, or the condition if there is none.
	 */
	private void visitContinueStatement(Artifact continueStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		Artifact label = getChildPropertyDescriptorContent(continueStatement, "label");
		Artifact target;
		if (label != null) {
			// The label's body is the loop that a labeled continue repeats.
			target = getChildPropertyDescriptorContent(findSurroundingLabeledStatement(continueStatement, label.getId()), "body");
		} else {
			target = findBreakLoopTarget(continueStatement);
			// findBreakLoopTarget also stops at a switch. In that case the search restarts from
			// the switch's parent until a loop is reached.
			while (isSwitchStatement(target)) {
				target = findBreakLoopTarget(target.getParent());
			}
		}
		if (isForStatement(target)) {
			List<Artifact> updaters = getChildListPropertyDescriptorContent(target, "updaters");
			Artifact expression = getChildPropertyDescriptorContent(target, "expression");
			// A for(;;) without updaters goes straight back to its body.
			target = updaters != null ? updaters.get(0) : expression != null ? expression : getChildPropertyDescriptorContent(target, "body");
		}
		// The target is still an artifact at this point. It becomes a node when buildSDG resolves
		// the jumps.
		JumpNode jump = new JumpNode(continueStatement, target);
		parentNode.addChild(jump);
	}

	
	/**
	 * A labeled break targets the labeled statement itself; an unlabeled break targets the nearest
	 * switch or loop. Both pass true as the third constructor argument, which continue jumps do
	 * not.
	 */
	private void visitBreakStatement(Artifact breakStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		Artifact label = getChildPropertyDescriptorContent(breakStatement, "label");
		if (label != null) {
			Artifact labeledStatement = findSurroundingLabeledStatement(breakStatement, label.getId());
			JumpNode jump = new JumpNode(breakStatement, labeledStatement, true);
			parentNode.addChild(jump);
		} else {
			Artifact target = findBreakLoopTarget(breakStatement);
			JumpNode jump = new JumpNode(breakStatement, target, true);
			parentNode.addChild(jump);
		}
	}
	
	/**
	 * Variables go into the current scope. Only initialized fragments get a statement: "int a, b =
	 * 2;" declares two variables but adds one node, for b.
	 */
	private void visitVariableDeclarationStatement(Artifact variableDeclarationStatement, SystemDependecyGraph sdg, ScopeNode parentNode, EntryNode entryNode) {
		List<Variable> varibles = addVariables(variableDeclarationStatement, parentNode);
		
		for (Variable var : varibles) {
			Artifact variableDeclarationFragment = var.getArtifact();
			Artifact initializer = getChildPropertyDescriptorContent(variableDeclarationFragment, "initializer");
			if (initializer != null) {
				StatementNode initVar = new StatementNode(var.getArtifact());
				parentNode.addChild(initVar);
				addRefs(initVar, variableDeclarationFragment);
			}
		}
	}	
	
	/**
	 * Visits (and generates) code when a argument is declared and used.
	 * @param statement the statement node.
	 * @param expression the expression is used to supply the value to the parameter.
	 * @param entryNode the entry node of the called method.
	 * @param parameter the artifact of the parameter from the entry node.
	 * @return the call argument assigning the sources of the expression to the parameter, or <code>null</code> if the parameter is unknown.
	 */
	private CallArgument visitArgument(StatementNode statement, Artifact expression, EntryNode entryNode, Artifact parameter) {
		// Builds the flow from an argument expression into a parameter of the called method. The
		// write to the parameter and the usages read by the expression are created on the
		// statement and then removed from its usage list, so they exist only inside the returned
		// CallArgument. Write usages from the expression are left out of the sources.
		Variable parameterVar = entryNode.getVariable(parameter);
		if (parameterVar != null) {
			VariableReference variableUsage = new VariableReference(expression, statement, parameterVar);
			DataUsageType writeType = DataUsageType.WRITE_REF;
			if (isPrimitiveTypeField(parameter)) {
				writeType = DataUsageType.WRITE;
			}
			List<DataReference> writeReferences = new LinkedList<>();
			writeReferences.add(variableUsage);
			DataUsage writeUsage = statement.addDataUsage(writeReferences, expression.getPresentsCondition(), writeType);
			// Removed so that the parameter write does not appear as a usage of the calling
			// statement itself.
			statement.getUsages().remove(writeUsage);
			
			List<DataUsage> sources = new LinkedList<>();
			LinkedHashSet<JDTArtifactCrossReference> refs = getRefs(expression, statement);
			for (JDTArtifactCrossReference ref : refs) {
				List<DataReference> statementReferences = getDataReferences(statement, ref);
				List<DataUsage> usages = addDataUsage(statement, statementReferences, getLastChildReference(ref));
				// The expression's usages also stay out of the statement. Only the non-write ones
				// are kept as sources of the parameter.
				statement.getUsages().removeAll(usages);
				for (DataUsage usage : usages) {
					if (usage.getType() != DataUsageType.WRITE && usage.getType() != DataUsageType.WRITE_REF) {
						sources.add(usage);
					}
				}
			}
			// Assignments nested in an argument, as in f(x = y), are still recorded as assignments
			// of the statement. Their children are skipped so they are handled once.
			ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(expression);
			while (it.hasNext()) {
				Artifact a = it.next();
				if (isAssignment(a)) {
					List<JDTArtifactCrossReference> refsInA = new LinkedList<>();
					refsInA.addAll(getRefs(a, statement));
					addAssignmentsToStatement(statement, a, refsInA);
					it.skipChildren();
				} 
				// When the argument contains an instance creation, each CALL source gets the
				// parameter variable in front. The constructor call then reads as producing the
				// parameter's value.
				if (isClassInstanceCreation(a)) {
					for (DataUsage rightUsage : sources) {
						if (rightUsage.getType() == DataUsageType.CALL) {
							rightUsage.prepend(new VariableReference(parameter, statement, parameterVar));
						}
					}
				}
			}
			
			return new CallArgument(parameterVar, expression, 
					new Assignment(writeUsage, sources));
		} else {
			System.err.println("Could not find Parameter: " + parameter);
		}
		return null;
	}

	/**
	 * Stores the root references of an artifact for the node. An empty result is not stored, and a
	 * second call for the same node replaces the earlier list.
	 */
	private void addRefs(StatementNode statement, Artifact a) {
		List<JDTArtifactCrossReference> references = new LinkedList<>();
		references.addAll(getRefs(a, statement));
		if (!references.isEmpty()) {
			if (refs.containsKey(statement)) {
				System.err.println("Node already contained");
			}
			refs.put(statement, references);
		}
	}

	/**
	 * Returns top most reference within a given statement.
	 * @param statement the statement to searched.
	 * @return the references for the given statement.
	 */
	private LinkedHashSet<JDTArtifactCrossReference> getRefs(Artifact statement, StatementNode statementNode) {
		// Collects the distinct root links of all reference chains in the subtree, in first-seen
		// order. TYPE and REF references are skipped. When a TYPE reference sits on an instance
		// creation, its statement is recorded in constructorCalls. Anonymous class bodies are
		// skipped. So are the arguments of a method invocation that carries a call, because
		// visitArgument handles them per parameter.
		LinkedHashSet<JDTArtifactCrossReference> refs = new LinkedHashSet<>();
		
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(statement);
		while (it.hasNext()) {
			Artifact a = it.next();
			if (isAnonymousClassDeclaration(a)) {
				it.skipChildren();
				continue;
			}
			if (a instanceof PropertyArtifact && a.getId().equals("arguments") && isMethodInvocation(a.getParent())
					&& containsCall(a.getParent())) {
				it.skipChildren();
				continue;
			}
			
			List<ArtifactCrossReference> artifactCrossReferences = a.getReferences();
			for (ArtifactCrossReference ref : artifactCrossReferences) {
				if (ref instanceof JDTArtifactCrossReference) {
					if (((JDTArtifactCrossReference) ref).getKind() == Kind.TYPE ||  
							((JDTArtifactCrossReference) ref).getKind() == Kind.REF) {
						if (((JDTArtifactCrossReference) ref).getKind() == Kind.TYPE &&
								isClassInstanceCreation(a)) {
							constructorCalls.put(ref, statementNode);
						}
						continue;
					}
					
					// Several artifacts along one chain reach the same root, and the set keeps
					// that root only once.
					JDTArtifactCrossReference root = (JDTArtifactCrossReference) ref;
					while (root.getParent() != null) {
						root = root.getParent();
					}
					refs.add(root);
				}
			}
		}
		
		return refs;
	}
	
	/**
	 * Returns top most reference within a given statement.
	 * @param statement the statement to searched.
	 * @return the references for the given statement.
	 */
	private LinkedHashSet<JDTArtifactCrossReference> getRefsWithoutParameters(Artifact statement) {
		// Like getRefs, but skips the arguments of every method invocation, super method
		// invocation and instance creation, call or not, and records nothing in constructorCalls.
		// Right-hand sides use it, so argument references are not counted as sources of the
		// assigned value.
		LinkedHashSet<JDTArtifactCrossReference> refs = new LinkedHashSet<>();
		
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(statement);
		while (it.hasNext()) {
			Artifact a = it.next();
			if (isAnonymousClassDeclaration(a)) {
				it.skipChildren();
				continue;
			}
			if (a instanceof PropertyArtifact 
					&& a.getId().equals("arguments") 
					&& (isMethodInvocation(a.getParent()) 
							|| isSuperMethodInvocation(a.getParent())
							|| isClassInstanceCreation(a.getParent()))) {
				it.skipChildren();
				continue;
			}
			
			List<ArtifactCrossReference> artifactCrossReferences = a.getReferences();
			for (ArtifactCrossReference ref : artifactCrossReferences) {
				if (ref instanceof JDTArtifactCrossReference) {
					if (((JDTArtifactCrossReference) ref).getKind() == Kind.TYPE ||  
							((JDTArtifactCrossReference) ref).getKind() == Kind.REF) {
						continue;
					}
					JDTArtifactCrossReference root = (JDTArtifactCrossReference) ref;
					while (root.getParent() != null) {
						root = root.getParent();
					}
					refs.add(root);
				}
			}
		}
		
		return refs;
	}
	
	/**
	 * Checks for a CALL reference on the artifact. For a method invocation it also checks the
	 * invocation's name child, where the reference may sit instead.
	 */
	private boolean containsCall(Artifact a) {
		for (ArtifactCrossReference ref : a.getReferences()) {
			if (ref instanceof JDTArtifactCrossReference) {
				if (((JDTArtifactCrossReference) ref).getKind() == Kind.CALL) {
					return true;
				}
			}
		}
		if (isMethodInvocation(a)) {
			return containsCall(getChildPropertyDescriptorContent(a, "name"));
		}
		return false;
	}
	
	/**
	 * Uses the statement's own artifact as the tree to search for assignments and declaration
	 * fragments.
	 */
	private void addAssignmentsToStatement(StatementNode statement, List<JDTArtifactCrossReference> refs) {
		addAssignmentsToStatement(statement, statement.getArtifact(), refs);
	}
	
	/**
	 * Adds the {@link Assignment}s to the given statementNode.
	 * @param statement the given statementNode.
	 * @param assignmentArtifact the artifact
	 * @param refs the references of the artifact.
	 */
	private void addAssignmentsToStatement(StatementNode statement, Artifact assignmentArtifact, List<JDTArtifactCrossReference> refs) {
		// First turns every reference chain into data usages on the statement. Then it walks the
		// artifact for assignments and declaration fragments, and links usages from each side by
		// matching the first reference's source artifact.
		List<DataUsage> usagesAdded = new LinkedList<>();
		for (JDTArtifactCrossReference ref : refs) {
			List<DataReference> statementReferences = getDataReferences(statement, ref);
			JDTArtifactCrossReference last = getLastChildReference(ref);
			// A chain none of whose links resolve to a known method or variable adds no usage and
			// is reported.
			if (!statementReferences.isEmpty()) {
				usagesAdded.addAll(addDataUsage(statement, statementReferences, last));
			} else {
				System.err.println("Not resolved references: " + ref);
			}
		}
		
		// Children of an assignment are not skipped, so in "a = b = c" both the outer and the
		// inner assignment are recorded.
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(assignmentArtifact);
		while (it.hasNext()) {
			Artifact a = it.next();
			if (isAssignment(a)) {
				List<DataUsage> leftSideStatementUsages = new LinkedList<>();
				Artifact leftHandSide = getChildPropertyDescriptorContent(a, "leftHandSide");
				LinkedHashSet<JDTArtifactCrossReference> leftRefs = getRefs(leftHandSide, statement);
				for (JDTArtifactCrossReference ref : leftRefs) {
					DataUsage refUsage = findStatementUsageBySource(usagesAdded, ref.getSource());
					if (refUsage != null) {
						leftSideStatementUsages.add(refUsage);
					}
				}
				

				List<DataUsage> rightSideStatementUsages = new LinkedList<>();
				Artifact rightHandSide = getChildPropertyDescriptorContent(a, "rightHandSide");
				LinkedHashSet<JDTArtifactCrossReference> rightRefs = getRefsWithoutParameters(rightHandSide);
				for (JDTArtifactCrossReference ref : rightRefs) {
					DataUsage refUsage = findStatementUsageBySource(usagesAdded, ref.getSource());
					if (refUsage != null) {
						rightSideStatementUsages.add(refUsage);
					}
				}

				if (leftSideStatementUsages.size() > 1) {
					System.err.println("Too many targets for assignment!");
				}
				// A compound operator also reads the target. For "x += y", the right side becomes
				// [x, y]; for "x = y", it stays [y].
				Artifact operator = getSimplePropertyDescriptorContent(a, "operator");
				if (!operator.getId().equals("=")) {
					rightSideStatementUsages.addAll(0, leftSideStatementUsages);
				}
				// No assignment is made when the right side has no usages, for example "x = 5".
				if (!rightSideStatementUsages.isEmpty()) {
					for (DataUsage leftUsage : leftSideStatementUsages) {
						statement.addAssignment(leftUsage, rightSideStatementUsages);
					}
				}
				
				// For "x = new T()", the CALL usage of the creation gets the target's reference
				// chain in front of it.
				if (isClassInstanceCreation(rightHandSide)) {
					for (DataUsage rightUsage : rightSideStatementUsages) {
						if (rightUsage.getType() == DataUsageType.CALL) {
							for (DataUsage leftUsage : leftSideStatementUsages) {
								DataReference cur = leftUsage.getLast();
								while (cur != null) {
									rightUsage.prepend(cur.clone());
									cur = cur.getPrev();
								}
							}
						}
					}
				}
			} else if (isVariableDeclarationFragment(a)) {
				// Same as the assignment case, with the declared name as the target. A declaration
				// has no compound operator.
				List<DataUsage> leftSideStatementUsages = new LinkedList<>();
				Artifact name = getChildPropertyDescriptorContent(a, "name");
				LinkedHashSet<JDTArtifactCrossReference> nameRefs = getRefs(name, statement);
				for (JDTArtifactCrossReference ref : nameRefs) {
					DataUsage refUsage = findStatementUsageBySource(usagesAdded, ref.getSource());
					if (refUsage != null) {
						leftSideStatementUsages.add(refUsage);
					}
				}
				
				List<DataUsage> rightSideStatementUsages = new LinkedList<>();
				Artifact initializer = getChildPropertyDescriptorContent(a, "initializer");
				LinkedHashSet<JDTArtifactCrossReference> initializerRefs = getRefsWithoutParameters(initializer);
				for (JDTArtifactCrossReference ref : initializerRefs) {
					DataUsage refUsage = findStatementUsageBySource(usagesAdded, ref.getSource());
					if (refUsage != null) {
						rightSideStatementUsages.add(refUsage);
					}
				}
				if (leftSideStatementUsages.size() > 1) {
					System.err.println("Too many targets for assignment!");
				}
				if (!rightSideStatementUsages.isEmpty()) {
					for (DataUsage leftUsage : leftSideStatementUsages) {
						statement.addAssignment(leftUsage, rightSideStatementUsages);
					}
				}
				if (isClassInstanceCreation(initializer)) {
					for (DataUsage rightUsage : rightSideStatementUsages) {
						if (rightUsage.getType() == DataUsageType.CALL) {
							for (DataUsage leftUsage : leftSideStatementUsages) {
								DataReference cur = leftUsage.getLast();
								while (cur != null) {
									rightUsage.prepend(cur.clone());
									cur = cur.getPrev();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first usage whose first reference comes from exactly this artifact, or null if
	 * there is none.
	 */
	private DataUsage findStatementUsageBySource(Collection<DataUsage> usages, Artifact source) {
		for (DataUsage usage : usages) {
			if (usage.getFirst().getSourceArtifact() == source) {
				return usage;
			}
		}
		return null;
	}
	
	/**
	 * Follows the child links to the end of the chain. addDataUsage uses the kind of that final
	 * link as the kind of the whole usage.
	 */
	private JDTArtifactCrossReference getLastChildReference(JDTArtifactCrossReference ref) {
		if (ref == null) {
			return ref;
		}
		JDTArtifactCrossReference last = ref;
		while (last.getChild() != null) {
			last = last.getChild();
		}
		return last;
	}

	/**
	 * Adds usages (i.e. read, write, write_ref or access) to the given statement node for the references (from {@link DataReference}).
	 * @param statement the statement node.
	 * @param statementReferences the data references.
	 * @param lastRef the last reference of the source artifact crossreferences.
	 * @return The added usages for the given references.
	 */
	private List<DataUsage> addDataUsage(StatementNode statement, List<DataReference> statementReferences, JDTArtifactCrossReference lastRef) {
		// lastRef must not be null, since its kind chooses the usage type. Kinds not listed add no
		// usage, and the result is then empty.
		List<DataUsage> usages = new LinkedList<>();
		switch (lastRef.getKind()) {
		case ACCESS:
			usages.add(statement.addDataUsage(statementReferences, lastRef.getSource().getPresentsCondition(), DataUsageType.ACCESS));
			break;
		case CALL:
			usages.add(statement.addDataUsage(statementReferences, lastRef.getSource().getPresentsCondition(), DataUsageType.CALL));
			break;
		case READ: 
			usages.add(statement.addDataUsage(statementReferences, lastRef.getSource().getPresentsCondition(), DataUsageType.READ));
			break;
		case READ_REF:
			usages.add(statement.addDataUsage(statementReferences, lastRef.getSource().getPresentsCondition(), DataUsageType.READ_REF));
			break;
		// A read-write reference gives two usages over the same references, a read and a write,
		// plus an assignment from the read into the write.
		case READ_WRITE:
			DataUsage readUsage = statement.addDataUsage(statementReferences, lastRef.getSource().getPresentsCondition(), DataUsageType.READ);
			DataUsage writeUsage = statement.addDataUsage(statementReferences, lastRef.getSource().getPresentsCondition(), DataUsageType.WRITE);
			usages.add(readUsage);
			usages.add(writeUsage);
			List<DataUsage> readUsages = new LinkedList<>();
			readUsages.add(readUsage);
			statement.addAssignment(writeUsage, readUsages);
			break;
		case WRITE:
			usages.add(statement.addDataUsage(statementReferences, lastRef.getSource().getPresentsCondition(), DataUsageType.WRITE));
			break;
		case WRITE_REF:
			usages.add(statement.addDataUsage(statementReferences, lastRef.getSource().getPresentsCondition(), DataUsageType.WRITE_REF));
			break;
		default:
			break;
		}
		return usages;
	}

	/**
	 * Creates data references for the reference chain.
	 * @param statement the statement node.
	 * @param ref the reference chain.
	 * @return the data references belonging to the statement and the references chain.
	 */
	private List<DataReference> getDataReferences(StatementNode statement, JDTArtifactCrossReference ref) {
		// Walks the chain from the given link to its end. CALL links become CallReferences to
		// known methods, and other links become VariableReferences to known variables. Unknown
		// targets are reported and skipped, so the list can be shorter than the chain.
		List<DataReference> statementReferences = new LinkedList<>();
		JDTArtifactCrossReference child = ref;
		while (child != null) {
			if (child.getKind() == Kind.CALL) {
				Artifact calledMethod = child.getTarget();
				EntryNode method = methods.get(calledMethod);
				if (method != null) {
					
					List<CallArgument> arguments = new LinkedList<>();
					Artifact callArtifact = child.getSource();
					Artifact invocation = getInvocation(callArtifact);
					List<Artifact> argumentArtifacts = getChildListPropertyDescriptorContent(invocation, "arguments");
					List<Artifact> parameterArtifacts = getChildListPropertyDescriptorContent(calledMethod, "parameters");
					// Arguments and parameters are paired by index. When the counts differ, or
					// only one side exists, a call reference with no arguments is made. For
					// example, f(a, b) calling f(int x, int y) gives x ← a and y ← b.
					if ((argumentArtifacts == null && parameterArtifacts != null) || 
							(argumentArtifacts != null && parameterArtifacts == null) || 
							(argumentArtifacts != null && parameterArtifacts != null 
								&& argumentArtifacts.size() != parameterArtifacts.size())) {
						System.err.println(invocation + " wrong number of arguments " + calledMethod);
					} else {
						if (argumentArtifacts != null && parameterArtifacts != null) {
							for (int i = 0; i < argumentArtifacts.size(); i++) {
								Artifact argument = argumentArtifacts.get(i);
								Artifact parameter = parameterArtifacts.get(i);
								// visitArgument collects the argument's own references, so nested
								// calls inside arguments are resolved recursively through this
								// method.
								CallArgument callArgument = visitArgument(statement, argument, method, parameter);
								arguments.add(callArgument);
								
							}
						}
					}
					statementReferences.add(new CallReference(child.getSource(), statement, method, arguments));
				} else {
					System.err.println("could not find method " + calledMethod);
				}
			} else {
				Artifact usedVar = child.getTarget();
				Variable var = variables.get(usedVar);
				if (var != null) {
					statementReferences.add(new VariableReference(child.getSource(), statement, var));
				} else {
					System.err.println("could not find Variable " + usedVar);
				}
			}
			
			child = child.getChild();
		}
		return statementReferences;
	}
	
	/**
	 * Returns the nearest enclosing switch or loop, testing the start artifact itself first.
	 * Returns null when there is none.
	 */
	private Artifact findBreakLoopTarget(Artifact breakStatement) {
		Artifact parent = breakStatement;
		while (parent != null) {
			if (isSwitchStatement(parent) || isForStatement(parent) || isEnhancedForStatement(parent) || isWhileStatement(parent) || isDoStatement(parent)) {
				return parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	/**
	 * Returns the nearest enclosing labeled statement whose label text matches, or null.
	 */
	private Artifact findSurroundingLabeledStatement(Artifact a, String label) {
		Artifact parent = a;
		while (parent != null) {
			if (isLabeledStatement(parent) && getChildPropertyDescriptorContent(parent, "label").getId().equals(label)) {
				return parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	/**
	 * Adds all variables declared with the {@link Artifact} (only if the type is {@link ASTType#VARIABLE_DECLARATION_FRAGMENT} or 
	 * {@link ASTType#SINGLE_VARIABLE_DECLARATION}) as well as their declarations to the given scope.
	 * @param declarationStatement the declaration.
	 * @param scope the scope to where the variables should be added to.
	 * @return the added variables.
	 */
	private List<Variable> addVariables(Artifact declarationStatement, ScopeNode scope) {
		List<Variable> varibles = new LinkedList<>();
		
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(declarationStatement);
		while (it.hasNext()) {
			Artifact a = it.next();
			// The whole subtree is searched, so every fragment of a multi-variable declaration is
			// registered in both the shared map and the scope.
			if (isVariableDeclarationFragment(a) || isSingleVariableDeclaration(a)) {
				String varName = getChildPropertyDescriptorContent(a, "name").getId();
				Variable var = new Variable(varName, a, isStaticField(a));
				variables.put(a, var);
				scope.addVariable(var);
				varibles.add(var);
			}
		}
		
		return varibles;
	}
	
	/**
	 * Looks up all types for all variables a generates the {@link Variable#setType(Type)}.
	 */
	private void addVariableTypes() {
		for (Entry<Artifact, Variable> entry : variables.entrySet()) {
			Artifact a = entry.getKey();
			Variable var = entry.getValue();
			if (!isEnumConstantDeclaration(a)) {
				Artifact typeArtifact = JDTArtifactUtils.getVariableType(a);
				if (typeArtifact == null) {
					System.out.println("Could not find type for: " + a);
				}
				Type type = findType(typeArtifact);
				if (type == null) {
					System.out.println("Could not find type for: " + a);
				}
				var.setType(type);
			}
		}
	}
	
	/**
	 * For each visited type, links its superclass and interfaces. When the superclass is a type
	 * from this build, it also wires the implicit super call. The call goes to the super type's
	 * parameterless explicit constructor if there is one, otherwise to its synthesized
	 * constructor. The call is prepended to every sub constructor without super(...). If the
	 * subtype has no explicit constructors, it goes into the subtype's synthesized constructor,
	 * which is created when missing.
	 */
	private void addTypeHierarchy(SystemDependecyGraph sdg) {
		for (Map.Entry<Artifact, TypeNode> entry : types.entrySet()) {
			Artifact a = entry.getKey();
			TypeNode type = entry.getValue();
			Artifact superclassType = getChildPropertyDescriptorContent(a, "superclassType");
			if (superclassType != null) {
				Type superType = findType(superclassType);
				
				if (superType != null) {
					type.addSuperType(superType);
					// Only TypeNodes have constructors known to this build. Inferred super types
					// get a type link only.
					if (superType instanceof TypeNode) {
						findDefaultConstructorCalls(a, type);
						// The constructors map has an entry for every visited type, but the lookup
						// still gives null for an unvisited one, which getParameterLessEntryNode
						// accepts.
						EntryNode superConstructor = getParameterLessEntryNode(constructors.get(superType));
						EntryNode superDefaultConstructor = defaultConstructors.get(superType);
						if (superConstructor != null) {
							Collection<EntryNode> otherConstructors = constructors.get(type);
							// visitClass has already prepended the initializer call. Prepending
							// the super call now puts it first, giving the order super call, field
							// initializers, body.
							if (!otherConstructors.isEmpty()) {
								for (EntryNode otherConstructor : otherConstructors) {
									StatementNode superCall = getSuperConstructorCall(otherConstructor);
									if (superCall == null) {
										StatementNode callStatement = new StatementNode(otherConstructor.getArtifact());
										CallReference call = new CallReference(superConstructor.getArtifact(), callStatement, superConstructor, new LinkedList<>());
										List<DataReference> refs = new LinkedList<>();
										refs.add(call);
										callStatement.addDataUsage(refs, otherConstructor.getPresentsCondition(), DataUsageType.CALL);
										otherConstructor.prependChild(callStatement);
									}
								}
							} else {
								EntryNode constructor = defaultConstructors.get(type);
								if (constructor != null) {
									StatementNode callStatement = new StatementNode(constructor.getArtifact());
									CallReference call = new CallReference(superConstructor.getArtifact(), callStatement, superConstructor, new LinkedList<>());
									List<DataReference> refs = new LinkedList<>();
									refs.add(call);
									callStatement.addDataUsage(refs, constructor.getPresentsCondition(), DataUsageType.CALL);
									constructor.prependChild(callStatement);
								} else {
									// A subtype with no constructors and no initializers gets a
									// new synthesized constructor whose only statement is the
									// super call.
									EntryNode defaultConstructor = new EntryNode(type.getArtifact());
									type.addChild(defaultConstructor);
									StatementNode callStatement = new StatementNode(defaultConstructor.getArtifact());
									CallReference call = new CallReference(superConstructor.getArtifact(), callStatement, superConstructor, new LinkedList<>());
									List<DataReference> refs = new LinkedList<>();
									refs.add(call);
									callStatement.addDataUsage(refs, defaultConstructor.getPresentsCondition(), DataUsageType.CALL);
									defaultConstructor.prependChild(callStatement);
									defaultConstructor.setConstructor(true);
									defaultConstructor.addExit();
									this.defaultConstructors.put(type, defaultConstructor);
									sdg.addEntryPoint(defaultConstructor);
								}
							}
						} else if (superDefaultConstructor != null) {
							// The super type has no explicit parameterless constructor, so the
							// calls go to its synthesized constructor instead.
							Collection<EntryNode> otherConstructors = constructors.get(type);
							if (!otherConstructors.isEmpty()) {
								for (EntryNode otherConstructor : otherConstructors) {
									StatementNode superCall = getSuperConstructorCall(otherConstructor);
									// An existing super() statement with no usages yet is given
									// the call directly, instead of getting a second call
									// statement.
									if (superCall != null) {
										if (superCall.getUsages().isEmpty()) {
											CallReference call = new CallReference(superDefaultConstructor.getArtifact(), superCall, superDefaultConstructor, new LinkedList<>());
											List<DataReference> refs = new LinkedList<>();
											refs.add(call);
											superCall.addDataUsage(refs, otherConstructor.getPresentsCondition(), DataUsageType.CALL);
										}
									} else {
										StatementNode callStatement = new StatementNode(otherConstructor.getArtifact());
										CallReference call = new CallReference(superDefaultConstructor.getArtifact(), callStatement, superDefaultConstructor, new LinkedList<>());
										List<DataReference> refs = new LinkedList<>();
										refs.add(call);
										callStatement.addDataUsage(refs, otherConstructor.getPresentsCondition(), DataUsageType.CALL);
										otherConstructor.prependChild(callStatement);
									}
								}
							} else {
								EntryNode constructor = defaultConstructors.get(type);
								if (constructor != null) {
									StatementNode callStatement = new StatementNode(constructor.getArtifact());
									CallReference call = new CallReference(superDefaultConstructor.getArtifact(), callStatement, superDefaultConstructor, new LinkedList<>());
									List<DataReference> refs = new LinkedList<>();
									refs.add(call);
									callStatement.addDataUsage(refs, constructor.getPresentsCondition(), DataUsageType.CALL);
									constructor.prependChild(callStatement);
								} else {
									EntryNode defaultConstructor = new EntryNode(type.getArtifact());
									type.addChild(defaultConstructor);
									StatementNode callStatement = new StatementNode(defaultConstructor.getArtifact());
									CallReference call = new CallReference(superDefaultConstructor.getArtifact(), callStatement, superDefaultConstructor, new LinkedList<>());
									List<DataReference> refs = new LinkedList<>();
									refs.add(call);
									callStatement.addDataUsage(refs, defaultConstructor.getPresentsCondition(), DataUsageType.CALL);
									defaultConstructor.prependChild(callStatement);
									defaultConstructor.setConstructor(true);
									defaultConstructor.addExit();
									this.defaultConstructors.put(type, defaultConstructor);
									sdg.addEntryPoint(defaultConstructor);
								}
							}
						}
					}
				}
			}
			// Interfaces are added as super types whether or not they resolve to a TypeNode.
			// Unresolvable ones are skipped.
			List<Artifact> superInterfaceTypes = getChildListPropertyDescriptorContent(a, "superInterfaceTypes");
			if (superInterfaceTypes != null) {
				for (Artifact superInterfaceType : superInterfaceTypes) {
					Type superType = findType(superInterfaceType);
					if (superType != null) {
						type.addSuperType(superType);
					}
				}
			}
		}
	}
	
	/**
	 * Searches the constructor's whole subgraph, nested scopes included. It returns the first
	 * statement whose artifact is a super constructor invocation, or null.
	 */
	private StatementNode getSuperConstructorCall(EntryNode constructor) {
		SystemDependecyGraphIterator<SystemDependecyGraphNode> it = new SystemDependecyGraphIterator<>(constructor);
		while (it.hasNext()) {
			SystemDependecyGraphNode node = it.next();
			if (node instanceof StatementNode) {
				Artifact a = node.getArtifact();
				if (isSuperConstructorInvocation(a)) {
					return (StatementNode) node;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first constructor whose parameter list is null or empty, or null when there is
	 * none or the collection is null.
	 */
	private EntryNode getParameterLessEntryNode(Collection<EntryNode> entryNodes) {
		if (entryNodes != null) {
			for (EntryNode entryNode : entryNodes) {
				if (entryNode.getParameters() == null || entryNode.getParameters().isEmpty()) {
					return entryNode;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Records every reference to the type declaration that comes from an instance creation.
	 * Calling it twice for a type puts the same keys again with the same value.
	 */
	private void findDefaultConstructorCalls(Artifact typeDeclaration, TypeNode type) {
		for (ArtifactCrossReference ref : typeDeclaration.getReferencedBy()) {
			Artifact src = ref.getSource();
			if (isClassInstanceCreation(src)) {
				defaultConstructorCalls.put(ref, type);
			}
		}
	}
	
}
