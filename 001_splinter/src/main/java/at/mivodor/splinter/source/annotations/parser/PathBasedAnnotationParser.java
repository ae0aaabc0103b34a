/*
 * Abstract parser base for path-based annotations, holding the property key used for a path.
 */
package at.mivodor.splinter.source.annotations.parser;

import at.mivodor.splinter.project.Project;

public abstract class PathBasedAnnotationParser extends AnnotationParser {

	public final static String PATH = "path";

	public PathBasedAnnotationParser(Project project) {
		super(project);
	}
}
