/*
 * A declared variable as a graph node: its name, a static flag, an optional type and the
 * references that use it. It has no control-flow edges and no descendants, so graph walks treat it
 * as a leaf. Its scope is set when a ScopeNode adds it.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.Type;

import java.util.LinkedList;
import java.util.List;

public class Variable extends SystemDependecyGraphNode {
  private String name;
  private List<VariableReference> usages;
  private boolean isStatic;
  private Type type;

  /**
   * The two-argument form creates a non-static variable.
   */
  public Variable(String name, Artifact artifact) {
    this(name, artifact, false);
  }

  public Variable(String name, Artifact artifact, boolean isStatic) {
    super(artifact);
    this.name = name;
    this.usages = new LinkedList<>();
    this.isStatic = isStatic;
  }

  public String getName() {
    return name;
  }

  public boolean isStatic() {
    return isStatic;
  }

  @Override
  public List<ControlDependencyEdge> getControlFlowEdges() {
    return new LinkedList<>();
  }

  public List<VariableReference> getUsages() {
    return usages;
  }

  /**
   * A reference already present by equals is skipped, so repeated registration keeps a single
   * entry.
   */
  protected void addVariableUsage(VariableReference usage) {
    if (!usages.contains(usage)) {
      usages.add(usage);
    }
  }

  /**
   * Null until setType is called.
   */
  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  @Override
  public boolean isAncestorOf(SystemDependecyGraphNode descendant) {
    return false;
  }

  @Override
  public String toString() {
    String s = getClass().getSimpleName();
    if (isStatic()) {
      s += " STATIC";
    }
    s += " (" + name + "): <" + System.identityHashCode(this) + ">";
    return s;
  }
}
