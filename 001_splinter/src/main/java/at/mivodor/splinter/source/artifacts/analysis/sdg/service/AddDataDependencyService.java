/*
 * Creates data dependency and data flow edges by walking a control flow graph with a visitor that
 * keeps a data history. For each visited statement the visitor reports its data usages. For each
 * call it reports the sources of every argument's assignment. Each of these is matched against the
 * usages that the path history says last reached it. Every match yields a DataDependencyEdge and,
 * unless the target node already has an equal one, a DataFlowEdge, both conditioned on the two
 * usages' conditions joined by AND. A control flow graph already attached to the graph or entry
 * node is reused; otherwise one is built with the feature model first.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.service;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraph;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.DataFlowEdge;
import at.mivodor.splinter.source.artifacts.analysis.dataflow.service.ControlFlowDataHistory;
import at.mivodor.splinter.source.artifacts.analysis.dataflow.service.ControlFlowGraphDataHistoryVisitor;
import at.mivodor.splinter.source.artifacts.analysis.dataflow.service.DataUsageWrapper;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Assignment;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallArgument;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsageType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.util.Set;

public class AddDataDependencyService {
	private static final boolean DEBUG = true;
	/**
	 * May be null when the no-argument constructor is used; it is passed to the visitor and to any
	 * control flow graph built here.
	 */
	private FeatureModel fm;
	private ControlFlowGraphDataHistoryVisitor visitor;

	public AddDataDependencyService() {
		this(null);
	}

	public AddDataDependencyService(FeatureModel fm) {
		this.fm = fm;
		// The two callbacks forward into the private insert methods, so every edge is created
		// while start(...) runs.
		this.visitor = new ControlFlowGraphDataHistoryVisitor(this.fm) {
			@Override
			public void visitNode(ControlFlowGraphNode node, ControlFlowDataHistory history) {
				insertDataDependenciesForNode(node, history);
			}

			@Override
			public void visitCall(ControlFlowGraphNode node, CallReference call, ControlFlowDataHistory history) {
				insertDataDependenciesForCall(node, call, history);
			}
		};
	}

	public void addDataDependencies(SystemDependecyGraph sdg) {
		ControlFlowGraph cfg;
		if (sdg.getControlFlowGraph() != null) {
			cfg = sdg.getControlFlowGraph();
		} else {
			cfg = new ControlFlowGraph(fm);
			cfg.buildControlFlowGraph(sdg);
		}

		visitor.start(cfg);
	}

	/**
	 * Starts at the entry's own control flow node, building a graph for the entry first when it
	 * has none.
	 */
	public void addDataDependencies(EntryNode entry) {
		ControlFlowGraphNode cfgNode = entry.getControlFlowGraphNode();
		if (cfgNode == null) {
			// create missing control flow graph node:
			ControlFlowGraph cfg = new ControlFlowGraph(fm);
			cfg.buildControlFlowGraph(entry);
			// Read again from the entry after the build, which relies on the build attaching the
			// node to it.
			cfgNode = entry.getControlFlowGraphNode();
		}
		visitor.start(cfgNode);
	}

	private void insertDataDependenciesForNode(ControlFlowGraphNode node, ControlFlowDataHistory history) {
		System.out.println("-------------------------------");
		System.out.println(node);
		System.out.println(history);
		System.out.println(history.getConditionForPath());
		SystemDependecyGraphNode sdgNode = node.getNode();
		// Only statement nodes carry usages; other node kinds add no edges.
		if (sdgNode instanceof StatementNode) {
			StatementNode statement = (StatementNode) sdgNode;
			for (DataUsage usage : statement.getUsages()) {
				insertDataDependency(usage, node, history);
			}
		}
	}

	private void insertDataDependenciesForCall(ControlFlowGraphNode node, CallReference call,
			ControlFlowDataHistory history) {
		if (DEBUG) {
			if (node.getNode().getArtifact().getId().equals("newLine.setEnd(new Point(e.getX(), e.getY()));")) {
				System.out.println("DEBUG");
			}
		}
		if (DEBUG) {
			System.out.println("-------------------------------");
			System.out.println("Call: " + call);
			System.out.println(history.getConditionForPath());
		}
		// An argument's assignment sources count as reads at the call site.
		for (CallArgument argument : call.getArguments()) {
			Assignment assignment = argument.getAssignment();
			for (DataUsage source : assignment.getSource()) {
				insertDataDependency(source, node, history);
			}
		}
	}

	private void insertDataDependency(DataUsage usage, ControlFlowGraphNode node, ControlFlowDataHistory history) {
		if (DEBUG) {
			System.out.println("history.getLastUsage: " + usage);
		}
		// Holds every usage the path history reports as last reaching this one; an empty set
		// creates nothing.
		Set<DataUsageWrapper> lastUsages = history.getLastUsage(usage);
		if (DEBUG) {
			System.out.println("lastUsages: " + lastUsages);
		}
		for (DataUsageWrapper lastUsage : lastUsages) {
			// This test does not depend on lastUsage, so a usage of type CALL gets no edges at
			// all.
			if (usage.getType() == DataUsageType.CALL) {
				continue;
			}
			// Compared by identity; a usage that reaches itself, as around a loop, is not linked
			// to itself.
			if (lastUsage.getUsage() == usage) {
				System.err.println("Source and Target are the same!");
				history.getLastUsage(usage);
				continue;
			}
			// For example, a last usage under condition A and a usage under condition B give the
			// condition A and B.
			Clause condition = new AndClause(lastUsage.getCondition(), usage.getCondition());

			// Created for every reaching usage, even when the flow edge below is skipped as a
			// duplicate.
			DataDependencyEdge dependency = DataDependencyEdge.createDataDependency(lastUsage.getUsage(), usage,
					condition);
			// The same flow is recorded once per condition, however many paths reach it.
			Clause flowCondition = ClauseSimplificationService.simlify(condition);
			// Usages are matched by identity and conditions by equals on the simplified form,
			// which is also the form that gets stored.
			if (node.getIncomingDataFlow().stream().noneMatch(flow -> flow.getSourceUsage() == lastUsage.getUsage()
					&& flow.getTargetUsage() == usage && flow.getCondition().equals(flowCondition))) {
				// Not kept here; the check above relies on construction registering the edge in
				// the node's incoming data flow.
				new DataFlowEdge(lastUsage.getNode(), lastUsage.getUsage(), node, usage, flowCondition);
			}
			if (DEBUG) {
				System.out.println("-------------------------------");
				System.out.println("Create Data Dependency: " + dependency);
				System.out.println(dependency.getSource() + " -> " + dependency.getTarget());
				System.out.println("-------------------------------");
			}
		}
	}

}
