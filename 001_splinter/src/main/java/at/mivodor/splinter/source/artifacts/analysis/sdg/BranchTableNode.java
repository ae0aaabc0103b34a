/*
 * Models a multi-way jump statement with an ordered list of control edges to jump targets, plus an
 * optional default target. Targets are added one by one, and each one gets this node's scope.
 * setScope later refreshes the scope of every target, the default included. Ancestry checks the
 * default first and then each listed target, recursing into them.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class BranchTableNode extends StatementNode {

	private List<ControlDependencyEdge> jumpTargets = new LinkedList<>();
	private ControlDependencyEdge defaultJumpTarget;

	/**
	 * Varargs form; the array is viewed as a list and each non-null node is added in order.
	 */
	public BranchTableNode(Artifact artifact, SystemDependecyGraphNode ... jumpTargets) {
		this(artifact, Arrays.asList(jumpTargets));
	}

	public BranchTableNode(Artifact artifact, List<SystemDependecyGraphNode> jumpTargets) {
		super(artifact);
		addJumpTargets(jumpTargets);
	}

	/**
	 * Passing null clears the default; unlike addJumpTarget, this does not assign the target a
	 * scope.
	 */
	public void setDefaultJumpTarget(SystemDependecyGraphNode defaultJumpTarget) {
		if(defaultJumpTarget == null) {
			this.defaultJumpTarget = null;
		} else {
			this.defaultJumpTarget = new ControlDependencyEdge(this, defaultJumpTarget);
		}
	}

	/**
	 * Null targets are skipped silently, so the list holds only real edges.
	 */
	public void addJumpTarget(SystemDependecyGraphNode jumpTarget) {
		if(jumpTarget != null) {
			jumpTargets.add(new ControlDependencyEdge(this, jumpTarget));
			jumpTarget.setScope(getScope());
		}
	}

	public void addJumpTargets(List<SystemDependecyGraphNode> jumpTargets) {
		for(SystemDependecyGraphNode jumpTarget : jumpTargets) {
			addJumpTarget(jumpTarget);
		}
	}

	public List<ControlDependencyEdge> getJumpTargets() {
		return jumpTargets;
	}

	public ControlDependencyEdge getDefaultJumpTarget() {
		return defaultJumpTarget;
	}

    /**
     * Returns the jump-target list itself, without the default edge, so any change a caller makes
     * to it changes this node.
     */
    @Override
    public List<ControlDependencyEdge> getControlFlowEdges() {
        return getJumpTargets();
    }

    @Override
    protected void setScope(ScopeNode scope) {
		super.setScope(scope);
		for(ControlDependencyEdge jumpTarget : jumpTargets) {
			jumpTarget.getTarget().setScope(getScope());
		}
		if(defaultJumpTarget != null) {
			defaultJumpTarget.getTarget().setScope(getScope());
		}
	}

    @Override
    public boolean isAncestorOf(SystemDependecyGraphNode descendant) {
        if(defaultJumpTarget != null) {
            if(descendant == defaultJumpTarget.getTarget()) {
                return true;
            }
            boolean isDefault = defaultJumpTarget.getTarget().isAncestorOf(descendant);
            if(isDefault) {
                return true;
            }
        }
        for(ControlDependencyEdge jumpTarget : jumpTargets) {
            boolean found = descendant == jumpTarget.getTarget() || jumpTarget.getTarget().isAncestorOf(descendant);
            if(found) {
                return true;
            }
        }
        return false;
    }
}
