package at.mivodor.splinter.source.printer;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.plugin.SourcePlugin;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class for printers.
 *
 */
public abstract class SourcePrinter {

    /**
     * The annotation type stays null until set through setAnnotationType, and printSources without
     * a type never sets it.
     */
    private Project project;
    private AnnotationType annotationType;

    public SourcePrinter(Project project) {
        this.project = project;
        this.annotationType = null;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Writes artifacts to disk at the location of the {@code SourceParser#SOURCE_FILE} property.
     *
     * @param dir root directory of the source files
     * @param artifacts the artifacts
     */
    public void printArtifacts(File dir, Artifact... artifacts) {
        // Arrays.asList gives a fixed-size view; implementations must not add to or remove from
        // the collection.
        printArtifacts(dir, Arrays.asList(artifacts));
    }

    /**
     * The source type this printer is capable of printing artifacts for.
     *
     * @return the source type
     */
    public abstract SourceType getSourceType();

    /**
     * Writes artifacts to disk at the location of the {@code SourceParser#SOURCE_FILE} property.
     *
     * @param dir root directory of the source files
     * @param artifacts the artifacts
     */
    public abstract void printArtifacts(File dir, Collection<Artifact> artifacts);

    /**
     * Source text of one artifact tree, without annotations and without writing a file.
     *
     * @param artifact the root of the artifact tree
     * @return the source text
     */
    public abstract String getSource(Artifact artifact);

    public void setAnnotationType(AnnotationType annotationType) {
        this.annotationType = annotationType;
    }

    public AnnotationType getAnnotationType() {
        return annotationType;
    }

    /**
     * Writes artifacts to disk at the location of the {@code SourceParser#SOURCE_FILE} property.
     *
     * @param dir root directory of the source files
     * @param project
     * @param artifacts the artifacts
     */
    public static final void printSources(File dir, Project project, Artifact... artifacts) {
        printSources(dir, project, Arrays.asList(artifacts));
    }

    /**
     * Writes artifacts to disk at the location of the {@code SourceParser#SOURCE_FILE} property.
     *
     * @param dir root directory of the source files
     * @param project
     * @param artifacts the artifacts
     */
    public static final void printSources(File dir, Project project, Collection<Artifact> artifacts) {
        // Each source type is printed by its own newly created printer; the order of the groups is
        // not defined.
        Map<SourceType, List<Artifact>> groups = groupBySourceType(artifacts);
        for (Map.Entry<SourceType, List<Artifact>> group : groups.entrySet()) {
            SourceType sourceType = group.getKey();
            SourcePrinter printer = createPrinter(sourceType, project);
            // Artifacts whose source type has no plug-in are silently not printed.
            if (printer != null) {
                printer.printArtifacts(dir, group.getValue());
            }
        }
    }

    /**
     * Writes artifacts to disk at the location of the {@code SourceParser#SOURCE_FILE} property.
     *
     * @param dir root directory of the source files
     * @param project
     * @param annotationType
     * @param artifacts the artifacts
     */
    public static final void printSources(File dir, Project project, AnnotationType annotationType, Artifact... artifacts) {
        printSources(dir, project, annotationType, Arrays.asList(artifacts));
    }

    /**
     * Writes artifacts to disk at the location of the {@code SourceParser#SOURCE_FILE} property.
     *
     * @param dir root directory of the source files
     * @param project
     * @param annotationType
     * @param artifacts the artifacts
     */
    public static final void printSources(File dir, Project project, AnnotationType annotationType, Collection<Artifact> artifacts) {
        Map<SourceType, List<Artifact>> groups = groupBySourceType(artifacts);
        for (Map.Entry<SourceType, List<Artifact>> group : groups.entrySet()) {
            SourceType sourceType = group.getKey();
            SourcePrinter printer = createPrinter(sourceType, project);
            if (printer != null) {
                // Set before printing so the printer writes annotations in the requested form.
                printer.setAnnotationType(annotationType);
                printer.printArtifacts(dir, group.getValue());
            }
        }
    }

    /**
     * Picks the first plug-in in the project's order whose source type matches by identity;
     * returns null if none matches.
     */
    public static SourcePrinter createPrinter(SourceType sourceType, Project project) {
        SourcePlugin[] plugins = project.getSourcePlugins();
        for (SourcePlugin plugin : plugins) {
            if (plugin.getSourceType() == sourceType) {
                return plugin.createSourcePrinter(project);
            }
        }
        return null;
    }

    /**
     * Keeps each artifact's input order within its group.
     */
    private static Map<SourceType, List<Artifact>> groupBySourceType(Collection<Artifact> artifacts) {
        Map<SourceType, List<Artifact>> groups = new HashMap<>();
        for (Artifact a : artifacts) {
            List<Artifact> group = groups.get(a.getSourceType());
            if (group == null) {
                group = new LinkedList<>();
                groups.put(a.getSourceType(), group);
            }
            group.add(a);
        }
        return groups;
    }
}
