/*
 * Walks a control flow graph depth first, carrying a ControlFlowHistory that records the current
 * path's jumps, open calls, catch blocks and feature condition. Each start point gets a fresh
 * history. visit first descends into every call made at a node, then hands the node to visitNode,
 * and then visitNext updates the history for the node's kind, reports the node through visitedNode
 * and continues along each edge whose condition stays satisfiable. When several edges remain, each
 * branch gets a cloned history. A callee shares the caller's history, and the caller's control
 * state is restored once the callee returns.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow.service;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.CallEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraph;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CatchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExceptionNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExitNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.JumpNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ControlFlowGraphHistoryVisitor {

	/**
	 * Feature model under which every path condition's satisfiability is checked.
	 */
	private FeatureModel fm;

	public ControlFlowGraphHistoryVisitor(FeatureModel fm) {
		this.fm = fm;
	}

	/**
	 * Starts one traversal per node returned by getUnCalledEntryNodes, each with its own history.
	 */
	public void start(ControlFlowGraph cfg) {
		start(cfg.getUnCalledEntryNodes());
	}

	public void start(ControlFlowGraphNode node) {
		visit(node, createHistory());
	}

	public void start(Collection<ControlFlowGraphNode> nodes) {
		for (ControlFlowGraphNode node : nodes) {
			visit(node, createHistory());
		}
	}

	/**
	 * Subclasses can override this to supply a history subtype; it is called once per start node.
	 */
	protected ControlFlowHistory createHistory() {
		return new ControlFlowHistory();
	}

	private void visit(ControlFlowGraphNode node, ControlFlowHistory history) {
		for (CallEdge call : node.getCalls()) {
			visitCallEdge(node, call, history);
		}
		visitNode(node, history);
		visitNext(node, history);
	}

	private void visitNext(ControlFlowGraphNode node, ControlFlowHistory history) {

		SystemDependecyGraphNode sdgNode = node.getNode();
		// An exception node ends the path here, before visitedNode is called and without following
		// any edge.
		if (sdgNode instanceof ExceptionNode) {
			return;
		}

		// jump nodes may only be followed once per history
		boolean continueIn = true;

		if (sdgNode instanceof JumpNode) {

			// A jump seen a second time on this path is still recorded and reported, but its
			// successors are not followed, so a loop through it is not walked again.
			if (history.containsJump((JumpNode) sdgNode)) {
				continueIn = false;
			}
			history.addJump((JumpNode) sdgNode);

		} else if (sdgNode instanceof CatchNode) {

			history.putCatchBlock((CatchNode) sdgNode, node);

		} else if (sdgNode instanceof ExitNode) {

			history.exitMethod((ExitNode) sdgNode);
		}

		visitedNode(node, history);

		if (!continueIn)
			return;

		List<ControlFlowGraphEdge> edges = new LinkedList<>();
		for (ControlFlowGraphEdge edge : node.getAllNextEdges()) {
			// Only follow the edge, if the combined condition formula is satisfiable (under
			// global condition).
			if (history.shouldFollowEdge(edge, fm)) {
				edges.add(edge);
			}
		}

		// here we should split the control flow
		boolean clone = edges.size() > 1;
		// For example, three satisfiable edges give three clones, visited in edge order because
		// the map keeps insertion order; with no edges the loop below does nothing and the path
		// ends.
		if (clone) {
			Map<ControlFlowGraphEdge, ControlFlowHistory> historyClones = new LinkedHashMap<>();
			for (ControlFlowGraphEdge edge : edges) {
				ControlFlowHistory historyClone = history.clone();
				// followEdge narrows only the clone's condition, so branches never see each
				// other's edge conditions; a clone that fails is left out of the map and of the
				// printed count.
				if (historyClone.followEdge(edge, fm))
					historyClones.put(edge, historyClone);
			}
			int i = 1;
			for (Map.Entry<ControlFlowGraphEdge, ControlFlowHistory> entry : historyClones.entrySet()) {
				ControlFlowGraphEdge edge = entry.getKey();
				ControlFlowHistory historyClone = entry.getValue();
				System.out.println("ControlFlow: (" + System.identityHashCode(history) + ") " + (i++) + "/"
						+ historyClones.size() + " (" + edge.getCondition() + ")");
				visit(edge.getTarget(), historyClone);
			}
		} else { // only 1 path
			for (ControlFlowGraphEdge edge : edges) {
				if (history.followEdge(edge, fm))
					visit(edge.getTarget(), history);
			}
		}
	}

	private void visitCallEdge(ControlFlowGraphNode node, CallEdge callEdge, ControlFlowHistory history) {

		CallReference call = callEdge.getCall();
		// prevent recursion
		if (history.containsCall(call))
			return;

		// The caller's jumps, calls, catch blocks and path condition, put back after the callee.
		ControlFlowHistory callerState = new ControlFlowHistory();
		callerState.copyOver(history);
		// followEdge leaves the history unchanged when it returns false, so nothing needs
		// restoring on this early return.
		if (!history.followEdge(callEdge, fm))
			return;

		// The callee shares the caller's history, so data flow through the callee reaches the
		// caller; only the caller's control state is put back afterwards.
		visitCall(node, call, history);
		// The call is pushed only after visitCall, so the hook sees the history without it;
		// exitMethod pops it when the callee's matching exit node is reached.
		history.followCall(call, node);

		visit(callEdge.getTarget(), history);
		history.copyOver(callerState);
	}

	public abstract void visitNode(ControlFlowGraphNode node, ControlFlowHistory history);

	public abstract void visitedNode(ControlFlowGraphNode node, ControlFlowHistory history);

	public abstract void visitCall(ControlFlowGraphNode node, CallReference call, ControlFlowHistory history);

}
