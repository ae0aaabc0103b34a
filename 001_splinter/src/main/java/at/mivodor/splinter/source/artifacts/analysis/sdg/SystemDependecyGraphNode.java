/*
 * The base for every dependency graph node. It ties a node to its source artifact, its enclosing
 * scope and one control-flow graph node, and collects the edges pointing at it. Edges add
 * themselves to the target's incoming list when built, and ScopeNode sets the scope pointer when a
 * child is added, so both fields are filled from outside. Subclasses supply control-flow edges and
 * the ancestor test, while the upward walks follow scope pointers.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;

import java.util.LinkedList;
import java.util.List;

public abstract class SystemDependecyGraphNode {
  private Artifact artifact;
  private List<SystemDependencyGraphEdge> incomingNeighbors;
  private ScopeNode scope;
  private ControlFlowGraphNode cfgNode;

  public SystemDependecyGraphNode(Artifact artifact) {
    this.artifact = artifact;
    this.incomingNeighbors = new LinkedList<>();
    this.cfgNode = null;
  }

  public void addIncomingNeighbors(SystemDependencyGraphEdge edge) {
    incomingNeighbors.add(edge);
  }

  public List<SystemDependencyGraphEdge> getIncomingNeighbors() {
    return incomingNeighbors;
  }

  /**
   * Only control-flow edges are included, in a new list on each call.
   */
  public final List<SystemDependencyGraphEdge> getEdges() {
    List<SystemDependencyGraphEdge> edges = new LinkedList<>();
    edges.addAll(getControlFlowEdges());
    return edges;
  }

  public abstract List<ControlDependencyEdge> getControlFlowEdges();

  /**
   * Delegates to the artifact, so a node built with a null artifact cannot answer this.
   */
  public Clause getPresentsCondition() {
    return artifact.getPresentsCondition();
  }

  public Artifact getArtifact() {
    return artifact;
  }

  public ScopeNode getScope() {
    return scope;
  }

  protected void setScope(ScopeNode scope) {
    this.scope = scope;
  }

  public ControlFlowGraphNode getControlFlowGraphNode() {
    return cfgNode;
  }

  /**
   * A second call prints a warning to standard error and then overwrites the earlier node.
   */
  public void setControlFlowGraphNodeNode(ControlFlowGraphNode cfgNode) {
    if (this.cfgNode != null) {
      System.err.println(
          "ControlFlowGraphNode already set! ("
              + toString()
              + ")");
    }

    this.cfgNode = cfgNode;
  }

  /**
   * Next sibling in the scope, or else the scope's own successor; the search stops at an EntryNode
   * and returns null there. Scopes hanging under a branch, branch table or try are not children of
   * their scope, so they go on after that owner.
   */
  public SystemDependecyGraphNode getNextInControlFlow() {
    // Needs a scope; the lookup below calls it without a null check.
    ScopeNode scopeNode = this.getScope();

    int index = scopeNode.indexOfChild(this);
    if (index >= 0) {
      // Example: of three children, the second returns the third. The last child defers to its
      // scope's successor, except inside an entry, where the body ends and null is returned.
      if (index < scopeNode.getChildren().size() - 1) {
        return scopeNode.getChildren().get(index + 1).getTarget();
      } else if (!(scopeNode instanceof EntryNode)) {
        return scopeNode.getNextInControlFlow();
      }

    } else {
      // Only the first branch or branch table source is used; any other incoming edges are
      // ignored.
      for (SystemDependencyGraphEdge edge : getIncomingNeighbors()) {
        if (edge.getSource() instanceof BranchNode || edge.getSource() instanceof BranchTableNode) {
          return edge.getSource().getNextInControlFlow();
        }
      }
      // A node under a catch node that is not in its children list continues after the catch node
      // itself.
      if (scopeNode instanceof CatchNode) {
        return scopeNode.getNextInControlFlow();
      }
      System.err.println("Not in Scope");
    }

    return null;
  }

  /**
   * Returns the nearest enclosing entry, starting from the scope and never counting this node.
   * Returns null when the scope chain ends without one.
   */
  public EntryNode findEndryNodeContainedIn() {
    ScopeNode containedIn = getScope();
    while (containedIn != null) {
      if (containedIn instanceof EntryNode) {
        return (EntryNode) containedIn;
      }
      containedIn = containedIn.getScope();
    }
    return null;
  }

  /**
   * The reverse view of isAncestorOf, asked of the other node.
   */
  public boolean isDescendantFrom(SystemDependecyGraphNode ancestor) {
    return ancestor.isAncestorOf(this);
  }

  public abstract boolean isAncestorOf(SystemDependecyGraphNode descendant);

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + " ("
        + artifact
        + "): <"
        + System.identityHashCode(this)
        + ">";
  }
}
