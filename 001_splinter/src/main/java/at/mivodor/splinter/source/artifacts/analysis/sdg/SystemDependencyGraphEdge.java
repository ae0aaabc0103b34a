/*
 * The base for graph edges: a source, a target and the condition under which the edge holds.
 * Building an edge adds it to the target's incoming list, so every edge is visible from its
 * target. Without an explicit condition, the edge takes the target's presence condition.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.Clause;

public abstract class SystemDependencyGraphEdge {
  private SystemDependecyGraphNode source;
  private SystemDependecyGraphNode target;
  private Clause condition;

  public SystemDependencyGraphEdge(
      SystemDependecyGraphNode source, SystemDependecyGraphNode target) {
    this(source, target, target.getPresentsCondition());
  }

  public SystemDependencyGraphEdge(
      SystemDependecyGraphNode source, SystemDependecyGraphNode target, Clause condition) {
    this.source = source;
    this.target = target;
    this.condition = condition;
    this.target.addIncomingNeighbors(this);
  }

  public SystemDependecyGraphNode getSource() {
    return source;
  }

  public SystemDependecyGraphNode getTarget() {
    return target;
  }

  public Clause getCondition() {
    return condition;
  }

  public void setCondition(Clause condition) {
    this.condition = condition;
  }
}
