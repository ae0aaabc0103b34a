/*
 * Traces backwards from a statement's data usages along their incoming data dependency edges. It
 * prints each dependency, its endpoints and its condition to standard output, indented one tab per
 * level. At each step it also traces the statements of every enclosing branch, found by climbing
 * control dependency parents. It also traces the sources of non-reference assignments whose target
 * is the usage. A chain of usages, copied for each branch of the recursion, stops a cycle within
 * one chain, but the same usage can still be traced again along other chains. Nothing is returned;
 * the printed trace is the result.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.service;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.CallEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Assignment;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchTableNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ControlDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ScopeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependencyGraphEdge;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DependencyExtractionService {
	private FeatureModel fm;
	/**
	 * False when the one-argument constructor is used.
	 */
	private boolean backtrackingCalls;

	public DependencyExtractionService(FeatureModel fm) {
		this(fm, false);
	}

	public DependencyExtractionService(FeatureModel fm, boolean backtrackingCalls) {
		this.fm = fm;
		this.backtrackingCalls = backtrackingCalls;
	}

	/**
	 * Traces the graph node that this control flow node wraps.
	 */
	public void getDependecies(ControlFlowGraphNode node) {
		SystemDependecyGraphNode sdgNode = node.getNode();
		getDependecies(sdgNode);
	}

	public void getDependecies(SystemDependecyGraphNode sdgNode) {
		followDependencies(sdgNode);
	}

	private void followDependencies(SystemDependecyGraphNode sdgNode) {
		followDependencies(sdgNode, new LinkedList<>());
	}

	/**
	 * A branch is traced with the chain that led to it, so a loop branch whose condition depends
	 * on the loop body ends there.
	 */
	private void followDependencies(SystemDependecyGraphNode sdgNode, List<DataUsage> visited) {
		System.out.println("followDependencies: " + sdgNode);
		if (!(sdgNode instanceof StatementNode)) {
			return;
		}
		StatementNode statement = (StatementNode) sdgNode;
		for (DataUsage usage : statement.getUsages()) {
			// Every usage starts unindented, so the trace of a branch statement restarts at the
			// left margin.
			followDependencies(usage, visited, "");
		}
	}

	/**
	 * Depth-first over the usage's incoming data dependencies; each recursion into a source adds a
	 * tab to the indent.
	 */
	private void followDependencies(DataUsage usage, List<DataUsage> visited, String indent) {
		for (DataDependencyEdge dataDependency : usage.getIncomingDataDependencies()) {
			System.out.println(indent + "Data Dependency: " + dataDependency);
			System.out.println(indent + "Data Source: " + dataDependency.getSource());
			System.out.println(indent + "Data Target: " + dataDependency.getTarget());
			System.out.println(indent + "Condition: " + dataDependency.getCondition());
			// A dependency from a usage to itself is printed as PROBLEM and not followed.
			if (dataDependency.getSourceUsage() == dataDependency.getTargetUsage()) {
				System.out.println(indent + "PROBLEM: " + dataDependency.getSource());
				continue;
			}

			// The copy keeps sibling dependencies from seeing each other's chain. The test below
			// reads the original list: with chain [a] and usage b, the copy becomes [a, b] and b
			// is traced, while a later step that meets b again with chain [a, b] stops.
			List<DataUsage> visitedClone = new LinkedList<>(visited);
			visitedClone.add(usage);
			if (visited.contains(usage)) {
				// prevent recursion:
				continue;
			}
			// Each enclosing branch is traced as a whole statement, with a chain that includes
			// this usage.
			List<StatementNode> branches = getBranches(usage.getStatement());
			for (StatementNode branch : branches) {
				System.out.println(indent + "in Branch: " + branch);
				followDependencies(branch, visitedClone);
			}
			for (Assignment assignment : usage.getStatement().getAssignments()) {
				// Only assignments that write this very usage and do not transfer a reference pass
				// their sources on, one level deeper.
				if (assignment.getTarget() == usage && !assignment.isTransferingReference()) {
					for (DataUsage src : assignment.getSource()) {
						followDependencies(src, visitedClone, indent + "\t");
					}
				}
			}
			// Finally, the usage the dependency comes from is traced.
			followDependencies(dataDependency.getSourceUsage(), visitedClone, indent + "\t");
		}
	}

	private void followDependencies(SystemDependecyGraphNode sdgNode, SystemDependencyGraphEdge lastDependency) {
		if (sdgNode instanceof StatementNode) {
			StatementNode statement = (StatementNode) sdgNode;
			for (Assignment assignment : statement.getAssignments()) {
			}
		}
	}

	/**
	 * Collects branch and branch table nodes from all control dependency parents up the chain,
	 * nearest first; entry nodes stop that path. Loop jumps make the parents cyclic, so each node is
	 * expanded once.
	 */
	private List<StatementNode> getBranches(SystemDependecyGraphNode sdgNode) {
		return getBranches(sdgNode, new HashSet<>());
	}

	private List<StatementNode> getBranches(SystemDependecyGraphNode sdgNode, Set<SystemDependecyGraphNode> visited) {
		List<StatementNode> branches = new LinkedList<>();
		// Set.add returns false for a node already expanded in this search, so a revisit
		// contributes an empty list.
		if (!visited.add(sdgNode)) {
			return branches;
		}
		for (SystemDependencyGraphEdge edge : sdgNode.getIncomingNeighbors()) {
			if (edge instanceof ControlDependencyEdge) {
				SystemDependecyGraphNode parent = edge.getSource();
				if (parent instanceof EntryNode) {
					continue;
				}
				if (parent instanceof BranchNode) {
					branches.add((BranchNode) parent);
				} else if (parent instanceof BranchTableNode) {
					branches.add((BranchTableNode) parent);
				}
				// Parents of other kinds are not added but are still climbed through.
				branches.addAll(getBranches(parent, visited));
			}
		}
		return branches;
	}

	/**
	 * Depth-first search over next edges and call edges for whether target can be reached from
	 * from, stopping at limit. The target test comes first, so a from that equals both target and
	 * limit returns true. The shared visited set means each node is explored once per query.
	 */
	private boolean canReach(ControlFlowGraphNode from, ControlFlowGraphNode target, ControlFlowGraphNode limit) {
		return canReach(from, target, limit, new HashSet<>());
	}

	private boolean canReach(ControlFlowGraphNode from, ControlFlowGraphNode target, ControlFlowGraphNode limit,
			Set<ControlFlowGraphNode> visited) {
		if (target == from) {
			// found
			return true;
		} else if (from == limit) {
			// no more traversal needed
			return false;
		} else if (visited.contains(from)) {
			// node was already visited
			return false;
		} else {
			visited.add(from);
			// traverse outgoing next edges:
			for (ControlFlowGraphEdge edge : from.getAllNextEdges()) {
				if (canReach(edge.getTarget(), target, limit, visited)) {
					return true;
				}
			}
			for (CallEdge call : from.getCalls()) {
				if (canReach(call.getTarget(), target, limit, visited)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the node's own graph node if it is an entry; otherwise the nearest EntryNode up its
	 * scope chain, or null if none encloses it.
	 */
	private EntryNode getEntryNode(ControlFlowGraphNode node) {
		SystemDependecyGraphNode sdgNode = node.getNode();
		if (sdgNode instanceof EntryNode) {
			return (EntryNode) sdgNode;
		}
		ScopeNode scope = sdgNode.getScope();
		while (scope != null) {
			if (scope instanceof EntryNode) {
				return (EntryNode) scope;
			}
			scope = scope.getScope();
		}
		return null;
	}
}
