/*
 * Registers Java with the source plugin framework: it names the plugin and hands out the Java
 * source type, a JDT-based parser and printer bound to the given project, and the Java source
 * analysis. The parser, printer and analysis are new objects on each call, so callers never share
 * them, while the source type is a single shared instance.
 */
package at.mivodor.splinter.source.java;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.artifacts.analysis.SourceAnalysis;
import at.mivodor.splinter.source.java.analysis.JavaSourceAnalysis;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.parser.java.JavaJDTParser;
import at.mivodor.splinter.source.plugin.SourcePlugin;
import at.mivodor.splinter.source.printer.SourcePrinter;
import at.mivodor.splinter.source.printer.java.JavaJDTPrinter;

public class JavaPlugin extends SourcePlugin {

	public String getPluginId() {
		return JavaPlugin.class.getName();
	}

	public String getName() {
		return "JavaArtifactPlugin";
	}

	public String getDescription() {
		return "Java Artifact Plugin";
	}

	public SourceType getSourceType() {
		return JavaSourceType.getInstance();
	}

	public SourceParser createSourceParser(Project project) {
		return new JavaJDTParser(project);
	}

	public SourcePrinter createSourcePrinter(Project project) {
		return new JavaJDTPrinter(project);
	}

	public SourceAnalysis getSourceAnalysis() {
		return new JavaSourceAnalysis();
	}

}
