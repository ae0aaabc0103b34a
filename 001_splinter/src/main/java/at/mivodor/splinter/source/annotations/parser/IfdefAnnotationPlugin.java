package at.mivodor.splinter.source.annotations.parser;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.printer.annotations.AnnotationPrinter;
import at.mivodor.splinter.source.printer.annotations.IfdefAnnotationPrinter;

import java.io.File;
import java.util.Collection;

/**
 * Location-based annotations written as the markers {@code #if <clause>}, {@code #elif <clause>},
 * {@code #else} and {@code #endif} in a line comment ({@code //#if A && !B}) or a block comment
 * (the same text between slash-star and star-slash), the clause in the grammar of ClauseParser.
 * The plugin is its own annotation type, so a caller hands {@code new IfdefAnnotationPlugin()} to
 * {@link Project#setAnnotationType(AnnotationType)}.
 */
public class IfdefAnnotationPlugin extends AnnotationPlugin implements AnnotationType {

	@Override
	public String getPluginId() {
		// The class name is the plugin id, so renaming or moving the class changes the id.
		return IfdefAnnotationPlugin.class.getName();
	}

	@Override
	public String getName() {
		return "IFDEF";
	}

	@Override
	public String getDescription() {
		return "#if, #elif, #else and #endif markers in line or block comments";
	}

	@Override
	public AnnotationType getAnnotationType() {
		// Plugin and annotation type are the same object, so this and getAnnotationPlugin return
		// this.
		return this;
	}

	@Override
	public AnnotationPlugin getAnnotationPlugin() {
		return this;
	}

	@Override
	public AnnotationKind getAnnotationKind() {
		// Markers bracket code by position, so the location-based parser and printer handle them.
		return AnnotationKind.LOCATION;
	}

	@Override
	public AnnotationParser createAnnotationParser(Project project) {
		// The parser returns this plugin from its own getAnnotationType.
		return new IfdefAnnotationParser(project, this);
	}

	@Override
	public AnnotationPrinter createAnnotationPrinter(Project project) {
		// The printer writes bare markers; the surrounding comment comes from the source printer.
		return new IfdefAnnotationPrinter(project);
	}

	@Override
	public void preProcess(File... path) {
		// the markers need no preparation
	}

	@Override
	public void postProcess(Collection<Artifact> artifacts) {
		// the markers need no post-processing
	}
}
