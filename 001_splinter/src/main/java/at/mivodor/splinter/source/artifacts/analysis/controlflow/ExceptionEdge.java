/*
 * A control flow edge that carries the type of the exception it stands for; nodes keep these edges
 * in their own exceptions list, not in next or alternatives.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.Type;

public class ExceptionEdge extends ControlFlowGraphEdge {

    private Type exceptionType;

    public ExceptionEdge(ControlFlowGraphNode source, ControlFlowGraphNode target, Clause condition, Type exceptionType) {
        super(source, target, condition);
        this.exceptionType = exceptionType;
    }

    public Type getExceptionType() {
        return exceptionType;
    }

}
