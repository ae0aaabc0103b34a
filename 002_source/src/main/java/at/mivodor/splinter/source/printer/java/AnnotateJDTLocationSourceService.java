/*
 * Inserts conditional annotations as block comments into Java source text that has already been
 * printed. process re-parses the buffer into a fresh artifact tree, then copies annotations onto
 * it from the original tree by walking both trees' children side by side. It then asks
 * JavaAnnotationPositionSerivce for marker positions in the new text and inserts each marker from
 * the end of the buffer backwards. The printer comes either from the fixed annotationType or, when
 * that is null, from each annotation's own type.
 */
package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;
import at.mivodor.splinter.source.parser.java.JavaJDTParser;
import at.mivodor.splinter.source.printer.annotations.AnnotationPrinter;
import at.mivodor.splinter.source.printer.annotations.LocationBasedAnnotationPrinter;
import at.mivodor.splinter.source.service.IUnaryService;
import at.mivodor.splinter.source.service.artifact.RootService;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class AnnotateJDTLocationSourceService implements IUnaryService<StringBuffer> {

	private Project project;
	private File sourcefile;
	private Artifact artifact;
	private AnnotationType annotationType;
	private boolean allAnnotations;


	public AnnotateJDTLocationSourceService(Project project, File sourcefile, Artifact artifact,
			AnnotationType annotationType, boolean allAnnotations) {
		this.project = project;
		this.sourcefile = sourcefile;
		this.artifact = artifact;
		this.annotationType = annotationType;
		this.allAnnotations = allAnnotations;
	}

	@Override
	public void process(StringBuffer codeBuffer) {
		// An empty buffer, or a tree where no artifact has an annotation with a clause, leaves the
		// text unchanged.
		if(codeBuffer.length() == 0 || !containsAnnotations(artifact)) {
			return;
		}
		// re-parse the printed code and move the annotations onto the new tree
		Artifact parsed = JavaJDTParser.parseSingleCompilationUnit(codeBuffer.toString(), artifact.getId());
		// Positions must come from the re-parsed tree, because only its offsets match the buffer
		// text; the annotations live on the original tree, so they are copied across first.
		moveAnnotations(artifact, parsed);
		// get positions and insert comments
		List<Annotation> annotations = new JavaAnnotationPositionSerivce(allAnnotations).process(parsed);
		// The list comes sorted by ascending position, so reversing it inserts the highest offset
		// first. For example, inserting at 120 and then at 40 leaves offset 40 valid, while the
		// reverse order would shift the text that offset 120 points at.
		Collections.reverse(annotations);
		for(Annotation anno : annotations) {
			if(anno == null) {
				continue;
			}
			AnnotationArtifact annoA = anno.getAnnotationArtifact();
			if(annoA == null) {
				continue;
			}
			AnnotationPrinter annotationPrinter = null;
			if(annotationType == null) {
				annotationPrinter = AnnotationPrinter.createPrinter(anno.getAnnotationArtifact().getAnnotationType(), project);
			} else {
				annotationPrinter = AnnotationPrinter.createPrinter(annotationType, project);
			}
			// Only location-based printers produce text here; annotations with any other printer
			// are skipped.
			if(annotationPrinter instanceof LocationBasedAnnotationPrinter) {
				int pos = anno.getPos();
				Clause cl = anno.getAnnotationArtifact().getClause();
				// The kind chooses which printer method renders the clause; the string stays empty
				// if no case matches.
				String clause = "";
				switch(anno.getKind()) {
				case IF:
					clause = ((LocationBasedAnnotationPrinter) annotationPrinter).getIfAnnotation(cl);
					break;
				case ELSIF:
					clause = ((LocationBasedAnnotationPrinter) annotationPrinter).getElseIfAnnotation(cl);
					break;
				case ELSE:
					clause = ((LocationBasedAnnotationPrinter) annotationPrinter).getElseAnnotation(cl);
					break;
				case END:
					clause = ((LocationBasedAnnotationPrinter) annotationPrinter).getEndAnnotation(cl);
					break;
				}
				// An END marker gets its line break before the comment and every other kind gets
				// it after, so the comment sits on its own line next to the statement or
				// declaration.
				if(addLineBreak(anno)) {
					if(anno.getKind() == Annotation.Kind.END)
						codeBuffer.insert(pos, "\n/*"+clause+"*/");
					else
						codeBuffer.insert(pos, "/*"+clause+"*/\n");
				} else {
					codeBuffer.insert(pos, "/*"+clause+"*/");
				}
			}
		}
	}

	/**
	 * Copies the root's annotation first, then recurses through the children, so the whole subtree
	 * is carried over in one call.
	 */
	private void moveAnnotations(Artifact original, Artifact reparsed) {
		reparsed.setAnnotation(original.getAnnotation());
		moveNextLevelAnnotations(original, reparsed);
	}

	private void moveNextLevelAnnotations(Artifact original, Artifact reparsed) {
		List<Artifact> originalChildren = original.getChildren();
		List<Artifact> reparsedChildren = reparsed.getChildren();
		// Children are paired only by index. When the counts differ, that whole subtree gets no
		// annotations, and a message is printed only if it held annotations.
		if(originalChildren.size() == reparsedChildren.size()) {
			for(int i = 0; i < originalChildren.size(); i++) {
				Artifact originalChild = originalChildren.get(i);
				Artifact reparsedChild = reparsedChildren.get(i);
				if(originalChild.getId().equals(reparsedChild.getId())) {
					moveAnnotations(originalChild, reparsedChild);
				} else {
					// With differing ids, the annotation still moves when the types match; either
					// way the mismatch is reported.
					if(originalChild.getType().equals(reparsedChild.getType())) {
						moveAnnotations(originalChild, reparsedChild);
					}
					System.err.println("Different Children at same position!");
				}
			}
		} else {
			if(containsAnnotations(original)) {
				System.err.println("Different amount of Children! In: "+RootService.root(original));
			}
		}
	}

	/**
	 * Returns true for the method-declaration type string, statements, field and import
	 * declarations, and the statements list of a block. Markers created without a source artifact
	 * never get a line break.
	 */
	private boolean addLineBreak(Annotation anno) {
		if(anno.getArtifact() == null) {
			return false;
		} else if(
			anno.getArtifact().getType().equals("org.eclipse.jdt.core.dom.MethodDeclaration:31") ||
			JDTArtifactTypes.isStatement(anno.getArtifact()) ||
			JDTArtifactTypes.isFieldDeclaration(anno.getArtifact()) ||
			JDTArtifactTypes.isImportDeclaration(anno.getArtifact()) ||
			anno.getArtifact().getId().equals("statements") && JDTArtifactTypes.isBlock(anno.getArtifact().getParent())
		) {
			return true;
		}
		return false;
	}

	/**
	 * Stops at the first artifact in the tree whose annotation has a non-null clause; annotations
	 * without a clause do not count.
	 */
	private boolean containsAnnotations(Artifact artifact) {
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifact);
		while(it.hasNext()) {
			Artifact a = it.next();
			if(a.getAnnotation() != null && a.getAnnotation().getClause() != null) {
				return true;
			}
		}
		return false;
	}


}
