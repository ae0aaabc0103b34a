/*
 * Computes the opening and closing marker positions for every annotated artifact in a parsed Java
 * tree. process walks the tree depth first, collects markers for each annotated node and its
 * enclosing annotations, drops redundant ones with RedundantAnnotationFilter, and sorts the rest
 * by position. Opening markers for nested annotations that share a position are added outermost
 * first, and closing markers innermost first. Collections.sort is stable, so that nesting order
 * holds wherever offsets tie.
 */
package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.source.annotations.parser.AnnotationKind;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;
import at.mivodor.splinter.source.artifacts.annotations.ElseAnnotationArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.java.JavaSourceType;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;
import at.mivodor.splinter.source.parser.java.JDTArtifactPositions;
import at.mivodor.splinter.source.service.IService;
import at.mivodor.splinter.source.service.artifact.AncestryService;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class JavaAnnotationPositionSerivce implements IService<List<Annotation>, Artifact> {

	private static final boolean DEBUG = false;
	/**
	 * When false, only annotations of LOCATION kind produce markers; the no-argument constructor
	 * sets it to true.
	 */
	private boolean allAnnotations;

	public JavaAnnotationPositionSerivce() {
		this(true);
	}
	
	public JavaAnnotationPositionSerivce(boolean allAnnotations) {
		this.allAnnotations = allAnnotations;
	}

	@Override
	public List<Annotation> process(Artifact input) {
		List<Annotation> annotations = new LinkedList<>();
		// A tree with any other source type yields an empty list.
		if(input.getSourceType() != JavaSourceType.getInstance()) {
			return annotations;
		}
		processRecursive(input, annotations);
		annotations = new RedundantAnnotationFilter(input).process(annotations);
		Collections.sort(annotations, new Comparator<Annotation>() {
			@Override
			public int compare(Annotation o1, Annotation o2) {
				return o1.getPos() - o2.getPos();
			}
		});
		return annotations;
	}

	private void processRecursive(Artifact a, List<Annotation> annotations) {
		AnnotationArtifact aa = a.getAnnotation();
		// BaseAnnotation instances get no markers of their own; their children are still visited.
		if(aa != null && !(aa instanceof BaseAnnotation)) {
			processAnnotation(a, annotations);
		}
		processChildren(a, annotations);
	}

	private void processAnnotation(Artifact a, List<Annotation> annotations) {
		AnnotationArtifact aa = a.getAnnotation();
		if(allAnnotations || aa.getAnnotationType().getAnnotationKind() == AnnotationKind.LOCATION) {
			// Start and end come from JDT node positions, adjusted by posOffset and lengthOffset
			// so the markers enclose the surrounding syntax that belongs to the node.
			int pos = JDTArtifactPositions.getPos(a) + posOffset(a);
			int endpos = JDTArtifactPositions.getEndPos(a) + lengthOffset(a);
			AnnotationArtifact ancestor = aa.getParent();
			List<AnnotationArtifact> ancestorAnnotations = new LinkedList<>();
			// Climbs the annotation parents and stops at null, a BaseAnnotation, or an ancestor
			// whose markers already enclose this range. Each ancestor is prepended, so the list
			// runs outermost to innermost. For example, C under B under A, none yet opened, gives
			// [A, B].
			while(ancestor != null && !(ancestor instanceof BaseAnnotation) && !isAnnotated(ancestor, annotations, pos, endpos)) {
				ancestorAnnotations.add(0, ancestor);
				ancestor = ancestor.getParent();
			}
			// Opens any enclosing annotations at the same start, so for [A, B] and C the order is
			// IF A, IF B, IF C.
			for(AnnotationArtifact anc : ancestorAnnotations) {
				if(anc instanceof ElseAnnotationArtifact) {
					if(anc.getClause() != null) {
						annotations.add(new Annotation(Annotation.Kind.ELSIF, anc, pos));
					} else {
						annotations.add(new Annotation(Annotation.Kind.ELSE, anc, pos));
					}
				} else {
					annotations.add(new Annotation(Annotation.Kind.IF, anc, pos));
				}
			}
			if(aa instanceof ElseAnnotationArtifact) {
				if(aa.getClause() != null) {
					annotations.add(new Annotation(Annotation.Kind.ELSIF, a, pos));
				} else {
					annotations.add(new Annotation(Annotation.Kind.ELSE, a, pos));
				}
				// An else-annotation opens with ELSIF when it has a clause and with ELSE when it
				// has none; in both cases it closes with END.
				annotations.add(new Annotation(Annotation.Kind.END, a, endpos));
			} else {
				annotations.add(new Annotation(Annotation.Kind.IF, a, pos));
				annotations.add(new Annotation(Annotation.Kind.END, a, endpos));
			}
			// Closes the ancestors innermost first at the same end offset, giving END C, END B,
			// END A.
			Collections.reverse(ancestorAnnotations);
			for(AnnotationArtifact anc : ancestorAnnotations) {
				annotations.add(new Annotation(Annotation.Kind.END, anc, endpos));
			}
		}
	}

	private void processChildren(Artifact a, List<Annotation> annotations) {
		for(Artifact child : a.getChildren()) {
			processRecursive(child, annotations);
		}
	}

	/**
	 * Pairs the first non-END marker of this annotation with its next END, in list order. It
	 * returns true if such a pair spans [pos, endpos], or if an opening marker is still unclosed
	 * when the scan ends.
	 */
	private boolean isAnnotated(AnnotationArtifact annotationArtifact, List<Annotation> annotations, int pos, int endpos) {
		Annotation start = null;
		for(Annotation annotation : annotations) {
			if(annotation.getAnnotationArtifact() == annotationArtifact) {
				if(annotation.getKind() == Annotation.Kind.END) {
					if(start != null) {
						if(start.getPos() <= pos && annotation.getPos() >= endpos) {
							return true;
						}
						start = null;
					}
				} else {
					if(start == null) {
						start = annotation;
					}
				}
			}
		}
		return start != null;
	}


	/**
	 * Moves the start back for an else branch of an if statement, and back by three, the length of
	 * "|| ", for extended operands of an infix expression or their direct children.
	 */
	private int posOffset(Artifact a) {
		if(a.getParent() == null || a.getParent().getParent() == null) {
			return 0;
		}
		Artifact parent = a.getParent();
		Artifact pparent = parent.getParent();
		if(parent.getType().equals("org.eclipse.jdt.core.dom.IfStatement:25") && a.getId().equals("elseStatement")) {
			return -6;
		}
		if(parent.getType().equals("org.eclipse.jdt.core.dom.InfixExpression:27") && a.getId().equals("extendedOperands")) {
			return "|| ".length() * -1; // TODO check other operands
		}
		if(pparent.getType().equals("org.eclipse.jdt.core.dom.InfixExpression:27") && parent.getId().equals("extendedOperands")) {
			return "|| ".length() * -1; // TODO check other operands
		}
		return 0;
	}

	/**
	 * Extends the end by one character for a list element that is not last: method parameters,
	 * call or constructor arguments, array initializer expressions, enum constants and super
	 * interfaces. This places the character after the element inside the markers. The last element
	 * of each list gets no extension.
	 */
	private int lengthOffset(Artifact a) {
		if(a.getParent() == null || a.getParent().getParent() == null) {
			return 0;
		}
		Artifact parent = a.getParent();
		Artifact pparent = parent.getParent();
		if(a.getType().equals("org.eclipse.jdt.core.dom.SingleVariableDeclaration:44") &&
				parent.getId().equals("parameters") && pparent.getType().equals("org.eclipse.jdt.core.dom.MethodDeclaration:31") &&
				parent.getChildren().indexOf(a) < parent.getChildren().size()-1 && !isAnnotedMore(a)) {
			// This holds only when isAnnotedMore is false, that is, when no nested artifact
			// carries a related annotation.
			return 1;
		}
		if(parent.getId().equals("arguments") &&
			(pparent.getType().equals("org.eclipse.jdt.core.dom.ClassInstanceCreation:14") ||
					pparent.getType().equals("org.eclipse.jdt.core.dom.MethodInvocation:32")) &&
			parent.getChildren().indexOf(a) < parent.getChildren().size()-1 && !isAnnotedMore(a)) {
			return 1;
		}
		if(pparent.getType().equals("org.eclipse.jdt.core.dom.ArrayInitializer:4") &&
			parent.getId().equals("expressions") && 
			parent.getType().equals("org.eclipse.jdt.core.dom.ChildListPropertyDescriptor") && 
			JDTArtifactTypes.isExpression(a)) {
			List<Artifact> children = parent.getChildren();
			int index = children.indexOf(a);
			if(index < children.size() - 1 && !isAnnotedMore(a)) {
				return 1;
			}
		}
		if(pparent.getType().equals("org.eclipse.jdt.core.dom.EnumDeclaration:71") &&
			parent.getId().equals("enumConstants") && 
			parent.getType().equals("org.eclipse.jdt.core.dom.ChildListPropertyDescriptor") && 
			a.getType().equals("org.eclipse.jdt.core.dom.EnumConstantDeclaration:72")) {
			List<Artifact> children = parent.getChildren();
			int index = children.indexOf(a);
			if(index < children.size()-1) {
				return 1;
			}
		}
		if(pparent.getType().equals("org.eclipse.jdt.core.dom.TypeDeclaration:55") &&
			parent.getId().equals("superInterfaceTypes") && 
			parent.getType().equals("org.eclipse.jdt.core.dom.ChildListPropertyDescriptor") && 
			a.getType().equals("org.eclipse.jdt.core.dom.SimpleType:43")) {
			List<Artifact> children = parent.getChildren();
			int index = children.indexOf(a);
			if(index < children.size()-1) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Scans a's subtree for an annotation that differs from a's own and that
	 * AncestryService.isAncestor relates to a's annotation; the first match returns true.
	 */
	private boolean isAnnotedMore(Artifact a) {
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(a);
		while(it.hasNext()) {
			Artifact next = it.next();
			if(next.getAnnotation() != null) {
				if(next.getAnnotation() != a.getAnnotation() && AncestryService.isAncestor(next.getAnnotation(), a.getAnnotation())) {
					return true;
				}
			}
		}
		return false;
	}

}
