package at.mivodor.splinter.source.plugin;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.artifacts.analysis.SourceAnalysis;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.printer.SourcePrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Class providing all details to identify and instantiate components for
 * processing artifacts belonging to a specific source type, which mainly are
 * parsing and printing.
 *
 */
public abstract class SourcePlugin {

    /**
     * Returns the unique identifier of this plug-in.
     *
     * @return identifier
     */
    public abstract String getPluginId();

    /**
     * Returns the name of this plug-in.
     *
     * @return name
     */
    public abstract String getName();

    /**
     * Returns the description of this plug-in.
     *
     * @return description
     */
    public abstract String getDescription();

    /**
     * Gets the source type to be handled by the parser and printer.
     *
     * @return source type
     */
    public abstract SourceType getSourceType();

    /**
     * Creates a source parser instance.
     *
     * @param project the current project
     * @return a source parser instance
     */
    public abstract SourceParser createSourceParser(Project project);

    /**
     * Creates a source printer instance.
     *
     * @param project the current project
     * @return a source printer instance
     */
    public abstract SourcePrinter createSourcePrinter(Project project);

    /**
     * Gets the source analysis component to analyse artifacts.
     *
     * @return a source analysis instance
     */
    public SourceAnalysis getSourceAnalysis() {
        // Defaults to no analysis; callers must allow for null.
        return null;
    }

    /**
     * Returns an array of all registered source plug-ins.
     *
     * @return array of source plug-ins
     */
    public static SourcePlugin[] getSourcePlugins() {
        // Finds implementations registered through the standard ServiceLoader mechanism on the
        // current class path.
        ServiceLoader<SourcePlugin> loader = ServiceLoader.load(SourcePlugin.class);
        List<SourcePlugin> plugins = new ArrayList<>();
        for (SourcePlugin plugin : loader) {
            plugins.add(plugin);
        }
        // Each call loads again and returns new plug-in instances in discovery order.
        return plugins.toArray(new SourcePlugin[plugins.size()]);
    }
}
