/*
 * Models a two-way branch statement whose control dependency edges lead to the node run when the
 * condition holds and to the node run when it fails, and either side may be absent. Branch targets
 * are kept in the branch's own scope rather than in a scope nested under it. setScope pushes every
 * later scope change down to them. Ancestry is answered only through the two targets, recursing
 * into each.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

import java.util.LinkedList;
import java.util.List;

public class BranchNode extends StatementNode {

	private ControlDependencyEdge conditionHolds;
	private ControlDependencyEdge conditionFails;

	/**
	 * Wraps each non-null target in a new edge from this node and gives it this node's current
	 * scope.
	 */
	public BranchNode(Artifact artifact, SystemDependecyGraphNode conditionHolds, SystemDependecyGraphNode conditionFails) {
		super(artifact);
		if(conditionHolds != null) {
			this.conditionHolds = new ControlDependencyEdge(this, conditionHolds);
			conditionHolds.setScope(getScope());
		}
		if(conditionFails != null) {
			this.conditionFails = new ControlDependencyEdge(this, conditionFails);
			conditionFails.setScope(getScope());
		}
	}

    /**
     * Takes ready-made edges as they are; unlike the other constructor, it does not touch the
     * targets' scope.
     */
    public BranchNode(Artifact artifact, ControlDependencyEdge conditionHolds, ControlDependencyEdge conditionFails) {
        super(artifact);
        this.conditionHolds = conditionHolds;
        this.conditionFails = conditionFails;
    }

	public ControlDependencyEdge getConditionHolds() {
		return conditionHolds;
	}

	public ControlDependencyEdge getConditionFails() {
		return conditionFails;
	}

    /**
     * Lists the holds edge, then the fails edge, then whatever the superclass reports.
     */
    @Override
    public List<ControlDependencyEdge> getControlFlowEdges() {
        List<ControlDependencyEdge> targets = new LinkedList<>();
        if(conditionHolds != null) {
            targets.add(conditionHolds);
        }
        if(conditionFails != null) {
            targets.add(conditionFails);
        }
        targets.addAll(super.getControlFlowEdges());
        return targets;
    }

    @Override
    protected void setScope(ScopeNode scope) {
		super.setScope(scope);
		if(conditionHolds != null) {
			conditionHolds.getTarget().setScope(getScope());
		}
		if(conditionFails != null) {
			conditionFails.getTarget().setScope(getScope());
		}
	}

    @Override
    public boolean isAncestorOf(SystemDependecyGraphNode descendant) {
        if(conditionHolds != null) {
            if(descendant == conditionHolds.getTarget() || conditionHolds.getTarget().isAncestorOf(descendant)) {
                return true;
            }
        }
        if(conditionFails != null) {
            if(descendant == conditionFails.getTarget() || conditionFails.getTarget().isAncestorOf(descendant)) {
                return true;
            }
        }
        return false;
    }
}
