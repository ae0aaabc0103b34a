package at.mivodor.splinter.source.printer.annotations;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;

/**
 * Prints the bare markers of {@code IfdefAnnotationPlugin}; the source printer puts them into a
 * block comment.
 */
public class IfdefAnnotationPrinter extends LocationBasedAnnotationPrinter {

    public IfdefAnnotationPrinter(Project project) {
        super(project);
    }

    @Override
    public String getIfAnnotation(Clause clause) {
        // The clause prints in the grammar the parser reads back, e.g. "#if A && !B".
        return "#if " + clause;
    }

    @Override
    public String getElseIfAnnotation(Clause clause) {
        return "#elif " + clause;
    }

    @Override
    public String getElseAnnotation(Clause clause) {
        // The clause is ignored, because #else and #endif carry none.
        return "#else";
    }

    @Override
    public String getEndAnnotation(Clause clause) {
        return "#endif";
    }
}
