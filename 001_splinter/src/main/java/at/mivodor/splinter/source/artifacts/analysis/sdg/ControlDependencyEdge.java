/*
 * Marks a graph edge as a control dependency; it adds nothing to the base edge and may carry an
 * optional clause condition.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.Clause;

public class ControlDependencyEdge extends SystemDependencyGraphEdge {

    public ControlDependencyEdge(SystemDependecyGraphNode source, SystemDependecyGraphNode target) {
        super(source, target);
    }

    public ControlDependencyEdge(SystemDependecyGraphNode source, SystemDependecyGraphNode target, Clause condition) {
        super(source, target, condition);
    }

}
