/*
 * A statement that transfers control to another node, known either at once or found later.
 * Constructors given a node build the edge immediately and mark the jump resolved. Constructors
 * given an artifact only store it, and resolveJumpTarget must then run over the built graph. With
 * resolveToNext, the jump lands on the node after the matched one. The jump edge comes first among
 * the control-flow edges.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.analysis.sdg.iterator.SystemDependecyGraphIterator;

import java.util.LinkedList;
import java.util.List;

public class JumpNode extends StatementNode {
  private boolean resolved;
  private ControlDependencyEdge jumpTarget;
  private Artifact targetArtifact;
  private boolean resolveToNext;

  public JumpNode(Artifact artifact, SystemDependecyGraphNode jumpTarget) {
    // Without an explicit condition, the edge takes the jumping statement's own presence
    // condition.
    this(artifact, jumpTarget, artifact.getPresentsCondition());
  }

  public JumpNode(Artifact artifact, SystemDependecyGraphNode jumpTarget, Clause condition) {
    super(artifact);
    setJumpTarget(jumpTarget, condition);
    this.resolved = true;
  }

  public JumpNode(Artifact artifact, Artifact targetArtifact) {
    this(artifact, targetArtifact, false);
  }

  public JumpNode(Artifact artifact, Artifact targetArtifact, boolean resolveToNext) {
    super(artifact);
    this.targetArtifact = targetArtifact;
    this.resolveToNext = resolveToNext;
    this.resolved = false;
  }

  public ControlDependencyEdge getJumpTarget() {
    return jumpTarget;
  }

  /**
   * The default condition is this jump's presence condition, not the target's.
   */
  public void setJumpTarget(SystemDependecyGraphNode jumpTarget) {
    setJumpTarget(jumpTarget, getPresentsCondition());
  }

  public void setJumpTarget(SystemDependecyGraphNode jumpTarget, Clause condition) {
    this.jumpTarget = new ControlDependencyEdge(this, jumpTarget, condition);
  }

  public boolean isResolved() {
    return resolved;
  }

  public Artifact getTargetArtifact() {
    return targetArtifact;
  }

  @Override
  public List<ControlDependencyEdge> getControlFlowEdges() {
    List<ControlDependencyEdge> targets = new LinkedList<>();
    // An unresolved jump has no edge yet, so only the inherited edges are returned, and for a
    // statement these are empty.
    if (jumpTarget != null) {
      targets.add(jumpTarget);
    }
    targets.addAll(super.getControlFlowEdges());
    return targets;
  }

  /**
   * Walks the graph in iterator order and stops at the first node whose artifact is the same
   * object. If none matches, resolved stays false and the edge keeps its previous value.
   */
  public void resolveJumpTarget(SystemDependecyGraph sdg) {
    SystemDependecyGraphIterator<SystemDependecyGraphNode> it =
        new SystemDependecyGraphIterator<>(sdg);
    while (it.hasNext()) {
      SystemDependecyGraphNode node = it.next();
      if (node.getArtifact() == targetArtifact) {
        if (resolveToNext) {
          // jump to the node following the target in control flow
          setJumpTarget(node.getNextInControlFlow());
        } else {
          setJumpTarget(node);
        }
        resolved = true;
        break;
      }
    }
  }
}
