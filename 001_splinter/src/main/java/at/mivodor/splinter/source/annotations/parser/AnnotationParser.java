package at.mivodor.splinter.source.annotations.parser;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;

import java.io.File;
import java.util.Map;

/**
 * Base class for parsers that turn source files into annotation trees for one project.
 */
public abstract class AnnotationParser {

	private Project project;

	public AnnotationParser(Project project) {
		this.project = project;
	}

	/**
	 * Parses the given {@code files} and returns their annotations in a map.
	 *
	 * @param files the files to parse
	 * @return the parsed annotations per file
	 */
	public abstract Map<File, BaseAnnotation> parse(File... files);

	/**
	 * Delegates to the type's plugin, so every parser is created by the plugin that owns its type.
	 */
	public final static AnnotationParser createParser(AnnotationType type, Project project) {
		return type.getAnnotationPlugin().createAnnotationParser(project);
	}

	public Project getProject() {
		return project;
	}

	public abstract AnnotationType getAnnotationType();
}
