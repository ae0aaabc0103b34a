/*
 * Adapts the control-flow history visitor to data flow. It makes ControlFlowDataHistory the
 * history type and wraps any other history on demand. For a statement node it first calls the
 * typed visitNode of the subclass, then records usages that are not part of an assignment, and
 * then the assignments. When a node is finished, instances tied to its call edges are removed.
 */
package at.mivodor.splinter.source.artifacts.analysis.dataflow.service;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.service.ControlFlowGraphHistoryVisitor;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.service.ControlFlowHistory;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Assignment;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsageType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;

public abstract class ControlFlowGraphDataHistoryVisitor extends ControlFlowGraphHistoryVisitor {

	public ControlFlowGraphDataHistoryVisitor(FeatureModel fm) {
		super(fm);
	}

	@Override
	protected ControlFlowHistory createHistory() {
		return new ControlFlowDataHistory();
	}
	
	/**
	 * Any other history type is wrapped in a new data history on each call.
	 */
	private ControlFlowDataHistory getDataHistory(ControlFlowHistory history) {
		if (history instanceof ControlFlowDataHistory) {
			return (ControlFlowDataHistory) history;
		} else {			
			return new ControlFlowDataHistory(history);
		}
	}

	@Override
	public void visitNode(ControlFlowGraphNode node, ControlFlowHistory history) {
		ControlFlowDataHistory dataHistory = getDataHistory(history);
		// The subclass hook runs before this node's usages are recorded, so it sees the data state
		// from before the node.
		visitNode(node, dataHistory);
		SystemDependecyGraphNode sdgNode = node.getNode();
		if (sdgNode instanceof StatementNode) {
			StatementNode statement = (StatementNode) sdgNode;
			for (DataUsage usage : statement.getUsagesNotInAssignments()) {
				// WRITE and WRITE_REF usages create new written instances; every other usage type
				// is recorded as a read.
				if (usage.getType() == DataUsageType.WRITE || usage.getType() == DataUsageType.WRITE_REF) {
					dataHistory.write(usage, node);
				} else {
					dataHistory.use(usage, node);
				}
			}
			for (Assignment assignment : statement.getAssignments()) {
				dataHistory.assign(assignment, node);
			}
		}
	}
	
	@Override
	public void visitedNode(ControlFlowGraphNode node, ControlFlowHistory history) {
		ControlFlowDataHistory dataHistory = getDataHistory(history);
		// Once the node is done, each root drops the instances stored under the node's call edges.
		dataHistory.removeCalls(node.getCalls());
	}
	
	@Override
	public void visitCall(ControlFlowGraphNode node, CallReference call, ControlFlowHistory history) {
		ControlFlowDataHistory dataHistory = getDataHistory(history);
		visitCall(node, call, dataHistory);
	}
	
	public abstract void visitNode(ControlFlowGraphNode node, ControlFlowDataHistory history);
	
	public abstract void visitCall(ControlFlowGraphNode node, CallReference call, ControlFlowDataHistory history);

}
