/*
 * Turns Java source into a generic Artifact tree with the Eclipse JDT: each AST node becomes an
 * Artifact below a PropertyArtifact named after the structural property that holds it, and each
 * node gets pos, length, line and col properties. There are three entry paths: a source string, a
 * single file, and parse for a set of files, which is the only one that asks JDT to resolve
 * bindings. In that path, traverseAST records the bindings each node declares in referenced and
 * the bindings it uses in referencing. Only after createASTs has delivered every unit are the two
 * joined into JDTArtifactCrossReference objects and linked into chains along qualified names,
 * calls and field accesses. Operators and else keywords have no node of their own, so once a tree
 * is built their offsets are found by searching the source text between neighbouring nodes, with
 * comment ranges excluded from the search.
 */
package at.mivodor.splinter.source.parser.java;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.parser.AnnotationParser;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.java.JDTArtifactCrossReference;
import at.mivodor.splinter.source.java.JavaSourceType;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;
import at.mivodor.splinter.source.java.utils.JDTArtifactUtils;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.service.IUnaryService;
import at.mivodor.utils.files.FileStringSeeker;
import at.mivodor.utils.files.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.core.BindingKey;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.ChildPropertyDescriptor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.FileASTRequestor;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.Message;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimplePropertyDescriptor;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

public class JavaJDTParser extends SourceParser {

	/**
	 * When true, checkForReferences also calls every public no-argument binding getter of each
	 * node through reflection and reports bindings it did not record, and getRefHierarchy prints
	 * the cases it does not handle.
	 */
	public static boolean			DEBUG					= false;
	/**
	 * Each service receives the full artifact set at the end of parse, after cross references are
	 * resolved; as initialized the array is empty, so no service runs.
	 */
	private static IUnaryService<Collection<Artifact>>[]	postProdcessing	= new IUnaryService[]{};

	/**
	 * Used by all three parsers, together with the 1.8 compliance, source and target options that
	 * each of them sets.
	 */
	public static final int			AST_LEVEL				= AST.JLS8;

	/**
	 * Keys of the position properties. pos is the character offset and length the character count;
	 * line is the 1-based line number and col the 0-based column, as CompilationUnit.getLineNumber
	 * and getColumnNumber report them.
	 */
	public static final String		LINE					= "line";
	public static final String		COL						= "col";
	public static final String		POS						= "pos";
	public static final String		LENGTH					= "length";

	/**
	 * One shared instance, returned by getSourceType and given to every compilation-unit artifact.
	 */
	private static SourceType		SOURCE_TYPE				= JavaSourceType.getInstance();

	/**
	 * Holds pairs of (using artifact, binding) in traversal order. It is replaced at the start of
	 * each parse so that uses from an earlier run are not resolved again.
	 */
	private List<Pair>				referencing				= new LinkedList<>();
	/**
	 * Maps each declared binding to the artifact of its declaration. Keys are compared by
	 * identity, not equals, so resolveReverences finds a declaration only through the very binding
	 * object JDT returned for the use. A null key is allowed and is overwritten by each
	 * declaration whose binding did not resolve.
	 */
	private IdentityHashMap<IBinding, Artifact>	referenced				= new IdentityHashMap<>();

	/**
	 * The project may be null; the static single-file paths always build their throwaway parser
	 * this way, which makes getProject return null for it.
	 */
	public JavaJDTParser(Project project) {
		super(project);
	}

	/**
	 * Delegates with no base annotation.
	 */
	public static Artifact parseSingleCompilationUnit(String code, String compilationUnitName) {
		return parseSingleCompilationUnit(code, compilationUnitName, null);
	}

	@Override
	public SourceType getSourceType() {
		return SOURCE_TYPE;
	}

	/**
	 * Parses code held in memory. No environment is set and bindings are not resolved, so every
	 * reference lookup during traversal yields null and no cross reference is created.
	 */
	public static Artifact parseSingleCompilationUnit(String code, String compilationUnitName, BaseAnnotation base) {
				
		ASTParser parser = ASTParser.newParser(AST_LEVEL);
		parser.setSource(code.toCharArray());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);

