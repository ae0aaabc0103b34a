/*
 * Represents a method or constructor body as a scope. It keeps the body's parameters, the call
 * references that target it, and its exit nodes. addExit appends a closing ExitNode only when the
 * current last child does not already end every path. containsAllExits decides this by descending
 * through the last child of try/catch nodes, branches, branch tables and nested scopes. Each
 * ExitNode adds itself to the exit list when it is constructed. For constructors, the added exit
 * also records a read of the current instance.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

import java.util.LinkedList;
import java.util.List;

public class EntryNode extends ScopeNode {
  /**
   * Filled only through addCall. isCalled reports whether it holds anything.
   */
  private List<CallReference> calls;
  private boolean isConstructor;
  private List<ExitNode> exits;
  private List<Variable> parameters;

  public EntryNode(Artifact artifact) {
    super(artifact);
    this.calls = new LinkedList<>();
    this.isConstructor = false;
    this.exits = new LinkedList<>();
    this.parameters = new LinkedList<>();
  }

  /**
   * Replaces the list reference outright, so later changes the caller makes to that list show
   * here.
   */
  public void setParameters(List<Variable> parameters) {
    this.parameters = parameters;
  }

  public List<Variable> getParameters() {
    return parameters;
  }

  protected void addCall(CallReference call) {
    calls.add(call);
  }

  public List<CallReference> getCalls() {
    return calls;
  }

  public boolean isCalled() {
    return !calls.isEmpty();
  }

  public boolean isConstructor() {
    return isConstructor;
  }

  public void setConstructor(boolean isConstructor) {
    this.isConstructor = isConstructor;
  }

  /**
   * Call this once the body's children are in place, because only the present last child is
   * checked. Example: a body ending in a return already has an ExitNode last, so nothing is added.
   * A body ending in an if without an else gets a new exit.
   */
  public void addExit() {
    if (!containsAllExits()) {
      if (isConstructor()) {
        ExitNode exit = new ExitNode(getArtifact(), this);

        // usage to show that 'this' is returned
        List<DataReference> references = new LinkedList<>();
        references.add(new CurrentInstanceReference(getArtifact(), exit, this));
        exit.addDataUsage(references, getPresentsCondition(), DataUsageType.READ_REF);

        addChild(exit);
      } else {
        addChild(new ExitNode(getArtifact(), this));
      }
    }
  }

  /**
   * Reached from the ExitNode constructor. It only records the exit; making it a child is left to
   * the caller, as addExit() does with addChild.
   */
  protected void addExit(ExitNode exit) {
    this.exits.add(exit);
  }

  public List<ExitNode> getExits() {
    return exits;
  }

  private boolean containsAllExits() {
    // An empty body, as of an abstract method, has no exit yet, so one is added for it.
    if (getChildren().isEmpty()) {
      return false;
    }

    // Only the last child is examined, because falling off the end of the body happens after it.
    SystemDependecyGraphNode lastNode =
        getChildren().get(getChildren().size() - 1).getTarget(); // get last Child

    return containsAllExits(lastNode);
  }

  /**
   * True only when every path through lastNode ends in an ExitNode, and an ExceptionNode also
   * counts. A null argument, such as a missing finally block, fails every instanceof test and
   * yields false.
   */
  private boolean containsAllExits(SystemDependecyGraphNode lastNode) {
    if (lastNode instanceof ExitNode) {
      return true;
    }

    if (lastNode instanceof CatchNode) {
      // A finally block that exits covers all paths; otherwise the try body and every non-null
      // catch clause must exit.
      if (containsAllExits(((CatchNode) lastNode).getFinallyBlock())) {
        return true;
      } else {
        // The CatchNode's own children form the try body. An empty try body counts as not exiting.
        List<ControlDependencyEdge> tryBody = ((CatchNode) lastNode).getChildren();
        if (tryBody.isEmpty() || !containsAllExits(tryBody.get(tryBody.size() - 1).getTarget())) {
          return false;
        }
        for (ScopeNode catchBlock : ((CatchNode) lastNode).getCatchClauses().values()) {
          if (catchBlock != null) {
            if (!containsAllExits(catchBlock)) {
              return false;
            }
          }
        }
        return true;
      }
    }

    if (lastNode instanceof BranchNode) {
      // A branch missing either target can fall through, so it cannot close all paths.
      if (((BranchNode) lastNode).getConditionHolds() == null
          || ((BranchNode) lastNode).getConditionFails() == null) {
        return false;
      }

      return containsAllExits(((BranchNode) lastNode).getConditionHolds().getTarget())
          && containsAllExits(((BranchNode) lastNode).getConditionFails().getTarget());
    }

    if (lastNode instanceof BranchTableNode) {
      // Without a default target unmatched values fall through, so the switch cannot guarantee
      // an exit.
      if (((BranchTableNode) lastNode).getDefaultJumpTarget() == null
          || !containsAllExits(
              ((BranchTableNode) lastNode).getDefaultJumpTarget().getTarget())) {
        return false;
      }

      // Null entries in the jump target list are skipped, not treated as falling through.
      for (ControlDependencyEdge jumpTarget : ((BranchTableNode) lastNode).getJumpTargets()) {
        if (jumpTarget != null) {
          if (!containsAllExits(jumpTarget.getTarget())) {
            return false;
          }
        }
      }
      return true;
    }

    // Any other scope is judged by its last child. An empty scope, or a plain statement that is
    // not an exit, ends in false.
    if (lastNode instanceof ScopeNode) {
      // branch/try has childs
      if (!((ScopeNode) lastNode).getChildren().isEmpty()) {
        return containsAllExits(
            ((ScopeNode) lastNode)
                .getChildren()
                .get(((ScopeNode) lastNode).getChildren().size() - 1)
                .getTarget());
      }
    }
    // no exit found
    return false;
  }
}
