/*
 * Attaches parsed annotations to nodes of an artifact tree by resolving each annotation's "path"
 * property to an artifact through ArtifactPathResolutionService.findArtifact, always starting from
 * the same input root. process walks the annotation tree recursively. Paths of annotations whose
 * type is named CIDE are tokenized and rewritten into segments of the form name + ":#:" + JDT node
 * type; other paths are split at slashes. A nested annotation whose clause repeats one above it is
 * skipped or replaced by that enclosing annotation, and the artifact found for an enclosing
 * annotation limits where its children may land.
 */
package at.mivodor.splinter.source.parser.java;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.service.IUnaryService;
import at.mivodor.splinter.source.service.artifact.AncestryService;
import at.mivodor.splinter.source.service.artifact.ArtifactPathResolutionService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * 
 * class service for setting annotations to a java-code
 *
 */

public class AnnotateJDTPathService implements IUnaryService<Artifact> {
	/**
	 * When true, each annotation whose path finds no artifact has its clause, raw path property
	 * and resolved segments printed to standard output, after which its children are still
	 * processed.
	 */
	private final static boolean DEBUG = true;
	private Project project;
	private File sourcefile;
	private List<AnnotationArtifact> annotations;

	public AnnotateJDTPathService(Project project, File sourcefile, List<AnnotationArtifact> annotations) {
		this.project = project;
		this.sourcefile = sourcefile;
		this.annotations = annotations;
	}

	@Override
	public void process(Artifact input) {
		// Starts with no enclosing annotation and no enclosing artifact, so the first level skips
		// both the ancestry check and the clause comparison.
		annotate(input, null, null, this.annotations);
	}

	/**
	 * parent is the annotation in effect for this level and parentArtifact the artifact it was set
	 * on. Both are passed down unchanged through annotations whose path resolves to nothing, so
	 * their children still attach under the nearest resolved enclosing annotation.
	 */
	private void annotate(Artifact input, AnnotationArtifact parent, Artifact parentArtifact,
			List<AnnotationArtifact> annotations) {
		for (AnnotationArtifact annotation : annotations) {
			String[] path = resolveAnnotationPath(annotation);
			Artifact toAnnotate = ArtifactPathResolutionService.findArtifact(input, path);
			if (DEBUG) {
				if (toAnnotate == null) {
					System.out.println(annotation.getClause());
					Optional<String> pathProp = annotation.getProperty("path");
					System.out.println(pathProp.get());
					for (String p : path) {
						System.out.print(p + ", ");
					}
					System.out.println();
					System.out.println("-----");
					System.out.println("toAnnotate: " + toAnnotate);
					System.out.println("----------");
				}
			}
			if (toAnnotate != null) {
				if (parentArtifact != null) {
					// If isAncestor(parentArtifact, toAnnotate) is false, an error is printed and
					// this annotation and its whole subtree are dropped, because continue skips
					// the recursion.
					if (!AncestryService.isAncestor(parentArtifact, toAnnotate)) {
						System.err.println("ERROR: Break in Tree Structure.");
						continue;
					}
				}
				// Same clause as the annotation in effect: nothing is set here, and the children
				// keep the enclosing context, so the enclosing artifact stays the anchor for the
				// ancestry check.
				if (parent != null && annotation.getClause().equals(parent.getClause())) {
					annotate(input, parent, parentArtifact, annotation.getChildren());
					continue;
				}
				// A clause repeated higher up in this annotation's own parent chain is represented
				// by that ancestor: the artifact gets the ancestor annotation, which also becomes
				// the context for the children.
				AnnotationArtifact ancestorAnnotation = getClauseInAncestor(annotation);
				if (ancestorAnnotation != null) {
					toAnnotate.setAnnotation(ancestorAnnotation);
					annotate(input, ancestorAnnotation, toAnnotate, annotation.getChildren());
					continue;
				}
				toAnnotate.setAnnotation(annotation);
				annotate(input, annotation, toAnnotate, annotation.getChildren());
				continue;
			}
			annotate(input, parent, parentArtifact, annotation.getChildren());
		}
	}

	/**
	 * Walks the annotation tree through getParent and returns the nearest ancestor with an equal
	 * clause, or null. This ignores which enclosing annotation annotate is currently using.
	 */
	private AnnotationArtifact getClauseInAncestor(AnnotationArtifact annotation) {
		AnnotationArtifact ancestor = annotation.getParent();
		while (ancestor != null) {
			if (annotation.getClause().equals(ancestor.getClause())) {
				return ancestor;
			}
			ancestor = ancestor.getParent();
		}
		return null;
	}

