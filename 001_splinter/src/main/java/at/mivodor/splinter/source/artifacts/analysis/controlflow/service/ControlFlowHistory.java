/*
 * Holds the state of one traversal path: jump nodes already passed, a stack of calls not yet
 * exited, catch nodes with their graph nodes, and the feature condition under which the path is
 * reachable, starting as True. The visitor clones it when control flow splits, and snapshots and
 * restores it around calls with copyOver. As edges are taken, followEdge narrows the condition.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow.service;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CatchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExceptionNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExitNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.JumpNode;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ControlFlowHistory {

	private List<JumpNode> jumpHistory = new LinkedList<>();
	private List<CallReference> callHistory = new LinkedList<>();
	private Map<CatchNode, ControlFlowGraphNode> catchHistory = new LinkedHashMap<>();
	private Clause conditionForPath = True.getInstance();

	public ControlFlowHistory() {
	}

	/**
	 * The lists and the map are copied and the clause is cloned, so histories split from one
	 * another cannot change each other's state.
	 */
	@Override
	public ControlFlowHistory clone() {
		ControlFlowHistory clone = new ControlFlowHistory();
		clone.jumpHistory.addAll(this.jumpHistory);
		clone.callHistory.addAll(this.callHistory);
		clone.catchHistory.putAll(this.catchHistory);
		clone.conditionForPath = conditionForPath.clone();
		return clone;
	}

	/**
	 * Replaces the collections with fresh copies of the other's, but takes the other's condition
	 * clause as the same object rather than a clone.
	 */
	protected void copyOver(ControlFlowHistory other) {
		this.jumpHistory = new LinkedList<>();
		this.callHistory = new LinkedList<>();
		this.catchHistory = new LinkedHashMap<>();
		this.jumpHistory.addAll(other.jumpHistory);
		this.callHistory.addAll(other.callHistory);
		this.catchHistory.putAll(other.catchHistory);
		this.conditionForPath = other.conditionForPath;
	}

	public void addJump(JumpNode jumpNode) {
		jumpHistory.add(jumpNode);
	}

	public boolean containsJump(JumpNode jumpNode) {
		return jumpHistory.contains(jumpNode);
	}

	public void followCall(CallReference callReference, ControlFlowGraphNode node) {
		callHistory.add(callReference);
	}

	public boolean containsCall(CallReference callReference) {
		return callHistory.contains(callReference);
	}

	/**
	 * Pops the top call only when its called node is this exit's entry. For example, with calls
	 * [a, b] and the exit of b's callee, the stack becomes [a]. On a mismatch an error is printed
	 * and the stack is kept, and an empty stack is ignored.
	 */
	public void exitMethod(ExitNode exitNode) {
		if (callHistory.isEmpty())
			return;
		CallReference lastCall = getLastCallInHistory();
		if (lastCall.getCalledNode() == exitNode.getEntry()) {
			callHistory.remove(callHistory.size() - 1);
		} else {
			System.err.println("Last Call not for this Exit!");
		}
	}

	public int getNumberOfCalls() {
		return callHistory.size();
	}

	protected List<CallReference> getCallHistory() {
		return callHistory;
	}

	protected CallReference getLastCallInHistory() {
		if (callHistory.isEmpty())
			return null;
		return getCallHistory().get(getNumberOfCalls() - 1);
	}

	public void putCatchBlock(CatchNode catchNode, ControlFlowGraphNode node) {
		catchHistory.put(catchNode, node);
	}

	public ControlFlowGraphNode findCatchBlock(ExceptionNode exception) {
		return null;
	}

	public boolean followEdge(ControlFlowGraphEdge edge, FeatureModel fm) {
		// For example, with path condition A and edge condition not A, the conjunction is
		// unsatisfiable, so false is returned and the condition stays A; otherwise the simplified
		// conjunction becomes the new path condition.
		Clause and = new AndClause(conditionForPath, edge.getCondition());
		if (!and.isSatisfiable(fm))
			return false;
		else {
			conditionForPath = ClauseSimplificationService.simlify(and);
			return true;
		}
	}

	/**
	 * Runs the same satisfiability check as followEdge but leaves the path condition unchanged.
	 */
	public boolean shouldFollowEdge(ControlFlowGraphEdge edge, FeatureModel fm) {
		Clause and = new AndClause(conditionForPath, edge.getCondition());
		return and.isSatisfiable(fm);
	}

	public Clause getConditionForPath() {
		return conditionForPath;
	}

	@Override
	public String toString() {
		// The path condition is not part of this text.
		return "ControlFlowHistory [jumpHistory=" + jumpHistory + ",\ncallHistory=" + callHistory + ",\ncatchHistory="
				+ catchHistory + "]";
	}

}
