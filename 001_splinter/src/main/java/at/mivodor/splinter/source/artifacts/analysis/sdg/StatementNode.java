/*
 * A graph node for one statement. It records the data usages the statement makes, the assignments
 * that link a target usage to source usages, and its incoming and outgoing data dependency edges.
 * Usages are created with addDataUsage and then paired in assignments, which lets
 * getUsagesNotInAssignments subtract the paired ones. It returns no control-flow edges and is
 * never an ancestor, so control and scope walks treat it as a leaf.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.util.LinkedList;
import java.util.List;

public class StatementNode extends SystemDependecyGraphNode {
  private List<DataUsage> usages;
  private List<Assignment> assignments;
  private List<DataDependencyEdge> outgoingDataDependencies;
  private List<DataDependencyEdge> incomingDataDependencies;

  public StatementNode(Artifact artifact) {
    super(artifact);
    this.usages = new LinkedList<>();
    this.assignments = new LinkedList<>();
    this.outgoingDataDependencies = new LinkedList<>();
    this.incomingDataDependencies = new LinkedList<>();
  }

  /**
   * The new usage is stored and also returned, so a caller can pass it straight to addAssignment.
   */
  public DataUsage addDataUsage(
      List<DataReference> references, Clause condition, DataUsageType type) {
    DataUsage usage = new DataUsage(this, references, condition, type);
    this.usages.add(usage);
    return usage;
  }

  public Assignment addAssignment(DataUsage target, DataUsage source) {
    List<DataUsage> sources = new LinkedList<>();
    sources.add(source);
    return addAssignment(target, sources);
  }

  public Assignment addAssignment(DataUsage target, DataUsage source, Clause condition) {
    List<DataUsage> sources = new LinkedList<>();
    sources.add(source);
    return addAssignment(target, sources, condition);
  }

  /**
   * The condition is the simplified conjunction of the target's condition and every source's
   * condition. Example: a target under A and one source under B give A AND B before
   * simplification. With no sources, the AND holds only the target's condition.
   */
  public Assignment addAssignment(DataUsage target, List<DataUsage> source) {
    List<Clause> and = new LinkedList<>();
    and.add(target.getCondition());
    for (DataUsage sourceUsage : source) {
      and.add(sourceUsage.getCondition());
    }

    Clause condition = ClauseSimplificationService.simlify(new AndClause(and));
    return addAssignment(target, source, condition);
  }

  public Assignment addAssignment(DataUsage target, List<DataUsage> source, Clause condition) {
    Assignment dataFlowEdge = new Assignment(target, source, condition);
    this.assignments.add(dataFlowEdge);
    return dataFlowEdge;
  }

  protected void addDependency(DataDependencyEdge dependency) {
    this.outgoingDataDependencies.add(dependency);
  }

  protected void addIncomingDependency(DataDependencyEdge dependency) {
    this.incomingDataDependencies.add(dependency);
  }

  public List<DataUsage> getUsages() {
    return usages;
  }

  /**
   * Works on a copy. removeAll drops every element equal to any paired usage, so a usage shared by
   * two assignments is still removed.
   */
  public List<DataUsage> getUsagesNotInAssignments() {
    List<DataUsage> du = new LinkedList<>();
    du.addAll(usages);
    du.removeAll(getUsagesInAssignments());
    return du;
  }

  /**
   * The result may hold duplicates when one usage appears in several assignments.
   */
  public List<DataUsage> getUsagesInAssignments() {
    List<DataUsage> du = new LinkedList<>();
    for (Assignment assignment : assignments) {
      du.add(assignment.getTarget());
      du.addAll(assignment.getSource());
    }
    return du;
  }

  @Override
  public List<ControlDependencyEdge> getControlFlowEdges() {
    // Returns a fresh empty list on each call, so anything a caller adds to it is not kept.
    List<ControlDependencyEdge> edges = new LinkedList<>();
    return edges;
  }

  public List<Assignment> getAssignments() {
    return assignments;
  }

  public List<DataDependencyEdge> getOutgoingDataDependencies() {
    return outgoingDataDependencies;
  }

  public List<DataDependencyEdge> getIncomingDataDependencies() {
    return incomingDataDependencies;
  }

  /**
   * Statements hold no children, so nothing descends from them.
   */
  @Override
  public boolean isAncestorOf(SystemDependecyGraphNode descendant) {
    return false;
  }
}
