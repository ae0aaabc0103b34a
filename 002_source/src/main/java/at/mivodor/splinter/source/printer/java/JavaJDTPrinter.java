/*
 * Rebuilds a JDT syntax tree from an artifact tree and writes out the Java source it represents.
 * Each entry point first runs PreprocessJDTTree on the artifact, which changes that tree in place.
 * It then walks the tree recursively. A regular artifact becomes a new AST node whose kind is
 * taken from its "name:nodeType" type string. A PropertyArtifact attaches its children to the node
 * built for the enclosing artifact, through the structural property descriptor whose id it
 * carries. printArtifacts places each resulting node by its "sourceFile" property, then annotates,
 * formats and writes it.
 */
package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.artifacts.printer.ArtifactPrinter;
import at.mivodor.splinter.source.java.JavaSourceType;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.printer.SourcePrinter;
import at.mivodor.splinter.source.service.artifact.RootService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.ChildPropertyDescriptor;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

/**
 * Converts the artifacts back into a JDT AST and prints the java source code
 * it represents.
 */
public class JavaJDTPrinter extends SourcePrinter {

	/**
	 * Files of this many bytes or fewer are deleted after writing: a 5-byte file is removed, a
	 * 6-byte file is kept.
	 */
	private static final int MIN_FILESIZE = 5;
	/**
	 * Key of the AST node property that holds the artifact's annotation; generateAstNode sets it
	 * on every node it creates.
	 */
	public static final String ANNOTATION_PROP = "annotation";

	public JavaJDTPrinter(Project project) {
		super(project);
	}

	public boolean DEBUG = false;

	@Override
	public SourceType getSourceType() {
		return JavaSourceType.getInstance();
	}

	// -----------------------------------------------
	//
	// artifact to AST
	// (does not consider existing AST elements)
	//
	// -----------------------------------------------

	@Override
	public void printArtifacts(File dir, Collection<Artifact> artifacts) {

		// One AST instance is shared by all artifacts of the call, because JDT only links nodes
		// that belong to the same AST.
		AST ast = AST.newAST(AST.JLS8);
		for (Artifact artifact : artifacts) {
			ASTNode astNode = buildAST(artifact, ast);

			if (astNode != null) {
				// The target path comes from the "sourceFile" property that buildAST copies from
				// SourceParser.SOURCE_FILE, so the root artifact must carry that property.
				File src = new File(dir, (String) astNode.getProperty("sourceFile"));
				src.getParentFile().mkdirs();
				// The node is turned into text with the target file, the artifact and the
				// annotation type, and that text is formatted before it is written.
				String srcCode = new AnnotateJDTSourceService(getProject(), src, artifact, getAnnotationType())
						.process(astNode);
				String formatedCode = formatSourceCode(srcCode);

				boolean succeeded = false;
				IOException ex = null;
				// Writing is retried up to 10 times, and the parent directories are recreated
				// after each failure; only the last exception is thrown.
				for (int tries = 0; !succeeded && tries < 10; tries++) {
					try (FileWriter writer = new FileWriter(src)) {

						writer.append(formatedCode);
						writer.flush();
						writer.close();
						succeeded = true;
						
					} catch (IOException e) {
						ex = e;
						src.getParentFile().mkdirs();
					}
				}
				// ex is non-null here, because every failed attempt stores its exception.
				if(!succeeded) throw new UncheckedIOException(ex);
				// Output this small is treated as empty and the file is removed again.
				if (src.length() <= MIN_FILESIZE) {
					src.delete();
				}
			}
		}
	}

	/**
	 * Built the AST but do not print them
	 */
	public List<ASTNode> buildAST(Collection<Artifact> artifacts) {
		// Artifacts for which no node is built are left out, so the list can be shorter than the
		// input.
		List<ASTNode> astNodes = new LinkedList<>();

		AST ast = AST.newAST(AST.JLS8);
		for (Artifact artifact : artifacts) {
			ASTNode astNode = buildAST(artifact, ast);
			if (astNode != null) {
				astNodes.add(astNode);
			}

		}
		return astNodes;
	}