	/**
	 * Any type name other than CIDE splits on slashes, so "a/b/c" gives [a, b, c], and a leading
	 * slash gives an empty first segment.
	 */
	private String[] resolveAnnotationPath(AnnotationArtifact annotation) {
		Optional<String> pathProp = annotation.getProperty("path");
		String path = pathProp.get();
		if (annotation.getAnnotationType().getName().equals("CIDE")) {
			List<String> pList = getCidePath(path);
			return pList.toArray(new String[pList.size()]);
		} else {
			return path.split("/");
		}
	}

	/**
	 * Splits at every ':' and '/', dropping runs of separators before each token:
	 * "/CompilationUnit[A]/TypeDeclaration:A" gives [CompilationUnit[A], TypeDeclaration, A]. A
	 * trailing separator leaves an empty final token, since the emptied remainder is sliced at
	 * index 0.
	 */
	private List<String> getCidePath(String path) {
		List<String> pList = new ArrayList<>();
		while (!path.isEmpty()) {
			while (path.startsWith("/") || path.startsWith(":")) {
				path = path.substring(1);
			}
			int index = getNextCideIndex(path);
			String s = path.substring(0, index);
			pList.add(s);
			path = path.substring(index);
		}
		return convertCideToJdtPath(pList);
	}

	/**
	 * Declaration, type and name tokens consume the following token as the node's name. Statement
	 * and expression kinds emit an empty name. "body[body]" becomes "body", "thrownExceptions"
	 * becomes "thrownExceptionTypes", and unknown tokens pass through unchanged. For
	 * [CompilationUnit[A], TypeDeclaration, A], the result is two segments, each starting "A:#:",
	 * with the CompilationUnit and TypeDeclaration types.
	 */
	private List<String> convertCideToJdtPath(List<String> pList) {
		List<String> jdtPath = new ArrayList<>();

		// A child index moves through three slots that shift left once per loop pass. It is
		// appended as ":#:n" to the segment of the pass in which it sits in slot 0. An index from
		// "X[n]" lands in slot 0 and applies to X's own segment. One from "Block[n]" lands in slot
		// 2 and applies to the segment emitted two passes later. A pass that consumes extra tokens
		// still counts once.
		int[] childIndexes = new int[] { -1, -1, -1 };
		for (int i = 0; i < pList.size(); i++) {
			String id, type;

			String p = pList.get(i);
			// "Block[2]" emits the BLOCK segment without an index and holds 2 for two passes;
			// "IfStatement[1]" emits the IfStatement segment with ":#:1" appended.
			if (p.matches("Block\\[\\d+\\]$")) {
				int childIndex = Integer.parseInt(p.substring(p.indexOf('[') + 1, p.indexOf(']')));
				childIndexes[2] = childIndex;
				p = p.substring(0, p.indexOf('['));
			} else if (p.matches(".*\\[\\d+\\]$")) {
				int childIndex = Integer.parseInt(p.substring(p.indexOf('[') + 1, p.indexOf(']')));
				childIndexes[0] = childIndex;
				p = p.substring(0, p.indexOf('['));
			}
			if (p.startsWith("CompilationUnit[")) {
				id = p.substring("CompilationUnit[".length(), p.indexOf(']'));
				type = "org.eclipse.jdt.core.dom.CompilationUnit:15";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("ImportDeclaration")) {
				i++;
				id = "import " + pList.get(i) + ";";
				type = "org.eclipse.jdt.core.dom.ImportDeclaration:26";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("TypeDeclaration")) {
				i++;
				id = pList.get(i);
				type = "org.eclipse.jdt.core.dom.TypeDeclaration:55";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("MethodDeclaration")) {
				i++;
				i++;
				id = pList.get(i);
				i++;
				String parameters = pList.get(i);
				parameters = parameters.substring(1, parameters.length() - 1);
				String[] paras = parameters.split(";");
				boolean first = true;
				id = id + "(";
				for (String parameter : paras) {
					if (!first) {
						id = id + ", ";
					} else {
						first = false;
					}
					id = id + parameter;
				}
				id = id + ")";
				type = "org.eclipse.jdt.core.dom.MethodDeclaration:31";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("FieldDeclaration")) {
				i++;
				id = "FIELD " + pList.get(i);
				type = "org.eclipse.jdt.core.dom.FieldDeclaration:23";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("SingleVariableDeclaration")) {
				i++;
				id = pList.get(i);
				type = "org.eclipse.jdt.core.dom.SingleVariableDeclaration:44";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("VariableDeclarationFragment")) {
				i++;
				id = pList.get(i);
				type = "org.eclipse.jdt.core.dom.VariableDeclarationFragment:59";
				jdtPath.add("^" +id + ":#:" + type);
			} else if (p.equals("PrimitiveType")) {
				i++;
				id = pList.get(i);
				type = "org.eclipse.jdt.core.dom.PrimitiveType:39";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("QualifiedName")) {
				i++;
				id = pList.get(i);
				if (id.matches(".*\\[\\d+\\]$")) {
					id = id.substring(0, id.indexOf('['));
				}
				type = "org.eclipse.jdt.core.dom.QualifiedName:40";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("SimpleType")) {
				i++;
				id = pList.get(i);
				if (id.matches(".*\\[\\d+\\]$")) {
					id = id.substring(0, id.indexOf('['));
				}
				// Keeps only the part after the last dot, so "java.util.List[0]" becomes "List"; a
				// dot at index 0 is kept.
				int index = id.lastIndexOf('.');
				if (index > 0) {
					id = id.substring(index + 1);
				}
				type = "org.eclipse.jdt.core.dom.SimpleType:43";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("SimpleName")) {
				i++;
				id = pList.get(i);
				if (id.matches(".*\\[\\d+\\]$")) {
					id = id.substring(0, id.indexOf('['));
				}
				type = "org.eclipse.jdt.core.dom.SimpleName:42";
				
				// A name directly after the "thrownExceptionTypes" segment is emitted as a
				// SimpleType, not a SimpleName.
				if(jdtPath.get(jdtPath.size() - 1).equals("thrownExceptionTypes")) {
					type = "org.eclipse.jdt.core.dom.SimpleType:43";
				}
				
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("Modifier")) {
				type = "org.eclipse.jdt.core.dom.Modifier:83";
				jdtPath.add(":#:" + type);
			} else if (p.equals("IfStatement")) {
				type = "org.eclipse.jdt.core.dom.IfStatement:25";
				jdtPath.add(":#:" + type);
			} else if (p.equals("WhileStatement")) {
				type = "org.eclipse.jdt.core.dom.WhileStatement:61";
				jdtPath.add(":#:" + type);
			} else if (p.equals("DoStatement")) {
				type = "org.eclipse.jdt.core.dom.DoStatement:19";
				jdtPath.add(":#:" + type);
			} else if (p.equals("ForStatement")) {
				type = "org.eclipse.jdt.core.dom.ForStatement:24";
				jdtPath.add(":#:" + type);
			} else if (p.equals("TryStatement")) {
				type = "org.eclipse.jdt.core.dom.TryStatement:54";
				jdtPath.add(":#:" + type);
			} else if (p.equals("SwitchStatement")) {
				type = "org.eclipse.jdt.core.dom.SwitchStatement:50";
				jdtPath.add(":#:" + type);
			} else if (p.equals("SwitchCase")) {
				type = "org.eclipse.jdt.core.dom.SwitchCase:49";
				jdtPath.add(":#:" + type);
			} else if (p.equals("ExpressionStatement")) {
				type = "org.eclipse.jdt.core.dom.ExpressionStatement:21";
				jdtPath.add(":#:" + type);
			} else if (p.equals("ThrowStatement")) {
				type = "org.eclipse.jdt.core.dom.ThrowStatement:53";
				jdtPath.add(":#:" + type);
			} else if (p.equals("BreakStatement")) {
				type = "org.eclipse.jdt.core.dom.BreakStatement:10";
				jdtPath.add(":#:" + type);
			} else if (p.equals("VariableDeclarationStatement")) {
				type = "org.eclipse.jdt.core.dom.VariableDeclarationStatement:60";
				jdtPath.add(":#:" + type);
			} else if (p.equals("AssertStatement")) {
				type = "org.eclipse.jdt.core.dom.AssertStatement:6";
				jdtPath.add(":#:" + type);
			} else if (p.equals("SynchronizedStatement")) {
				type = "org.eclipse.jdt.core.dom.SynchronizedStatement:51";
				jdtPath.add(":#:" + type);
			} else if (p.equals("Assignment")) {
				type = "org.eclipse.jdt.core.dom.Assignment:7";
				jdtPath.add(":#:" + type);
			} else if (p.equals("MethodInvocation")) {
				type = "org.eclipse.jdt.core.dom.MethodInvocation:32";
				jdtPath.add(":#:" + type);
			} else if (p.equals("Initializer")) {
				type = "org.eclipse.jdt.core.dom.Initializer:28";
				jdtPath.add(":#:" + type);
			} else if (p.equals("SuperConstructorInvocation")) {
				type = "org.eclipse.jdt.core.dom.SuperConstructorInvocation:46";
				jdtPath.add(":#:" + type);
			} else if (p.equals("ReturnStatement")) {
				type = "org.eclipse.jdt.core.dom.ReturnStatement:41";
				jdtPath.add(":#:" + type);
			} else if (p.equals("InfixExpression")) {
				type = "org.eclipse.jdt.core.dom.InfixExpression:27";
				jdtPath.add(":#:" + type);
			} else if (p.equals("PrefixExpression")) {
				type = "org.eclipse.jdt.core.dom.PrefixExpression:38";
				jdtPath.add(":#:" + type);
			} else if (p.equals("ConditionalExpression")) {
				type = "org.eclipse.jdt.core.dom.ConditionalExpression:16";
				jdtPath.add(":#:" + type);
			} else if (p.equals("ParenthesizedExpression")) {
				type = "org.eclipse.jdt.core.dom.ParenthesizedExpression:36";
				jdtPath.add(":#:" + type);
			} else if (p.equals("CastExpression")) {
				type = "org.eclipse.jdt.core.dom.CastExpression:11";
				jdtPath.add(":#:" + type);
			} else if (p.equals("BooleanLiteral")) {
				type = "org.eclipse.jdt.core.dom.BooleanLiteral:9";
				jdtPath.add(":#:" + type);
			} else if (p.equals("NullLiteral")) {
				type = "org.eclipse.jdt.core.dom.NullLiteral:33";
				jdtPath.add(":#:" + type);
			} else if (p.equals("StringLiteral")) {
				type = "org.eclipse.jdt.core.dom.StringLiteral:45";
				jdtPath.add(":#:" + type);
			} else if (p.equals("ClassInstanceCreation")) {
				type = "org.eclipse.jdt.core.dom.ClassInstanceCreation:14";
				jdtPath.add(":#:" + type);
			} else if (p.equals("CatchClause")) {
				type = "org.eclipse.jdt.core.dom.CatchClause:12";
				jdtPath.add(":#:" + type);
			} else if (p.equals("FieldAccess")) {
				type = "org.eclipse.jdt.core.dom.FieldAccess:22";
				jdtPath.add(":#:" + type);
			} else if (p.equals("Block")) {
				id = "BLOCK";
				type = "org.eclipse.jdt.core.dom.Block:8";
				jdtPath.add(id + ":#:" + type);
			} else if (p.equals("body[body]")) {
				jdtPath.add("body");
			} else if (p.equals("thrownExceptions")) {
				jdtPath.add("thrownExceptionTypes");
			} else {
				jdtPath.add(p);
			}

			if (childIndexes[0] >= 0) {
				String last = jdtPath.get(jdtPath.size() - 1);
				jdtPath.remove(jdtPath.size() - 1);
				jdtPath.add(last + ":#:" + childIndexes[0]);
			}

			childIndexes[0] = childIndexes[1];
			childIndexes[1] = childIndexes[2];
			childIndexes[2] = -1;
		}
		return jdtPath;
	}

	/**
	 * Returns the position of the first ':' or '/', or the length when neither occurs; for
	 * "TypeDeclaration:A/body" that is 15.
	 */
	private int getNextCideIndex(String path) {
		int colonIndex = path.indexOf(":");
		int slashIndex = path.indexOf("/");
		if (colonIndex == -1 && slashIndex == -1) {
			return path.length();
		} else if (colonIndex == -1) {
			return slashIndex;
		} else if (slashIndex == -1) {
			return colonIndex;
		} else {
			return Math.min(slashIndex, colonIndex);
		}
	}
}
