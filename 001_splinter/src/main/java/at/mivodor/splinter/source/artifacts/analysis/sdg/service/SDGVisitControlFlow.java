/*
 * Adapts a control flow graph walk to system dependency graph nodes: subclasses implement one
 * callback for each visited node and one for each call, and both receive the graph node behind the
 * control flow node. The start overloads accept a whole graph, an entry node, a built control flow
 * graph or a single node. A missing control flow graph is built with the given feature model.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.service;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraph;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.service.ControlFlowGraphVisitor;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.service.ControlFlowHistory;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;

public abstract class SDGVisitControlFlow {
	/**
	 * Created with the constructor's feature model; the one passed to a start method is used only
	 * to build a missing graph.
	 */
	private ControlFlowGraphVisitor visitor;

	public SDGVisitControlFlow(FeatureModel fm) {
		this.visitor = new ControlFlowGraphVisitor(fm) {
			@Override
			public void visitNode(ControlFlowGraphNode node) {
				visitSDGNode(node.getNode());
			}

			// Finished nodes and their history are ignored.
			@Override
			public void visitedNode(ControlFlowGraphNode node, ControlFlowHistory history) {

			}

			@Override
			public void visitCall(ControlFlowGraphNode node, CallReference call) {
				visitSDGCall(node.getNode(), call);
			}
		};
	}

	public void start(SystemDependecyGraph sdg, FeatureModel fm) {
		ControlFlowGraph cfg;
		if (sdg.getControlFlowGraph() != null) {
			cfg = sdg.getControlFlowGraph();
		} else {
			cfg = new ControlFlowGraph(fm);
			cfg.buildControlFlowGraph(sdg);
		}

		start(cfg);
	}

	/**
	 * With an existing node only that node is walked; otherwise a graph is built for the entry and
	 * walked from the new graph's getUnCalledEntryNodes.
	 */
	public void start(EntryNode entryNode, FeatureModel fm) {
		if (entryNode.getControlFlowGraphNode() != null) {
			start(entryNode.getControlFlowGraphNode());
		} else {
			ControlFlowGraph cfg = new ControlFlowGraph(fm);
			cfg.buildControlFlowGraph(entryNode);
			start(cfg);
		}
	}

	public void start(ControlFlowGraph cfg) {
		visitor.start(cfg.getUnCalledEntryNodes());
	}

	public void start(ControlFlowGraphNode cfgNode) {
		visitor.start(cfgNode);
	}

	public abstract void visitSDGNode(SystemDependecyGraphNode node);

	public abstract void visitSDGCall(SystemDependecyGraphNode node, CallReference call);
}