	/**
	 * Generate a new AST from the given artifact tree, ignores existing nodes
	 * 
	 * @param artifact
	 * @param ast
	 *            the abstract syntax tree from which new nodes can be created
	 * @return The parse java AST for the given artifact.
	 */
	private ASTNode buildAST(Artifact artifact, AST ast) {
		// The artifact tree is restructured in place before conversion, so the caller's tree is
		// changed by every build.
		new PreprocessJDTTree().process(artifact);
		// The root is built with no parent node, so only a regular artifact at the root yields a
		// new node.
		return buildAST(artifact, ast, null);
	}

	@Override
	public String getSource(Artifact artifact) {

		// The node's toString rendering is returned; it is neither annotated nor formatted, unlike
		// the text that printArtifacts writes.
		String sourceCode = buildAST(artifact).toString();
		return sourceCode;
	}

	public ASTNode buildAST(Artifact artifact) {
		// Every call gets a fresh AST, so nodes from separate calls cannot be combined.
		AST ast = AST.newAST(AST.JLS8);
		return buildAST(artifact, ast);
	}

	/**
	 * For a regular artifact this returns the new node. For a handled PropertyArtifact it returns
	 * the parent itself, and for any other property kind it returns null. Callers use "childNode
	 * != parent" to tell a newly built node from a property that has already attached its value.
	 */
	private ASTNode buildAST(Artifact artifact, AST ast, ASTNode parent) {
		ASTNode astNode = null;

		if (artifact instanceof PropertyArtifact) {
			switch (artifact.getType()) {
			case "org.eclipse.jdt.core.dom.ChildListPropertyDescriptor": {
				// The property is looked up by id among the parent node type's descriptors; the
				// lookup gives null when the parent has no such property.
				StructuralPropertyDescriptor desc = getStructuralProperty(parent, artifact.getId());
				if (desc != null && desc instanceof ChildListPropertyDescriptor) {
					for (Artifact child : artifact.getChildren()) {
						ASTNode childNode = buildAST(child, ast, parent);
						// Nodes that the list's element type cannot hold are dropped instead of
						// being added.
						if (childNode != null && childNode != parent
								&& ((ChildListPropertyDescriptor) desc).getElementType().isInstance(childNode)) {
							@SuppressWarnings("unchecked")
							List<Object> children = (List<Object>) parent.getStructuralProperty(desc);

							// The list is the parent's live child list, so adding the node
							// attaches it to the parent.
							children.add(childNode);
						}
					}
				}
				break;
			}
			case "org.eclipse.jdt.core.dom.ChildPropertyDescriptor": {
				StructuralPropertyDescriptor desc = getStructuralProperty(parent, artifact.getId());
				if (desc != null && desc instanceof ChildPropertyDescriptor) {
					for (Artifact child : artifact.getChildren()) {
						// When several children match, each one replaces the previous value, so
						// the last one wins.
						ASTNode childNode = buildAST(child, ast, parent);
						if (childNode != null && childNode != parent
								&& ((ChildPropertyDescriptor) desc).getChildType().isInstance(childNode)) {
							parent.setStructuralProperty(desc, childNode);
						}
					}
				} else if (artifact.getId().equals(IfStatement.ELSE_STATEMENT_PROPERTY.getId())) {
					// look for the if statement in the statements of the
					// parent
					desc = getStructuralProperty(parent, Block.STATEMENTS_PROPERTY.getId());
					// If the parent has no direct else property, the children are matched against
					// the last statement of the parent's statement list.
					@SuppressWarnings("unchecked")
					List<ASTNode> statementes = (List<ASTNode>) parent.getStructuralProperty(desc);
					// If the statement list is empty, the else children are dropped.
					if (!statementes.isEmpty()) {
						ASTNode last = statementes.get(statementes.size() - 1);
						if (last instanceof IfStatement) {

							// An else branch that is already set is kept, and the new children are
							// discarded.
							if (((IfStatement) last).getElseStatement() == null) {
								for (Artifact child : artifact.getChildren()) {
									ASTNode childNode = buildAST(child, ast, parent);
									if (childNode != null && childNode instanceof Statement) {
										((IfStatement) last).setElseStatement((Statement) childNode);
									}
								}
							}
						} else {
							// mixup of if statements, maybe its not the else
							// statement
							for (Artifact child : artifact.getChildren()) {
								ASTNode childNode = buildAST(child, ast, parent);
								if (childNode != null && childNode instanceof Statement) {
									// When the last statement is not an if, the children are
									// appended as ordinary statements of the block.
									statementes.add(childNode);
								}
							}
						}
					}
				}
				break;
			}
			case "org.eclipse.jdt.core.dom.SimplePropertyDescriptor": {
				StructuralPropertyDescriptor desc = getStructuralProperty(parent, artifact.getId());
				if (desc != null) {

					for (Artifact child : artifact.getChildren()) {

						// The child's type names the value type and its id holds the value as
						// text. For example, type "java.lang.Integer" with id "3" sets the
						// property to 3. Text that cannot be parsed throws a
						// NumberFormatException.
						String primitivType = child.getType();
						switch (primitivType) {
						case "java.lang.Boolean":
							// parseBoolean yields false for any text other than "true", ignoring
							// case.
							parent.setStructuralProperty(desc, Boolean.parseBoolean(child.getId()));
							break;
						case "java.lang.Byte":
							parent.setStructuralProperty(desc, Byte.parseByte(child.getId()));
							break;
						case "java.lang.Short":
							parent.setStructuralProperty(desc, Short.parseShort(child.getId()));
							break;
						case "java.lang.Integer":
							parent.setStructuralProperty(desc, Integer.parseInt(child.getId()));
							break;
						case "java.lang.Long":
							parent.setStructuralProperty(desc, Long.parseLong(child.getId()));
							break;
						case "java.lang.Float":
							parent.setStructuralProperty(desc, Float.parseFloat(child.getId()));
							break;
						case "java.lang.Double":
							parent.setStructuralProperty(desc, Double.parseDouble(child.getId()));
							break;
						case "java.lang.Character":
							// Only the first character of the id is used, so an empty id throws.
							parent.setStructuralProperty(desc, child.getId().charAt(0));
							break;
						case "java.lang.String":
							parent.setStructuralProperty(desc, child.getId());
							break;
						case "org.eclipse.jdt.core.dom.InfixExpression$Operator":
							// toOperator returns null for an unknown operator token.
							parent.setStructuralProperty(desc, InfixExpression.Operator.toOperator(child.getId()));
							break;
						case "org.eclipse.jdt.core.dom.Modifier$ModifierKeyword":
							parent.setStructuralProperty(desc, Modifier.ModifierKeyword.toKeyword(child.getId()));
							break;
						case "org.eclipse.jdt.core.dom.PrimitiveType$Code":
							parent.setStructuralProperty(desc, PrimitiveType.toCode(child.getId()));
							break;
						case "org.eclipse.jdt.core.dom.Assignment$Operator":
							parent.setStructuralProperty(desc, Assignment.Operator.toOperator(child.getId()));
							break;
						case "org.eclipse.jdt.core.dom.PrefixExpression$Operator":
							parent.setStructuralProperty(desc, PrefixExpression.Operator.toOperator(child.getId()));
							break;
						case "org.eclipse.jdt.core.dom.PostfixExpression$Operator":
							parent.setStructuralProperty(desc, PostfixExpression.Operator.toOperator(child.getId()));
							break;
						default:
							// Unknown value types are reported and skipped, so the property keeps
							// the value it had.
							System.err.println("ERROR: Type " + primitivType + " is not handled!");
							break;
						}

					}
				}
				break;
			}
			default:
				// return null, as this property should not be build in an AST
				return null;
			}
			// the propertyArtifact is responsible for setting the parents child
			// element
			astNode = parent;
		} else {
			// this is a regular AstNode, let's build it
			astNode = generateAstNode(artifact, ast);
			// For diagnosis, the grandparent subtree is printed to give context.
			if (astNode == null) {
				System.err.println("NO astNode generated for: " + artifact);
				System.err.println("in: " + RootService.root(artifact).getId());
				ArtifactPrinter.print(artifact.getParent().getParent());
				
			}
			// Remember the source file the node belongs to
			Optional<String> sourceFileProp = artifact.getProperty(SourceParser.SOURCE_FILE);
			if(sourceFileProp.isPresent() && astNode != null) {
				String sourceFilePath = sourceFileProp.get();
				// Only nodes whose artifact carries SOURCE_FILE get this property; printArtifacts
				// reads it from the root node.
				astNode.setProperty("sourceFile", sourceFilePath);
			}
			
			if (astNode != null) {

				for (Artifact child : artifact.getChildren()) {
					// Return values are ignored because property children attach their nodes to
					// astNode themselves. A regular artifact placed directly under another regular
					// one is built but never attached.
					buildAST(child, ast, astNode);
				}
				// A SwitchCase without child artifacts ends up with a null expression, which JDT
				// treats as the default case.
				if (astNode instanceof SwitchCase)
					if (artifact.getChildren().isEmpty()) {
						((SwitchCase) astNode).setExpression(null);
					}
			}
		}
		return astNode;
	}