		// JavaCore.getOptions returns a fresh map, so forcing 1.8 here does not change the global
		// JDT options.
		Map<String, String> options = JavaCore.getOptions();
		options.put(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_1_8);
		options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_8);
		options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_1_8);
		parser.setCompilerOptions(options);

		// A null progress monitor; K_COMPILATION_UNIT makes the result always a CompilationUnit.
		CompilationUnit cu = (CompilationUnit) parser.createAST(null);
		
		// Builds the qualified unit name. With package a.b, the name Foo becomes a.b.Foo, and
		// a.b.Foo is kept unchanged because it already carries the prefix.
		String cuString = "";
		if (cu.getPackage() != null) {
			cuString += cu.getPackage().getName().toString() + ".";
		}
		// In the default package the prefix is empty, and every name starts with the empty string,
		// so the given name is used as is.
		String cuName = compilationUnitName;
		if (cuName.startsWith(cuString)) {
			cuString = cuName;
		} else {
			cuString += cuName;
		}

		// check for syntax errors
		for (Message m : cu.getMessages()) {
			// Syntax errors are only printed to standard output; the tree is still built from
			// whatever AST JDT produced.
			if (m.getMessage().startsWith("Syntax error")) {
				int pos = m.getStartPosition();
				int line = cu.getLineNumber(pos);
				System.out.println(cuString + " @: " + line + " pos: " + pos + " (" + m.getLength() + ")");
				System.out.println(m.getMessage());
			}
		}

		// The type string has the form class name plus colon plus node type constant, the same
		// format traverseAST gives every other node.
		Artifact cuArtifact = new Artifact(null, cuString, cu.getClass().getName() + ":" + cu.getNodeType(),
				SOURCE_TYPE);
		int pos = cu.getStartPosition();
		int line = cu.getLineNumber(pos);
		int col = cu.getColumnNumber(pos);
		int length = cu.getLength();
		cuArtifact.putProperty(LENGTH, length);
		cuArtifact.putProperty(POS, pos);
		cuArtifact.putProperty(LINE, line);
		cuArtifact.putProperty(COL, col);

		// traverseAST is an instance method because it fills the reference fields, so a parser
		// without a project is created just to run it; this method never resolves those fields.
		JavaJDTParser pars = new JavaJDTParser(null);
		// The visitor is only a hook for the root: visit(CompilationUnit) runs once, and all
		// descent is done by traverseAST rather than by further visit methods.
		cu.accept(new ASTVisitor() {

			@Override
			public boolean visit(CompilationUnit node) {
				pars.traverseAST(cu, cuArtifact, cu);

				// The seeker scans the in-memory code. If its constructor throws, the seeker stays
				// null and is still passed on.
				FileStringSeeker seeker = null;
				try {
					seeker = new FileStringSeeker(new StringReader(code));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Must run after traverseAST, because it reads the pos and length of operand and
				// then-statement artifacts that the traversal has just set.
				completePositionInformation(cuArtifact, cu, seeker);

				// Returns true, so JDT goes on into the children, but no other visit method is
				// overridden and nothing more happens.
				return super.visit(node);
			}

		});

		return cuArtifact;
	}

	/**
	 * Parses a file with no project and no base annotation.
	 */
	public static Artifact parseSingleFile(File f) {
		return parseSingleFile(f, null);
	}

	/**
	 * Drops the project: the annotation service of the three-argument form then gets a null
	 * project.
	 */
	public static Artifact parseSingleFile(File f, BaseAnnotation base) {
		return parseSingleFile(f, null, base);
	}

	/**
	 * Returns null for anything that is not an existing file ending in .java. Bindings are not
	 * resolved, so the tree gets positions and identifiers but no cross references.
	 */
	public static Artifact parseSingleFile(File f, Project project, BaseAnnotation base) {
		if (!isSource(f)) {
			return null;
		}
		// The only source path entry is the file itself and the classpath is empty; the final true
		// adds the running VM's boot classpath, and UTF-8 is the encoding for that one entry.
		ASTParser parser = ASTParser.newParser(AST_LEVEL);
		String[] classpath = {};
		parser.setEnvironment(classpath, new String[] { f.getAbsolutePath() }, new String[] { "UTF-8" }, true);
		// Statement recovery keeps partially broken statements in the AST instead of dropping
		// them.
		parser.setStatementsRecovery(true);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);

		Map<String, String> options = JavaCore.getOptions();
		options.put(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_1_8);
		options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_8);
		options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_1_8);
		parser.setCompilerOptions(options);

		// A one-element array lets the anonymous requestor hand its result out. createASTs calls
		// acceptAST before it returns, so as[0] is set by then, or stays null if no unit was
		// delivered.
		final Artifact[] as = new Artifact[1];
		JavaJDTParser pars = new JavaJDTParser(null);
		FileASTRequestor requestor = new FileASTRequestor() {

			@Override
			public void acceptAST(String sourceFilePath, CompilationUnit cu) {
				super.acceptAST(sourceFilePath, cu);
				String cuString = "";
				if (cu.getPackage() != null) {
					cuString += cu.getPackage().getName().toString() + ".";
				}

				File sourcefile = new File(sourceFilePath);
				// The unit name is the file name with .java removed, for example Foo.java gives
				// Foo, prefixed by the package name from the AST.
				String cuName = sourcefile.getName().replace(".java", "");
				cuString += cuName;

				// check for syntax errors
				for (Message m : cu.getMessages()) {
					if (m.getMessage().startsWith("Syntax error")) {
						int pos = m.getStartPosition();
						int line = cu.getLineNumber(pos);
						System.out.println(cuString + " @: " + line + " pos: " + pos + " (" + m.getLength() + ")");
						System.out.println(m.getMessage());
					}
				}

				Artifact cuArtifact = new Artifact(null, cuString, cu.getClass().getName() + ":" + cu.getNodeType(),
						SOURCE_TYPE);
				int pos = cu.getStartPosition();
				int line = cu.getLineNumber(pos);
				int col = cu.getColumnNumber(pos);
				int length = cu.getLength();
				cuArtifact.putProperty(LENGTH, length);
				cuArtifact.putProperty(POS, pos);
				cuArtifact.putProperty(LINE, line);
				cuArtifact.putProperty(COL, col);
				// The absolute file path goes under the SOURCE_FILE key inherited from
				// SourceParser.
				cuArtifact.putProperty(SOURCE_FILE, sourcefile.getAbsolutePath());

				// The traversal fills the throwaway parser's reference fields, which are not read
				// afterwards in this path.
				pars.traverseAST(cu, cuArtifact, cu);

				// The seeker reads the file from disk. A failure to open it is only printed, and a
				// null seeker is passed on.
				FileStringSeeker seeker = null;
				try {
					seeker = new FileStringSeeker(sourcefile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				completePositionInformation(cuArtifact, cu, seeker);
				// The base annotation is attached only after positions are complete, and its
				// children are then processed against the finished tree.
				if (base != null) {
					cuArtifact.setAnnotation(base);
					AnnotateJDTService annotateJDTService = new AnnotateJDTService(project, sourcefile,
							base.getChildren());
					annotateJDTService.process(cuArtifact);
				}
				as[0] = cuArtifact;
			}

		};
		// Only one source is given, so at most one acceptAST call sets the result.
		parser.createASTs(new String[] {f.getAbsolutePath()}, null, null, requestor, null);
		return as[0];
	}

	/**
	 * Parses all files in one JDT batch with bindings resolved and returns the root artifacts, one
	 * per unit unless annotation processing hung units under a shared root.
	 */
	public Set<Artifact> parse(File... files) {
		Set<Artifact> artifacts = new HashSet<>();

		// Fresh fields for every call, so that bindings from an earlier batch cannot be matched
		// against this one.
		referencing = new LinkedList<Pair>();
		referenced = new IdentityHashMap<>();

		// With no project or no annotation parser, the map is empty and no unit gets a base
		// annotation.
		Map<File, BaseAnnotation> annotations;
		if (getProject() == null) {
			annotations = new HashMap<>();
		} else {
			AnnotationParser annotationParser = getProject().getAnnotationParser();
			if (annotationParser != null) {
				annotations = annotationParser.parse(files);
			} else {
				annotations = new HashMap<>();
			}
		}

		// The common directory of the files serves as JDT's source path, which lets bindings
		// resolve across these files.
		parseSources(files, getCommonPath(files), artifacts, annotations);

		// Post-processing sees the complete set, so services can rely on cross references already
		// existing.
		for (IUnaryService<Collection<Artifact>> service : postProdcessing) {
			service.process(artifacts);
		}
		return artifacts;
	}

	/**
	 * Parses one file through the static single-file path, which uses its own parser instance, so
	 * no cross references are produced.
	 */
	public Artifact parseJavaFile(File javaFile) {
		// These resets touch only this instance; the parsing below runs on a separate parser.
		referencing = new LinkedList<Pair>();
		referenced = new IdentityHashMap<>();

		BaseAnnotation base;
		if (getProject() == null) {
			base = null;
		} else {
			AnnotationParser annotationParser = getProject().getAnnotationParser();
			if (annotationParser != null) {
				// The map is keyed by absolute File, so the lookup uses getAbsoluteFile. It yields
				// null when the file has no annotation.
				base = annotationParser.parse(new File[] { javaFile }).get(javaFile.getAbsoluteFile());
			} else {
				base = null;
			}
		}
		// The project is passed on so that the annotation service receives it.
		return parseSingleFile(javaFile, getProject(), base);
	}

	/**
	 * The deepest common directory of all files, compared by path components.
	 */
	private String getCommonPath(File[] files) {
		// With no files there is no common directory, and the empty string becomes the source
		// path.
		if (files.length == 0) {
			return "";
		}
		File common = FileUtil.findCommonDirectory(Arrays.asList(files));
		// A single file, or several files that resolve to one entry, yields that file, so its
		// parent directory is used instead: /p/src/A.java gives /p/src.
		if (common.isFile()) {
			common = common.getParentFile();
		}
		return common.getAbsolutePath();
	}

	/**
	 * Reads a whole file into a string using FileReader's platform default charset. The first read
	 * fills a 10-char buffer and each later read a new 1024-char buffer; only the numRead chars
	 * actually read are appended each time.
	 */
	public static String readFileToString(String filePath) throws IOException {
		StringBuilder fileData = new StringBuilder(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));

		// Reading stops when read returns -1, so an empty file gives an empty string.
		char[] buf = new char[10];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}

		reader.close();

		return fileData.toString();
	}

	/**
	 * The suffix check is case-sensitive: A.JAVA is not a source file.
	 */
	private static boolean isSource(File f) {
		return f.isFile() && f.getName().endsWith(".java");
	}

	public boolean isSourceFile(File f) {
		return isSource(f);
	}

	/**
	 * Runs one JDT batch over all files with bindings resolved. The requestor builds one tree per
	 * unit and collects its root into artifacts, and cross references are resolved only after the
	 * batch has finished.
	 */
	private void parseSources(File[] sourceFiles, String sp, Set<Artifact> artifacts,
			Map<File, BaseAnnotation> annotations) {
		ASTParser parser = ASTParser.newParser(AST_LEVEL);
		String[] classpath = {};
		// sp is the only source path entry, so types declared in other files below it can resolve.
		// The classpath is empty apart from the running VM's boot classpath.
		parser.setEnvironment(classpath, new String[] { sp }, new String[] { "UTF-8" }, true);
		// Without binding resolution every resolve call in checkForReferences would return null
		// and no cross reference could be formed.
		parser.setResolveBindings(true);
		parser.setStatementsRecovery(true);
		// Binding recovery lets JDT return recovered bindings for types it cannot find, instead of
		// null.
		parser.setBindingsRecovery(true);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);

		Map<String, String> options = JavaCore.getOptions();
		options.put(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_1_8);
		options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_8);
		options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_1_8);
		parser.setCompilerOptions(options);

		List<String> bindingKeys = new ArrayList<String>();
		for (File sourceFile : sourceFiles) {
			// Each key is built from the file path with the source path removed: with sp /p/src,
			// the file /p/src/a/B.java gives a key made from /a/B.java.
			bindingKeys.add(BindingKey.createTypeBindingKey(sourceFile.getAbsolutePath().replace(sp, "")));
		}

		// createASTs calls this requestor once per unit. Every call adds to the same referencing
		// and referenced fields, so links across files are only possible after the last call.
		FileASTRequestor requestor = new FileASTRequestor() {

			@Override
			public void acceptAST(String sourceFilePath, CompilationUnit cu) {
				super.acceptAST(sourceFilePath, cu);
				String cuString = "";
				if (cu.getPackage() != null) {
					cuString += cu.getPackage().getName().toString() + ".";
				}

				File sourcefile = new File(sourceFilePath);
				String cuName = sourcefile.getName().replace(".java", "");
				cuString += cuName;

				// check for syntax errors
				for (Message m : cu.getMessages()) {
					if (m.getMessage().startsWith("Syntax error")) {
						int pos = m.getStartPosition();
						int line = cu.getLineNumber(pos);
						System.out.println(cuString + " @: " + line + " pos: " + pos + " (" + m.getLength() + ")");
						System.out.println(m.getMessage());
					}
				}

				Artifact cuArtifact = new Artifact(null, cuString, cu.getClass().getName() + ":" + cu.getNodeType(),
						SOURCE_TYPE);
				int pos = cu.getStartPosition();
				int line = cu.getLineNumber(pos);
				int col = cu.getColumnNumber(pos);
				int length = cu.getLength();
				cuArtifact.putProperty(LENGTH, length);
				cuArtifact.putProperty(POS, pos);
				cuArtifact.putProperty(LINE, line);
				cuArtifact.putProperty(COL, col);
				cuArtifact.putProperty(SOURCE_FILE, sourcefile.getAbsolutePath());
				checkForReferences(cuArtifact, cu);

				// The lookup uses the absolute File because that is how the annotation map is
				// keyed.
				BaseAnnotation base = null;
				if (annotations != null) {
					base = annotations.get(sourcefile.getAbsoluteFile());
				}

				// Traverses before positions are completed and before annotation, since both walk
				// the finished artifact tree.
				traverseAST(cu, cuArtifact, cu);


				// If the file cannot be reopened, the error is printed and a null seeker is passed
				// on.
				FileStringSeeker seeker = null;
				try {
					seeker = new FileStringSeeker(sourcefile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				completePositionInformation(cuArtifact, cu, seeker);

				// Annotation runs last, when the tree already holds every node's position.
				if (base != null) {
					cuArtifact.setAnnotation(base);
					AnnotateJDTService annotateJDTService = new AnnotateJDTService(getProject(), sourcefile,
							base.getChildren());
					annotateJDTService.process(cuArtifact);
				}

				// The unit artifact is created without a parent. If processing hung it under
				// another artifact, its topmost ancestor is added instead, so artifacts holds only
				// tree roots, and a root shared by several units is added to the set only once.
				if (cuArtifact.getParent() == null) {
					artifacts.add(cuArtifact);
				} else {
					Artifact root = cuArtifact.getParent();
					while (root.getParent() != null) {
						root = root.getParent();
					}
					artifacts.add(root);
				}
			}
		};

		// JDT needs absolute paths, in the same order as the files were passed in.
		String[] sources = new String[sourceFiles.length];
		for (int i = 0; i < sources.length; i++) {
			sources[i] = sourceFiles[i].getAbsolutePath();
		}
		// The keys array has the same length as the sources array, one type key per file.
		parser.createASTs(sources, null, bindingKeys.toArray(new String[bindingKeys.size()]), requestor, null);

		// At this point all units have been traversed, so a use in one file can be linked to a
		// declaration in a later one.
		resolveReverences(artifacts);
	}

	/**
	 * Mirrors the AST recursively in the order of the node's structural properties. A child
	 * property becomes a PropertyArtifact with one node artifact; a list property becomes one
	 * PropertyArtifact with an artifact per element; a simple property becomes a PropertyArtifact
	 * with a leaf whose id is the value's text. Each node artifact gets its positions and
	 * references before its children are visited, so declarations and uses are recorded in
	 * pre-order.
	 */
	@SuppressWarnings("unchecked")
	private void traverseAST(ASTNode astNode, Artifact parent, CompilationUnit cu) {
		List<StructuralPropertyDescriptor> stucture = astNode.structuralPropertiesForType();	
		for (StructuralPropertyDescriptor desc : stucture) {
			Object obj = astNode.getStructuralProperty(desc);
			// Properties with a null value, such as an if without else, get no PropertyArtifact at
			// all, which lets getProperty return null for them.
			if (obj != null) {
				if (desc instanceof ChildPropertyDescriptor) {
					PropertyArtifact propertyArtifact = new PropertyArtifact(parent, desc.getId(),
							desc.getClass().getName(), ((ChildPropertyDescriptor) desc).isMandatory());
					ASTNode objNode = (ASTNode) obj;
					String ident = getIdentifier(objNode);
					Artifact jdtArtifact = new Artifact(propertyArtifact, ident, objNode.getClass().getName()
							+ ":" + objNode.getNodeType());
					addProperties(jdtArtifact, objNode, cu);
					checkForReferences(jdtArtifact, objNode);
					traverseAST(objNode, jdtArtifact, cu);			
				} else if (desc instanceof ChildListPropertyDescriptor) {
					
					List<ASTNode> list = (List<ASTNode>) obj;
					// Empty lists are skipped, so a method without parameters has no parameters
					// property. List properties are always marked not mandatory.
					if (!list.isEmpty()) {
						PropertyArtifact propertyArtifact = new PropertyArtifact(parent, desc.getId(),
								desc.getClass().getName(), false);
						for (ASTNode objNode : list) {
							String ident = getIdentifier(objNode);
							Artifact jdtArtifact = new Artifact(propertyArtifact, ident, objNode.getClass()
									.getName() + ":" + objNode.getNodeType());
							addProperties(jdtArtifact, objNode, cu);
							checkForReferences(jdtArtifact, objNode);
							traverseAST(objNode, jdtArtifact, cu);
						}
					}
				} else if (desc instanceof SimplePropertyDescriptor) {
					PropertyArtifact propertyArtifact = new PropertyArtifact(parent, desc.getId(),
							desc.getClass().getName(), ((SimplePropertyDescriptor) desc).isMandatory());
					// The leaf is not kept; the constructor with a parent is what places it in the
					// tree. A SimpleName's identifier foo, for example, becomes a leaf with id foo
					// and type java.lang.String.
					new Artifact(propertyArtifact, obj.toString(), obj.getClass().getName());
				}
			}
		}
	}

	/**
	 * Walks the finished tree and fills in positions the AST does not give directly. Identifier
	 * leaves copy the position of their Name node, infix operators and else keywords are searched
	 * in the source text, and assignment operators are left alone. The seeker must not be null
	 * when an operator or else is found.
	 */
	private static void completePositionInformation(Artifact cuArtifact, CompilationUnit cu, FileStringSeeker seeker) {
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(cuArtifact);
		while (it.hasNext()) {
			Artifact a = it.next();
			// A String leaf sits below a PropertyArtifact, so its grandparent is the node that
			// owns the value. Only when that node is a Name does the leaf take over its pos,
			// length, line and col.
			if (a.getType().equals("java.lang.String")) {
				Artifact parent = a.getParent().getParent();
				if (JDTArtifactTypes.isName(parent)) {
					copyProperties(parent, a);
				}
			} else if (JDTArtifactTypes.isInfixOperator(a)) {
				// The grandparent of the operator leaf is the infix expression, whose leftOperand
				// and rightOperand properties each hold exactly one node.
				Artifact parent = a.getParent().getParent();
				Artifact leftOperand = getProperty(parent, "leftOperand");
				Artifact rightOperand = getProperty(parent, "rightOperand");
				Artifact extendedOperands = getChild(parent, "extendedOperands");
				// getChild finds the extendedOperands PropertyArtifact itself. It records the
				// operator text, because in a + b + c the same operator joins the extra operands,
				// whose own operator positions are not searched.
				if (extendedOperands != null) {
					extendedOperands.putProperty("operator", a.getId());
				}
				Optional<Integer> leftPosProp = leftOperand.getProperty(POS);
				int leftPos = leftPosProp.get();
				Optional<Integer> leftLengthProp = leftOperand.getProperty(LENGTH);
				int leftLength = leftLengthProp.get();
				Optional<Integer> rightPosProp = rightOperand.getProperty(POS);
				int rightPos = rightPosProp.get();

				// The operator must lie in the gap between the end of the left operand and the
				// start of the right operand. For a + b with a at 10 (length 1) and b at 14, the
				// range is 11 to 14, and + is found at 12.
				int from = leftPos + leftLength;
				int to = rightPos;
				// Comment ranges are excluded so that an operator character inside a comment in
				// the gap is not taken.
				List<int[]> toIgnore = getIgnoredLocations(cu);

				List<Integer> positions = null;
				try {
					// On an I/O error positions stays null, and the case is treated like no match.
					positions = seeker.getPositions(a.getId(), from, to, toIgnore);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (positions == null || positions.isEmpty()) {
					System.err.println("Operator not found");
				} else if (positions.size() > 1) {
					System.err.println("Operator found multiple times");
				}

				// Without a match, the operator keeps no position properties at all.
				if (positions == null || positions.isEmpty()) {
					continue;
				}
				// When several matches are found, the first is used. The length is the operator
				// text length, so && gives 2.
				int startPos = positions.get(0);
				int length = a.getId().length();
				addProperties(a, startPos, length, cu);
			} else if (JDTArtifactTypes.isAssignmentOperator(a)) {
				// assignment operators are left unchanged
			} else if (a.getId().equals("elseStatement")
					&& a.getType().equals("org.eclipse.jdt.core.dom.ChildPropertyDescriptor")) {
				// Here a is the elseStatement PropertyArtifact itself, so its parent is the if
				// statement, and its only child is the else branch.
				Artifact parent = a.getParent();
				Artifact thenStatement = getProperty(parent, "thenStatement");
				Artifact elseStatement = a.getChildren().get(0);
				Optional<Integer> leftPosProp = thenStatement.getProperty(POS);
				int leftPos = leftPosProp.get();
				Optional<Integer> leftLengthProp = thenStatement.getProperty(LENGTH);
				int leftLength = leftLengthProp.get();
				Optional<Integer> rightPosProp = elseStatement.getProperty(POS);
				int rightPos = rightPosProp.get();

				// else is searched between the end of the then branch and the start of the else
				// branch, skipping comments.
				int from = leftPos + leftLength;
				int to = rightPos;
				List<int[]> toIgnore = getIgnoredLocations(cu);

				List<Integer> positions = null;
				try {
					positions = seeker.getPositions("else", from, to, toIgnore);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (positions == null || positions.isEmpty()) {
					System.err.println("else not found");
				} else if (positions.size() > 1) {
					System.err.println("else found multiple times");
				}
				int startPos = positions.get(0);
				// The position is put on the elseStatement PropertyArtifact, with the length of
				// the keyword else.
				addProperties(a, startPos, 4, cu);
			}
		}

	}

	/**
	 * Returns the first direct child with the given id, or null. Since PropertyArtifacts carry the
	 * property name as id, this can return a PropertyArtifact, as it does for extendedOperands.
	 */
	private static Artifact getChild(Artifact a, String id) {
		for (Artifact child : a.getChildren()) {
			if (child.getId().equals(id)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the node held by the named child property, meaning the first child of that
	 * PropertyArtifact, or null when the property was null and never created. For a list property
	 * only the first element would come back.
	 */
	private static Artifact getProperty(Artifact a, String propertyId) {
		for (Artifact porpertyArtifact : a.getChildren()) {
			if (porpertyArtifact instanceof PropertyArtifact) {
				if (porpertyArtifact.getId().equals(propertyId)) {
					return porpertyArtifact.getChildren().get(0);
				}
			}
		}
		return null;
	}

	/**
	 * Collects every comment of the unit as a pair of start offset and end offset (start plus
	 * length): a comment at 40 with length 10 gives 40 and 50. A null unit gives an empty list.
	 */
	private static List<int[]> getIgnoredLocations(CompilationUnit cu) {
		List<int[]> toIgnore = new ArrayList<>();
		if (cu != null) {
			List<Comment> commtents = cu.getCommentList();
			for (Comment comment : commtents) {
				int from = comment.getStartPosition();
				int to = from + comment.getLength();
				toIgnore.add(new int[] { from, to });
			}
		}
		return toIgnore;
	}

	/**
	 * Sets all four position properties from the node's own range; line and col are derived from
	 * the unit's line table.
	 */
	private static void addProperties(Artifact artifact, ASTNode astNode, CompilationUnit cu) {
		int pos = astNode.getStartPosition();
		int length = astNode.getLength();
		int line = cu.getLineNumber(pos);
		int col = cu.getColumnNumber(pos);
		artifact.putProperty(POS, pos);
		artifact.putProperty(LENGTH, length);
		artifact.putProperty(LINE, line);
		artifact.putProperty(COL, col);
	}

	/**
	 * Same as the node version, for a range found by text search rather than taken from a node.
	 */
	private static void addProperties(Artifact artifact, int pos, int length, CompilationUnit cu) {
		int line = cu.getLineNumber(pos);
		int col = cu.getColumnNumber(pos);
		artifact.putProperty(POS, pos);
		artifact.putProperty(LENGTH, length);
		artifact.putProperty(LINE, line);
		artifact.putProperty(COL, col);
	}

	/**
	 * Copies every property, overwriting any the target already has under the same key.
	 */
	private static void copyProperties(Artifact source, Artifact target) {
		for (Map.Entry<String, Object> entry : source.getProperties().entrySet()) {
			target.putProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Records the bindings a node declares into referenced and the bindings it uses into
	 * referencing. The order of the branches matters: Annotation, Name, MethodInvocation,
	 * SuperMethodInvocation, ClassInstanceCreation and FieldAccess are all Expressions, so each
	 * must come before the generic Expression branch, which records only the type. Only the first
	 * matching branch runs.
	 */
	@SuppressWarnings("unchecked")
	private void checkForReferences(Artifact artifact, ASTNode node) {
		// These calls yield null without resolved bindings, as in the single-file parsers, and e.g.
		// for the second declaration of a field declared twice. resolveReverences skips null keys.
		if (node instanceof PackageDeclaration) {
			// Not registered: all files of a package share its binding, so a package name would
			// reference the declaration of another file.
		} else if (node instanceof TypeDeclaration) {
			referenced.put(((TypeDeclaration) node).resolveBinding(), artifact);
		} else if (node instanceof AnonymousClassDeclaration) {
			referenced.put(((AnonymousClassDeclaration) node).resolveBinding(), artifact);
		} else if (node instanceof VariableDeclaration) {
			referenced.put(((VariableDeclaration) node).resolveBinding(), artifact);
		} else if (node instanceof MethodDeclaration) {
			referenced.put(((MethodDeclaration) node).resolveBinding(), artifact);
		} else if (node instanceof AnnotationTypeDeclaration) {
			referenced.put(((AnnotationTypeDeclaration) node).resolveBinding(), artifact);
		} else if (node instanceof AnnotationTypeMemberDeclaration) {
			referenced.put(((AnnotationTypeMemberDeclaration) node).resolveBinding(), artifact);
		} else if (node instanceof EnumDeclaration) {
			referenced.put(((EnumDeclaration) node).resolveBinding(), artifact);
		} else if (node instanceof TypeParameter) {
			referenced.put(((TypeParameter) node).resolveBinding(), artifact);
		} else if (node instanceof MemberValuePair) {
			referenced.put(((MemberValuePair) node).resolveMemberValuePairBinding(), artifact);
		} else if (node instanceof EnumConstantDeclaration) {
			referenced.put(((EnumConstantDeclaration) node).resolveVariable(), artifact);
			// An enum constant both declares a variable and invokes a constructor, so it is
			// registered on both sides.
			referencing.add(new Pair(artifact, ((EnumConstantDeclaration) node).resolveConstructorBinding()));
		} else if (node instanceof Annotation) {
			// An annotation uses its annotation type and is itself registered as the declaration
			// of its annotation binding.
			referencing.add(new Pair(artifact, ((Expression) node).resolveTypeBinding()));
			referenced.put(((Annotation) node).resolveAnnotationBinding(), artifact);
		} else if (node instanceof Type) {
			referencing.add(new Pair(artifact, ((Type) node).resolveBinding()));
		} else if (node instanceof Name) {
			// A name gets two uses: what it denotes (variable, method or type) and the type of its
			// value. getRelevantreferences later drops the references whose kind is TYPE.
			referencing.add(new Pair(artifact, ((Name) node).resolveBinding()));
			referencing.add(new Pair(artifact, ((Expression) node).resolveTypeBinding()));
		} else if (node instanceof MethodInvocation) {
			referencing.add(new Pair(artifact, ((MethodInvocation) node).resolveMethodBinding()));
			referencing.add(new Pair(artifact, ((Expression) node).resolveTypeBinding()));
		} else if (node instanceof SuperMethodInvocation) {
			referencing.add(new Pair(artifact, ((SuperMethodInvocation) node).resolveMethodBinding()));
			referencing.add(new Pair(artifact, ((Expression) node).resolveTypeBinding()));
		} else if (node instanceof ClassInstanceCreation) {
			referencing.add(new Pair(artifact, ((ClassInstanceCreation) node).resolveConstructorBinding()));
			referencing.add(new Pair(artifact, ((Expression) node).resolveTypeBinding()));
		} else if (node instanceof FieldAccess) {
			referencing.add(new Pair(artifact, ((FieldAccess) node).resolveFieldBinding()));
		} else if (node instanceof Expression) {
			// Any other expression, such as a literal or an infix expression, only uses its type.
			referencing.add(new Pair(artifact, ((Expression) node).resolveTypeBinding()));
		} else if (node instanceof ImportDeclaration) {
			referencing.add(new Pair(artifact, ((ImportDeclaration) node).resolveBinding()));
		} else if (node instanceof SuperConstructorInvocation) {
			referencing.add(new Pair(artifact, ((SuperConstructorInvocation) node).resolveConstructorBinding()));
		} else if (node instanceof ConstructorInvocation) {
			referencing.add(new Pair(artifact, ((ConstructorInvocation) node).resolveConstructorBinding()));
		}
		// Only methods declared on the concrete node class are checked, not inherited ones, and a
		// null result is checked as well.
		if (DEBUG) {
			Class<? extends ASTNode> clazz = node.getClass();
			Method[] methods = clazz.getDeclaredMethods();
			for (Method method : methods) {
				if (IBinding.class.isAssignableFrom(method.getReturnType()) && method.getParameterTypes().length == 0
						&& Modifier.isPublic(method.getModifiers())) {
					try {
						IBinding binding = (IBinding) method.invoke(node);
						// A binding counts as handled only if it was recorded for this very
						// artifact, either as its declaration or as one of its uses.
						if (!handledBinding(binding, artifact)) {
							System.err.println("Unhandled Binding in: " + clazz.getCanonicalName() + " : "
									+ method.getName());
						}
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						System.out.println(method);
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Compares by identity both in the map and in the pairs. The scan over referencing is linear,
	 * which makes DEBUG runs slow on large batches.
	 */
	private boolean handledBinding(IBinding binding, Artifact a) {
		if (referenced.get(binding) == a) {
			return true;
		}

		for (Pair pair : referencing) {
			if (binding == pair.binding && pair.artifact == a) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Must run only after all compilation units have been traversed, because a referencing node
	 * may point to a binding declared in a later file. Pairs whose binding has no declaring
	 * artifact, such as library types, or no binding at all get no cross reference.
	 */
	private void resolveReverences(Set<Artifact> artifacts) {
		for (Pair pair : referencing) {
			Artifact source = pair.artifact;
			IBinding binding = pair.binding;

			Artifact target = referenced.get(binding);
			// referenced can hold a null key for declarations whose binding did not resolve.
			// Without the null check, an unresolved use would be joined to whichever unresolved
			// declaration put that key last.
			if (binding != null && target != null) {
				new JDTArtifactCrossReference(source, target, binding);
			}
		}
		establishReferenceHierarchy(artifacts);
	}

	/**
	 * Links references along access chains. For a.b().c(), the chain collects the references of a,
	 * b and c in source order, and each one becomes the parent of the next: a above b above c.
	 */
	private void establishReferenceHierarchy(Collection<Artifact> artifacts) {
		// The iterator walks every tree in the collection, so this method works both on the unit
		// roots and on the argument lists it recurses into.
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifacts);
		while (it.hasNext()) {
			Artifact a = it.next();
			List<JDTArtifactCrossReference> refHierarchy = new LinkedList<>();
			if (JDTArtifactTypes.isQualifiedName(a) || JDTArtifactTypes.isMethodInvocation(a)
					|| JDTArtifactTypes.isClassInstanceCreation(a) || JDTArtifactTypes.isFieldAccess(a)) {
				// getRefHierarchy prepends, so the list ends up ordered from the leftmost
				// qualifier to the outermost member.
				getRefHierarchy(a, refHierarchy);
				// The inner names of the chain are not visited again as chain starts of their own;
				// x.y.z forms one chain, not a second one for x.y.
				it.skipChildren();
				if (!refHierarchy.isEmpty()) {
					// Only neighbours are linked. A name left out because it had no single
					// relevant reference simply closes the gap between its neighbours.
					for (int i = 0; i < refHierarchy.size() - 1; i++) {
						JDTArtifactCrossReference ref1 = refHierarchy.get(i);
						JDTArtifactCrossReference ref2 = refHierarchy.get(i + 1);
						ref1.setChild(ref2);
						ref2.setParent(ref1);
					}
				}
				// Arguments and anonymous class bodies are separate chains that the skip above would
				// otherwise hide, so they are processed on their own for every invocation or
				// creation along the chain.
				for (Artifact inner = a; inner != null; inner = JDTArtifactUtils.getChildPropertyDescriptorContent(inner, "expression")) {
					if (JDTArtifactTypes.isMethodInvocation(inner) || JDTArtifactTypes.isClassInstanceCreation(inner)) {
						List<Artifact> arguments = JDTArtifactUtils.getChildListPropertyDescriptorContent(inner, "arguments");
						if (arguments != null && !arguments.isEmpty()) {
							establishReferenceHierarchy(arguments);
						}
						Artifact body = JDTArtifactUtils.getChildPropertyDescriptorContent(inner, "anonymousClassDeclaration");
						if (body != null) {
							establishReferenceHierarchy(Arrays.asList(body));
						}
					}
				}
			}
		}
	}

	/**
	 * Descends from the outermost element toward the leftmost qualifier. It visits the name before
	 * the qualifier or expression and prepends at each leaf, so x.y.z ends up as x, y, z.
	 */
	private void getRefHierarchy(Artifact a, List<JDTArtifactCrossReference> refHierarchy) {
		// A qualified name x.y.z holds qualifier x.y and name z; recursion on the qualifier yields
		// y and then x.
		if (JDTArtifactTypes.isQualifiedName(a)) {
			Artifact qualifier = JDTArtifactUtils.getChildPropertyDescriptorContent(a, "qualifier");
			Artifact name = JDTArtifactUtils.getChildPropertyDescriptorContent(a, "name");
			getRefHierarchy(name, refHierarchy);
			getRefHierarchy(qualifier, refHierarchy);
		} else if (JDTArtifactTypes.isMethodInvocation(a)) {
			Artifact expression = JDTArtifactUtils.getChildPropertyDescriptorContent(a, "expression");
			Artifact name = JDTArtifactUtils.getChildPropertyDescriptorContent(a, "name");
			getRefHierarchy(name, refHierarchy);
			// A call without a receiver, such as foo(), has no expression, so its chain starts
			// with foo.
			if (expression != null) {
				getRefHierarchy(expression, refHierarchy);
			}
		} else if (JDTArtifactTypes.isFieldAccess(a)) {
			Artifact expression = JDTArtifactUtils.getChildPropertyDescriptorContent(a, "expression");
			Artifact name = JDTArtifactUtils.getChildPropertyDescriptorContent(a, "name");
			getRefHierarchy(name, refHierarchy);
			if (expression != null) {
				getRefHierarchy(expression, refHierarchy);
			}
		} else if (JDTArtifactTypes.isSimpleName(a) || JDTArtifactTypes.isClassInstanceCreation(a)) {
			// A creation contributes its own non-TYPE references, so new A().m() gives a chain of
			// the A constructor followed by m.
			List<JDTArtifactCrossReference> refs = getRelevantreferences(a);

			// Only an element with exactly one relevant reference takes part. One with none, or
			// with several, is left out; the several case is only reported under DEBUG.
			if (refs.size() == 1) {
				JDTArtifactCrossReference ref = refs.get(0);
				refHierarchy.add(0, ref);
			} else if (refs.size() > 1 && DEBUG) {
				System.err.println("More References than expected");
			}
		} else if (JDTArtifactTypes.isThisExpression(a) || JDTArtifactTypes.isParenthesizedExpression(a)
				|| JDTArtifactTypes.isArrayAccess(a)) {
			// ignore
		} else {
			// this, parentheses and array access end the descent, so in this.f().g() the chain
			// holds only f and g, and nothing inside (x) is followed.
			if (DEBUG) {
				System.err.println("Type not handled: " + a);
			}
		}
	}

	/**
	 * Keeps only JDT cross references whose kind is not TYPE, so that a name's value-type
	 * reference does not compete with the reference to what the name denotes.
	 */
	private List<JDTArtifactCrossReference> getRelevantreferences(Artifact a) {
		List<JDTArtifactCrossReference> refs = new LinkedList<>();
		for (ArtifactCrossReference ref : a.getReferences()) {
			if (ref instanceof JDTArtifactCrossReference && (((JDTArtifactCrossReference) ref).getKind() !=
					JDTArtifactCrossReference.Kind.TYPE)) {
				refs.add((JDTArtifactCrossReference) ref);
			}
		}
		return refs;

	}

	/**
	 * Builds a readable id for a node, chosen by exact class name, so a subclass of a listed class
	 * falls to the default. Examples: a field int a, b gives FIELD a, b; a method foo(int x,
	 * String y) gives foo(int, String); list.add(x) gives list.add(x), built recursively from the
	 * parts.
	 */
	@SuppressWarnings("unchecked")
	public static String getIdentifier(ASTNode astNode) {
		// Null in, null out; a call site that concatenates the result then sees the text null.
		if (astNode == null) {
			return null;
		}

		boolean first;
		switch (astNode.getClass().getName()) {
		// A unit gives only its package prefix, such as a.b., or the empty string in the default
		// package. The parse paths build the full unit name themselves.
		case "org.eclipse.jdt.core.dom.CompilationUnit":
			CompilationUnit cu = (CompilationUnit) astNode;
			String cuString = "";
			if (cu.getPackage() != null) {
				cuString += cu.getPackage().getName().toString() + ".";
			}
			return cuString;
		// Both kinds list their fragment names joined by comma and space, with FIELD or VAR in
		// front; each fragment contributes only its name, without initializer.
		case "org.eclipse.jdt.core.dom.FieldDeclaration":
		case "org.eclipse.jdt.core.dom.VariableDeclarationStatement":
			first = true;
			String prefix;
			List<VariableDeclarationFragment> fragments;
			if (astNode instanceof FieldDeclaration) {
				prefix = "FIELD ";
				fragments = ((FieldDeclaration) astNode).fragments();
			} else {
				prefix = "VAR ";
				fragments = ((VariableDeclarationStatement) astNode).fragments();
			}
			String ident = prefix;
			first = true;
			for (VariableDeclarationFragment fragment : fragments) {
				if (!first) {
					ident += ", ";
				}
				ident += fragment.getName();
				first = false;
			}
			return ident;
		// A parameter or catch variable is identified by its name alone.
		case "org.eclipse.jdt.core.dom.SingleVariableDeclaration":
			return ((SingleVariableDeclaration) astNode).getName().getIdentifier();
		case "org.eclipse.jdt.core.dom.Block":
			return "BLOCK";
		case "org.eclipse.jdt.core.dom.TryStatement":
			return "TRY";
		case "org.eclipse.jdt.core.dom.CatchClause":
			CatchClause catchClause = (CatchClause) astNode;
			// The catch clause shows only the caught type, not the variable name.
			return "catch (" + catchClause.getException().getType().toString() + ")";
		// Only parameter types are listed, which keeps overloads apart: foo(int) and foo(String)
		// get different ids.
		case "org.eclipse.jdt.core.dom.MethodDeclaration":
			MethodDeclaration methodDeclaration = (MethodDeclaration) astNode;
			String methodString = methodDeclaration.getName().getIdentifier() + "(";
			first = true;
			for (SingleVariableDeclaration parameter : (List<SingleVariableDeclaration>) methodDeclaration
					.parameters()) {
				if (!first) {
					methodString += ", ";
				}
				methodString += parameter.getType().toString();
				first = false;
			}
			methodString += ")";
			return methodString;
		case "org.eclipse.jdt.core.dom.TypeDeclaration":
			return ((TypeDeclaration) astNode).getName().getIdentifier();
		case "org.eclipse.jdt.core.dom.EnumDeclaration":
			return ((EnumDeclaration) astNode).getName().getIdentifier();
		case "org.eclipse.jdt.core.dom.IfStatement":
			// The condition is rendered by JDT's toString of the expression.
			return "if(" + ((IfStatement) astNode).getExpression() + ")";
		case "org.eclipse.jdt.core.dom.SwitchStatement":
			return "switch(" + ((SwitchStatement) astNode).getExpression() + ")";
		case "org.eclipse.jdt.core.dom.ForStatement":
			ForStatement forStatement = (ForStatement) astNode;
			first = true;
			String inits = "";
			for (Object init : forStatement.initializers()) {
				if (!first) {
					inits += ", ";
				}
				inits += init.toString();
				first = false;
			}
			first = true;
			String updaters = "";
			for (Object updater : forStatement.updaters()) {
				if (!first) {
					updaters += ", ";
				}
				updaters += updater.toString();
				first = false;
			}
			// Initializers and updaters are each joined by comma and space; a missing condition is
			// rendered as the text null.
			return "for(" + inits + "; " + forStatement.getExpression() + "; " + updaters + ")";
		case "org.eclipse.jdt.core.dom.EnhancedForStatement":
			EnhancedForStatement enhancedForStatement = (EnhancedForStatement) astNode;
			return "for(" + enhancedForStatement.getParameter() + " : " + enhancedForStatement.getExpression()
					+ ")";
		case "org.eclipse.jdt.core.dom.WhileStatement":
			WhileStatement whileStatement = (WhileStatement) astNode;
			return "while(" + whileStatement.getExpression() + ")";
		case "org.eclipse.jdt.core.dom.DoStatement":
			DoStatement doStatement = (DoStatement) astNode;
			return "do while(" + doStatement.getExpression() + ")";
		case "org.eclipse.jdt.core.dom.SynchronizedStatement":
			return "synchronized (" + ((SynchronizedStatement) astNode).getExpression() + ")";
		case "org.eclipse.jdt.core.dom.AnnotationTypeDeclaration":
			return ((AnnotationTypeDeclaration) astNode).getName().getIdentifier();
		case "org.eclipse.jdt.core.dom.Initializer":
			Initializer initializer = (Initializer) astNode;
			return "Initializer: " + initializer.getBody().toString().trim();
		case "org.eclipse.jdt.core.dom.LabeledStatement":
			LabeledStatement labeledStatement = (LabeledStatement) astNode;
			return "LABEL: " + labeledStatement.getLabel().toString();
		// The receiver, name and arguments are each rendered by this same method, so nested calls
		// are spelled out in full.
		case "org.eclipse.jdt.core.dom.MethodInvocation":
			MethodInvocation methodInvocation = (MethodInvocation) astNode;
			Expression expression = methodInvocation.getExpression();
			SimpleName name = methodInvocation.getName();
			String arguments = "";
			first = true;
			for (Expression exp : (List<Expression>) methodInvocation.arguments()) {
				if (!first) {
					arguments += ", ";
				}
				arguments += getIdentifier(exp);
				first = false;
			}
			// Without a receiver, only the name and the argument list remain, as in foo(x).
			if (expression != null) {
				return getIdentifier(expression) + "." + getIdentifier(name) + "(" + arguments + ")";
			}
			return getIdentifier(name) + "(" + arguments + ")";
		case "org.eclipse.jdt.core.dom.ClassInstanceCreation":
			ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) astNode;
			String type = getIdentifier(classInstanceCreation.getType());
			arguments = "";
			first = true;
			for (Expression exp : (List<Expression>) classInstanceCreation.arguments()) {
				if (!first) {
					arguments += ", ";
				}
				arguments += getIdentifier(exp);
				first = false;
			}
			// The type is rendered through getIdentifier, which for a Type falls to the default
			// toString.
			return "new " + type + "(" + arguments + ")";
		case "org.eclipse.jdt.core.dom.AnonymousClassDeclaration":
			return "ANNONYMOUS_CLASS";
		case "org.eclipse.jdt.core.dom.ExpressionStatement":
			ExpressionStatement expressionStatement = (ExpressionStatement) astNode;
			return getIdentifier(expressionStatement.getExpression()) + ";";
		// Every other node uses its JDT toString with surrounding whitespace trimmed; for a
		// SimpleName that is just the identifier.
		default:
			return astNode.toString().trim();
		}
	}
}
