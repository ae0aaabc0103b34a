/*
 * A node that owns an ordered list of child edges and the variables declared in it; its
 * control-flow edges are exactly those child edges. Each add method wraps the child in a
 * ControlDependencyEdge from this scope and sets the child's scope pointer, so order and parent
 * links stay in step. Lookups and ancestry checks compare by identity. isAncestorOf walks scope
 * pointers upward.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.analysis.sdg.iterator.SystemDependecyGraphIterator;

import java.util.LinkedList;
import java.util.List;

public class ScopeNode extends SystemDependecyGraphNode {
  private List<ControlDependencyEdge> children;
  private List<Variable> variables;

  public ScopeNode(Artifact artifact) {
    super(artifact);
    this.children = new LinkedList<>();
    this.variables = new LinkedList<>();
  }

  @Override
  public List<ControlDependencyEdge> getControlFlowEdges() {
    return getChildren();
  }

  /**
   * Linear scan by identity. Returns -1 when the node is not a direct child, which
   * getNextInControlFlow uses to tell children from scopes hanging under a branch.
   */
  public int indexOfChild(SystemDependecyGraphNode child) {
    int index = 0;
    for (ControlDependencyEdge edge : children) {
      if (edge.getTarget() == child) {
        return index;
      }
      index++;
    }
    return -1;
  }

  public List<ControlDependencyEdge> getChildren() {
    return children;
  }

  public void prependChild(SystemDependecyGraphNode child) {
    children.add(0, new ControlDependencyEdge(this, child));
    child.setScope(this);
  }

  public void addChild(SystemDependecyGraphNode child) {
    children.add(new ControlDependencyEdge(this, child));
    child.setScope(this);
  }

  public void addChild(SystemDependecyGraphNode child, int index) {
    children.add(index, new ControlDependencyEdge(this, child));
    child.setScope(this);
  }

  public void addChild(SystemDependecyGraphNode child, Clause condition) {
    children.add(new ControlDependencyEdge(this, child, condition));
    child.setScope(this);
  }

  /**
   * Prebuilt edges are added as given, so their source is not changed to this scope; only each
   * target's scope pointer is updated.
   */
  public void addChildren(List<ControlDependencyEdge> edgesToChildren) {
    children.addAll(edgesToChildren);
    for (ControlDependencyEdge edge : edgesToChildren) {
      SystemDependecyGraphNode child = edge.getTarget();
      child.setScope(this);
    }
  }

  public List<Variable> getVariables() {
    return variables;
  }

  /**
   * Also points the variable's scope here, so isAncestorOf finds the variable under this scope.
   */
  public void addVariable(Variable var) {
    variables.add(var);
    var.setScope(this);
  }

  /**
   * Matches by artifact identity and does not search nested scopes. Returns null when nothing here
   * matches.
   */
  public Variable getVariable(Artifact varArifact) {
    for (Variable var : getVariables()) {
      if (var.getArtifact() == varArifact) {
        return var;
      }
    }
    return null;
  }

  /**
   * True if the variable is declared here or in any nested scope reachable from the children.
   * Jumps lead out of the scope, so they are not followed; the iterator reaches every nested
   * scope itself.
   */
  public boolean isVariableInsideScope(Variable var) {
    if (variables.contains(var)) {
      return true;
    }

    // The iterator starts from the direct children rather than from this node, because this
    // scope's own variables were already checked above.
    List<SystemDependecyGraphNode> children = new LinkedList<>();
    getChildren().forEach(edge -> children.add(edge.getTarget()));
    SystemDependecyGraphIterator<SystemDependecyGraphNode> it =
        new SystemDependecyGraphIterator<>(children);

    while (it.hasNext()) {
      SystemDependecyGraphNode node = it.next();
      if (node instanceof JumpNode) {
        it.skipChildren();
      } else if (node instanceof ScopeNode && ((ScopeNode) node).getVariables().contains(var)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isAncestorOf(SystemDependecyGraphNode descendant) {
    // Example: a statement inside a block that sits in this entry first finds the block as its
    // scope, then recurses with the block, whose scope is this entry, giving true. Reaching a node
    // with no scope gives false.
    if (descendant.getScope() == this) {
      return true;
    }

    if (descendant.getScope() != null) {
      return isAncestorOf(descendant.getScope());
    }

    return false;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + "("
        + getArtifact()
        + "): <"
        + System.identityHashCode(this)
        + "> "
        + " | "
        + variables;
  }
}