	private ASTNode generateAstNode(Artifact artifact, AST ast) {

		if (artifact == null)
			return null;

		// For example, "org.eclipse.jdt.core.dom.InfixExpression:27" splits into two parts, and 27
		// is passed to createInstance.
		String[] split = artifact.getType().split(":");
		// A type without a ':' yields no node, and the caller reports that artifact.
		if (split.length < 2) {
			return null;
		}
		// A non-numeric suffix throws NumberFormatException; createInstance rejects an unknown
		// node type with IllegalArgumentException.
		int nodeType = Integer.parseInt(split[1]);
		ASTNode astNode = ast.createInstance(nodeType);
		astNode.setProperty(ANNOTATION_PROP, artifact.getAnnotation());

		// The dimensions list is emptied so that only the dimensions rebuilt from the artifact's
		// children remain.
		if (astNode instanceof ArrayType) {
			((ArrayType) astNode).dimensions().clear();
		}

		return astNode;
	}

	/**
	 * Searches the descriptors of the node's type in order for a matching id; it returns null for
	 * a null node or when no id matches.
	 */
	private StructuralPropertyDescriptor getStructuralProperty(ASTNode astNode, String name) {

		if (astNode == null) {
			return null;
		}

		List<StructuralPropertyDescriptor> structure = astNode.structuralPropertiesForType();
		for (StructuralPropertyDescriptor desc : structure) {
			if (desc.getId().equals(name)) {
				return desc;
			}
		}
		return null;
	}

