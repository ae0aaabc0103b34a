package at.mivodor.splinter.source.annotations.parser;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.artifacts.analysis.SourceAnalysis;
import at.mivodor.splinter.source.printer.annotations.AnnotationPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Extension point found through ServiceLoader. Subclasses need a public no-arg constructor and a
 * provider entry under META-INF/services.
 */
public abstract class AnnotationPlugin {

	/**
	 * A unique ID of this type
	 *
	 * @return a unique id
	 */
	public abstract String getPluginId();

	/**
	 * The human-readable name of this source type
	 *
	 * @return the name of this source type
	 */
	public abstract String getName();

	/**
	 * The human-readable description of this source type
	 *
	 * @return the description of this source type
	 */
	public abstract String getDescription();

	/**
	 * Returns the annotation type of this annotation plugin
	 *
	 * @return the type instance
	 */
	public abstract AnnotationType getAnnotationType();

	/**
	 * Returns the annotation parser of this plugin
	 *
	 * @param project the project
	 * @return the annotation parser
	 */
	public abstract AnnotationParser createAnnotationParser(Project project);

	/**
	 * Returns the annotation printer of this plugin
	 *
	 * @param project the project
	 * @return the annotation printer
	 */
	public abstract AnnotationPrinter createAnnotationPrinter(Project project);

	/**
	 * Returns an optional source code analysis
	 *
	 * @return the source code analysis or {@code null} if none is available
	 */
	public SourceAnalysis getSourceAnalysis() {
		// No analysis by default. Plugins that offer one override this.
		return null;
	}

	/**
	 * Returns all available annotation plugins.
	 *
	 * @return array of annotation plugins
	 */
	public static AnnotationPlugin[] getSourcePlugins() {
		// Each call creates a new loader, so every call instantiates fresh plugin objects. The
		// order follows the provider configuration files.
		ServiceLoader<AnnotationPlugin> loader = ServiceLoader.load(AnnotationPlugin.class);
		List<AnnotationPlugin> plugins = new ArrayList<>();
		for (AnnotationPlugin plugin : loader) {
			plugins.add(plugin);
		}
		return plugins.toArray(new AnnotationPlugin[plugins.size()]);
	}
}
