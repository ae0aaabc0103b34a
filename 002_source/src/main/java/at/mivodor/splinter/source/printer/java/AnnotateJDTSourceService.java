/*
 * Formats an AST node to source text and, only for compilation units, hands the text to
 * AnnotateJDTLocationSourceService to add annotation comments. The annotation type decides whether
 * that happens and which annotations are included.
 */
package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.parser.AnnotationKind;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;

import java.io.File;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class AnnotateJDTSourceService implements IService<String, ASTNode> {

	private Project project;
	private File sourcefile;
	private Artifact artifact;
	private AnnotationType annotationType;


	public AnnotateJDTSourceService(Project project, File sourcefile, Artifact artifact,
			AnnotationType annotationType) {
		this.project = project;
		this.sourcefile = sourcefile;
		this.artifact = artifact;
		this.annotationType = annotationType;
	}

	@Override
	public String process(ASTNode input) {
		StringBuffer codeBuffer = new StringBuffer();
		// The formatted text is built from the node's toString output, and the same text is
		// returned when no annotation is inserted.
		codeBuffer.append(JavaJDTPrinter.formatSourceCode(input.toString()));
		if(input instanceof CompilationUnit) {
			// With no fixed type, allAnnotations is false, so only annotations of LOCATION kind
			// get positions, and each one is printed with its own type.
			if(annotationType == null) {
				new AnnotateJDTLocationSourceService(project, sourcefile, artifact, annotationType, false).process(codeBuffer);
			} else if(annotationType.getAnnotationKind() == AnnotationKind.LOCATION) {
				new AnnotateJDTLocationSourceService(project, sourcefile, artifact, annotationType, true).process(codeBuffer);
			} else if(annotationType.getAnnotationKind() == AnnotationKind.PATH) {
				// path annotations are not inserted into the code
			} else if(annotationType.getAnnotationKind() == AnnotationKind.FILE) {
				// file annotations are not inserted into the code
			}
		}
		return codeBuffer.toString();
	}


}
