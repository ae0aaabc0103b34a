/*
 * Abstract parser base that fixes the property keys for where an annotation starts and ends.
 * RegexLocationBasedAnnotationParser stores position, line, column and length for the opening
 * marker, and the matching END_ keys for the closing one.
 */
package at.mivodor.splinter.source.annotations.parser;

import at.mivodor.splinter.project.Project;

public abstract class LocationBasedAnnotationParser extends AnnotationParser {

	public final static String LINE = "line";
	public final static String COL = "col";
	public final static String POS = "pos";
	public final static String LENGTH = "length";
	public final static String END_LINE = "endline";
	public final static String END_COL = "endcol";
	public final static String END_POS = "endpos";
	public final static String END_LENGTH = "endlength";

	public LocationBasedAnnotationParser(Project project) {
		super(project);
	}
}
