/*
 * Adapts the history visitor for subclasses that ignore path state: visitNode and visitCall drop
 * the history argument and forward to history-free abstract versions, while visitedNode stays
 * abstract with its history.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow.service;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;

/*
 * Convenience class for traversal, that does not look at the history.
 */
public abstract class ControlFlowGraphVisitor extends ControlFlowGraphHistoryVisitor {

	public ControlFlowGraphVisitor(FeatureModel fm) {
		super(fm);
	}

	@Override
	public void visitNode(ControlFlowGraphNode node, ControlFlowHistory history) {
		visitNode(node);
	}

	public abstract void visitNode(ControlFlowGraphNode node);

	@Override
	public void visitCall(ControlFlowGraphNode node, CallReference call, ControlFlowHistory history) {
		visitCall(node, call);
	}

	public abstract void visitCall(ControlFlowGraphNode node, CallReference call);

}
