package at.mivodor.splinter.source.printer.annotations;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;

/**
 * Location based printers print the start and end of their started annotation.
 *
 */
public abstract class LocationBasedAnnotationPrinter extends AnnotationPrinter {

    public LocationBasedAnnotationPrinter(Project project) {
        super(project);
    }

    /**
     * Gets the text to be printed at the beginning of the artifact.
     *
     * @param clause
     * @return
     */
    public abstract String getIfAnnotation(Clause clause);

    /**
     * Gets the text to be printed at the beginning of the artifact.
     *
     * @param clause
     * @return
     */
    public abstract String getElseIfAnnotation(Clause clause);

    /**
     * Gets the text to be printed at the beginning of the artifact.
     *
     * @param clause
     * @return
     */
    public abstract String getElseAnnotation(Clause clause);

    /**
     * Gets the text to be printed at the end of the artifact.
     *
     * @param clause
     * @return
     */
    public abstract String getEndAnnotation(Clause clause);
}