	/**
	 * Group the ast nodes by their source file
	 */
	@SuppressWarnings("unused")
	private Map<String, List<ASTNode>> groupByFile(List<ASTNode> astNodes) {
		Map<String, List<ASTNode>> grouped = new HashMap<>();

		for (ASTNode n : astNodes) {
			String sourceFile = (String) n.getProperty("sourceFile");
			List<ASTNode> nodes = grouped.get(sourceFile);
			if (nodes == null) {
				nodes = new LinkedList<>();
				grouped.put(sourceFile, nodes);
			}
			nodes.add(n);
		}

		return grouped;
	}

	public static String formatSourceCode(String code) {
		// Creates the formatter without an options map, so its default settings apply.
		final CodeFormatter codeFormatter = ToolFactory.createCodeFormatter(null);
		try {
			// The whole text is formatted as a compilation unit, starting at indentation 0 and
			// using the default line separator.
			final TextEdit textEdit = codeFormatter.format(CodeFormatter.K_COMPILATION_UNIT, code, 0, code.length(), 0,
					null);
			// A null edit means the formatter could not handle the code, so the text is returned
			// unchanged.
			if (textEdit == null) return code;
		
			// Create a document from the unformated code.
			final IDocument doc = new Document(code);
			try {
				// Apply formatting edits to the document.
				textEdit.apply(doc);
				// this is the code we want
				return doc.get();

			} catch (MalformedTreeException e) {
				// When an edit cannot be applied, the trace is printed and the unformatted text is
				// returned.
				e.printStackTrace();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		} catch (IndexOutOfBoundsException e) {
			// the formatter may fail on some inputs; keep the unformatted code
		}
		// Every failure path ends here and returns the input as it was.
		return code;
	}
}
