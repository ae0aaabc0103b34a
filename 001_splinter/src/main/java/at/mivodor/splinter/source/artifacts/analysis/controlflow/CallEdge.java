package at.mivodor.splinter.source.artifacts.analysis.controlflow;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;

/**
 * Represents an edge from one control flow node to another.
 * This edge represents a method call.
 * 
 *
 */
public class CallEdge extends ControlFlowGraphEdge {
  
  /**
   * The call reference this edge stands for; the edge condition kept by the superclass decides
   * when the call is taken.
   */
  private CallReference call;
  
  /**
   * @param source the source node of this edge
   * @param target the target node of this edge
   * @param condition the condition of this edge
   * @param call the call which is the origin of this edge
   */
  public CallEdge(ControlFlowGraphNode source, ControlFlowGraphNode target, Clause condition, CallReference call) {
    super(source, target, condition);
    this.call = call;
  }

  /**
   * @return the call
   */
  public CallReference getCall() {
    return call;
  }

  @Override
  public String toString() {
    // Only the call is shown, so two edges for the same call with different endpoints print the
    // same.
    return "CallEdge [call=" + call + "]";
  }
  
}
