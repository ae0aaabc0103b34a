package at.mivodor.splinter.source.printer.annotations;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;

/**
 * An annotation printer that writes out annotations for a specific annotation type.
 *
 */
public abstract class AnnotationPrinter {

    private Project project;

    public AnnotationPrinter(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Creates an annotation printer for the specified annotation type.
     *
     * @param type the annotation type
     * @param project the current project
     * @param args additional arguments (currently unused)
     * @return an annotation printer
     */
    public static final AnnotationPrinter createPrinter(AnnotationType type, Project project, Object... args) {
        // The args are ignored; the printer comes from the plug-in of the annotation type, and
        // type must not be null.
        return type.getAnnotationPlugin().createAnnotationPrinter(project);
    }
}
