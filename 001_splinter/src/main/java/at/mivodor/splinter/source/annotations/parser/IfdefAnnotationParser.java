package at.mivodor.splinter.source.annotations.parser;

import at.mivodor.splinter.project.Project;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the markers of {@link IfdefAnnotationPlugin}. A marker in a line comment runs to the end
 * of the line, one in a block comment to the comment's end; the match includes the comment
 * delimiters.
 */
public class IfdefAnnotationParser extends RegexLocationBasedAnnotationParser {

	private static final Pattern CLAUSE = Pattern.compile("#(?:if|elif)\\b\\s*(.*?)\\s*(?:\\*/)?$");

	private AnnotationType type;

	public IfdefAnnotationParser(Project project, AnnotationType type) {
		super(project);
		this.type = type;
	}

	@Override
	public AnnotationType getAnnotationType() {
		return type;
	}

	@Override
	public String getIfRegex() {
		return marker("if");
	}

	@Override
	public String getElseIfRegex() {
		return marker("elif");
	}

	@Override
	public String getElseRegex() {
		return marker("else");
	}

	@Override
	public String getEndRegex() {
		return marker("endif");
	}

	@Override
	public String getIfClause(String annotation) {
		return getClause(annotation);
	}

	@Override
	public String getElseIfClause(String annotation) {
		return getClause(annotation);
	}

	private static String marker(String keyword) {
		// \b keeps #if from matching #ifdef. The line form runs to the line's end, and the block
		// form stops at the first star-slash.
		return "//\\s*#" + keyword + "\\b.*|/\\*\\s*#" + keyword + "\\b.*?\\*/";
	}

	private static String getClause(String annotation) {
		Matcher m = CLAUSE.matcher(annotation);
		// group(1) needs a match, so the annotation must contain #if or #elif.
		m.find();
		return m.group(1);
	}
}
