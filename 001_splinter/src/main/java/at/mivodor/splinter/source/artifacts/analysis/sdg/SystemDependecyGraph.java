/*
 * Holds the roots of a dependency graph: the entry nodes, the type nodes, and a control-flow graph
 * that starts as null. findEntryNode and findSystemDependecyGraphNode walk the whole graph with
 * the iterator and return the first node whose artifact is the same object. getType only scans the
 * top-level types list. Each lookup returns null when nothing matches.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.iterator.SystemDependecyGraphIterator;

import java.util.LinkedList;
import java.util.List;

public class SystemDependecyGraph {
  private List<EntryNode> entryPoints;
  private List<TypeNode> types;
  private ControlFlowGraph controlFlowGraph;

  public SystemDependecyGraph() {
    this.entryPoints = new LinkedList<>();
    this.types = new LinkedList<>();
    this.controlFlowGraph = null;
  }

  /**
   * Nodes that are not EntryNode are passed over, so a non-entry node sharing the artifact does
   * not hide the entry.
   */
  public EntryNode findEntryNode(Artifact a) {
    SystemDependecyGraphIterator<SystemDependecyGraphNode> it =
        new SystemDependecyGraphIterator<>(this);
    while (it.hasNext()) {
      SystemDependecyGraphNode node = it.next();
      if (node instanceof EntryNode && node.getArtifact() == a) {
        return (EntryNode) node;
      }
    }
    return null;
  }

  /**
   * Returns whichever node the iterator reaches first, so when several nodes share one artifact
   * the iterator order decides.
   */
  public SystemDependecyGraphNode findSystemDependecyGraphNode(Artifact a) {
    SystemDependecyGraphIterator<SystemDependecyGraphNode> it =
        new SystemDependecyGraphIterator<>(this);
    while (it.hasNext()) {
      SystemDependecyGraphNode node = it.next();
      if (node.getArtifact() == a) {
        return node;
      }
    }
    return null;
  }

  public ControlFlowGraph getControlFlowGraph() {
    return controlFlowGraph;
  }

  public void setControlFlowGraph(ControlFlowGraph controlFlowGraph) {
    this.controlFlowGraph = controlFlowGraph;
  }

  public List<EntryNode> getEntryPoints() {
    return entryPoints;
  }

  public List<TypeNode> getTypes() {
    return types;
  }

  /**
   * A type is found here only if it was added to this list, however deep it sits in the graph.
   */
  public TypeNode getType(Artifact a) {
    for (TypeNode type : types) {
      if (type.getArtifact() == a) {
        return type;
      }
    }
    return null;
  }

  public void addEntryPoint(EntryNode entryNode) {
    entryPoints.add(entryNode);
  }

  /**
   * Appends in order with no duplicate check, so a node added twice is listed twice.
   */
  public void addEntryPoints(List<EntryNode> entryPoints) {
    this.entryPoints.addAll(entryPoints);
  }

  public void addType(TypeNode scope) {
    this.types.add(scope);
  }

  public void addTypes(List<TypeNode> scopes) {
    this.types.addAll(scopes);
  }
}
