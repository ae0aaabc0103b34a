package at.mivodor.splinter.source.artifacts.analysis.controlflow;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;

/**
 * This class represents an edge between {@link ControlFlowGraphNode}s which
 * corresponds to a data flow dependency between the two nodes. The direction of the data flow
 * edge corresponds to the direction of the data flow.
 */
public class DataFlowEdge {

    private ControlFlowGraphNode source;
    private ControlFlowGraphNode target;
    private DataUsage sourceUsage;
    private DataUsage targetUsage;
    private Clause condition;

    public DataFlowEdge(ControlFlowGraphNode source, DataUsage sourceUsage, ControlFlowGraphNode target,
                        DataUsage targetUsage, Clause condition) {
        this.source = source;
        this.sourceUsage = sourceUsage;
        this.target = target;
        this.targetUsage = targetUsage;
        this.condition = condition;
        // Creating the edge is enough to wire it up; callers must not add it to the nodes again or
        // it will appear twice.
        this.source.addOutgoingDataFlow(this);
        this.target.addIncomingDataFlow(this);
    }

    public ControlFlowGraphNode getSource() {
        return this.source;
    }

    public ControlFlowGraphNode getTarget() {
        return this.target;
    }

    public DataUsage getSourceUsage() {
        return sourceUsage;
    }

    public DataUsage getTargetUsage() {
        return targetUsage;
    }

    public Clause getCondition() {
        return condition;
    }

    /**
     * Detaches the edge from both endpoints; the edge object itself keeps its references.
     */
    protected void remove() {
        source.removeOutgoingDataFlow(this);
        target.removeIncomingDataFlow(this);
    }

    @Override
    public String toString() {
        return sourceUsage + " -> " + targetUsage + " (" + condition + ")";
    }

}
