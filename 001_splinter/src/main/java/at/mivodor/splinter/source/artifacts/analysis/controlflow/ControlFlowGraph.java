/*
 * Builds a control-flow graph over the nodes of a system dependency graph, with one
 * ControlFlowGraphNode per visited statement, starting from each entry node and walking scope
 * children in order. Each visit method returns the nodes whose flow continues to the next sibling,
 * and the scope walk links that sibling to them under the child's edge condition. Jumps are parked
 * in a shared set and linked once their target's node exists. Calls found in statement usages pull
 * in the called entry and add a call edge. After an entry's body is built, each edge is checked
 * against presence conditions: where an edge is not taken in some products, alternative edges to
 * later nodes present in those products are added, and edges that can never be taken are removed.
 * Lookup and reachability queries search forward by identity, starting from the entry nodes.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.product.IFeature;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.iterator.ControlFlowGraphEdgeIterator;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.iterator.ControlFlowGraphIterator;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Assignment;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchTableNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallArgument;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CatchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ControlDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExitNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.JumpNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ScopeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.Type;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControlFlowGraph {
	private static final boolean DEBUG = false;

	/**
	 * Jump nodes whose successor is not linked yet. visitNode fills this set, and visitEntryNode
	 * and resolveUnresolvedJumpTargets empty it; a jump whose target is never found stays here.
	 */
	private Set<ControlFlowGraphNode> unresolvedJumpNodes;
	/**
	 * Roots for every global lookup through findNode, in insertion order; this includes entries
	 * reached only through calls.
	 */
	private Set<ControlFlowGraphNode> entryNodes;
	/**
	 * Entries reached by at least one visited call. It is kept disjoint from unCalledEntryNodes,
	 * because visitCall moves an entry across and addEntryNode skips an entry that is already
	 * called.
	 */
	private Set<ControlFlowGraphNode> calledEntryNodes;
	private Set<ControlFlowGraphNode> unCalledEntryNodes;
	/**
	 * Feature model passed to every satisfiability check; the no-argument constructor leaves it
	 * null.
	 */
	private FeatureModel fm;

	public ControlFlowGraph() {
		this(null);
	}

	public ControlFlowGraph(FeatureModel fm) {
		this.fm = fm;
		entryNodes = new LinkedHashSet<ControlFlowGraphNode>();
		calledEntryNodes = new LinkedHashSet<ControlFlowGraphNode>();
		unCalledEntryNodes = new LinkedHashSet<ControlFlowGraphNode>();
		unresolvedJumpNodes = new LinkedHashSet<ControlFlowGraphNode>();
	}

	public void buildControlFlowGraph(EntryNode entryNode) {
		addEntryNode(entryNode);
		resolveUnresolvedJumpTargets();
	}

	/**
	 * All entry points are visited before jumps are resolved, so a jump can be linked to a node in
	 * any entry of the graph.
	 */
	public void buildControlFlowGraph(SystemDependecyGraph sdg) {
		for (EntryNode entryNode : sdg.getEntryPoints()) {
			addEntryNode(entryNode);
		}
		resolveUnresolvedJumpTargets();
		sdg.setControlFlowGraph(this);
	}

	/**
	 * Searches the whole graph from the entry nodes for each pending jump's target and links it
	 * under the jump edge's condition. Resolved jumps are removed after the loop, because removing
	 * them while iterating the set would break the iterator.
	 */
	private void resolveUnresolvedJumpTargets() {
		Set<ControlFlowGraphNode> resolvedJumpNodes = new HashSet<ControlFlowGraphNode>();
		for (ControlFlowGraphNode unresolvedJumpNode : unresolvedJumpNodes) {
			SystemDependecyGraphNode jumpNode = unresolvedJumpNode.getNode();
			if (jumpNode instanceof JumpNode) {
				ControlDependencyEdge jumpEdge = ((JumpNode) jumpNode).getJumpTarget();
				ControlFlowGraphNode jumpTarget = this.findNode(jumpEdge.getTarget());
				if (jumpTarget != null) {
					unresolvedJumpNode.addNext(jumpTarget, jumpEdge.getCondition());
					resolvedJumpNodes.add(unresolvedJumpNode);
				}
			}
		}
		unresolvedJumpNodes.removeAll(resolvedJumpNodes);
	}

	public Set<ControlFlowGraphNode> getEntryNodes() {
		return entryNodes;
	}

	public Set<ControlFlowGraphNode> getCalledEntryNodes() {
		return calledEntryNodes;
	}

	public Set<ControlFlowGraphNode> getUnCalledEntryNodes() {
		return unCalledEntryNodes;
	}

	/**
	 * Does nothing when a node for this entry is already reachable, for example because an earlier
	 * entry called it. The called-set check matters for a self-recursive entry, whose own call
	 * inside the body has already put it into calledEntryNodes.
	 */
	public void addEntryNode(EntryNode entryNode) {
		ControlFlowGraphNode node = this.findNode(entryNode);
		if (node == null) {
			node = this.visitEntryNode(entryNode);
			entryNodes.add(node);
			if (!calledEntryNodes.contains(node)) {
				unCalledEntryNodes.add(node);
			}
		}
	}

	/**
	 * Builds the entry's node and whole body once; any later visit, including one from a recursive
	 * call, returns the node found by findNode. Jumps belonging to this entry are linked after the
	 * body and before the conditional edges are resolved, so the edge walk also sees the jump
	 * edges.
	 */
	private ControlFlowGraphNode visitEntryNode(EntryNode entryNode) {
		ControlFlowGraphNode node = findNode(entryNode);
		if (node == null) {
			node = new ControlFlowGraphNode(entryNode);
			// Listed before its body is built, so a recursive call finds it instead of rebuilding it.
			entryNodes.add(node);
			visitScopeNode(node);
			Set<ControlFlowGraphNode> resolvedJumpNodes = new HashSet<ControlFlowGraphNode>();
			for (ControlFlowGraphNode unresolvedJumpNode : unresolvedJumpNodes) {
				SystemDependecyGraphNode jumpNode = unresolvedJumpNode.getNode();
				if (jumpNode instanceof JumpNode) {
					ControlDependencyEdge jumpEdge = ((JumpNode) jumpNode).getJumpTarget();
					// Code after a switch whose cases all break is reached only through the jumps,
					// so a jump of this entry takes the target's node directly rather than searching.
					ControlFlowGraphNode jumpTarget = jumpNode.findEndryNodeContainedIn() == entryNode
							? jumpEdge.getTarget().getControlFlowGraphNode() : null;
					if (jumpTarget != null) {
						unresolvedJumpNode.addNext(jumpTarget, jumpEdge.getCondition());
						resolvedJumpNodes.add(unresolvedJumpNode);
					}
				}
			}
			unresolvedJumpNodes.removeAll(resolvedJumpNodes);
			resolveConditionalEdges(node);
		}
		return node;
	}

	/**
	 * Returns the nodes that flow on to the next sibling. Jumps return nothing because their
	 * successor is linked only when resolved; exits return nothing because they leave the method.
	 * Calls in statements are followed after the node is linked.
	 */
	private List<ControlFlowGraphNode> visitNode(ControlFlowGraphNode curr) {
		SystemDependecyGraphNode node = curr.getNode();
		List<ControlFlowGraphNode> lastsToAdd = new LinkedList<ControlFlowGraphNode>();
		if (node instanceof BranchNode) {
			lastsToAdd.addAll(visitBranchNode(curr));
		} else if (node instanceof BranchTableNode) {
			lastsToAdd.addAll(visitBranchTableNode(curr));
		} else if (node instanceof JumpNode) {
			// Nothing flows to the next sibling from a jump; it is linked later from
			// unresolvedJumpNodes.
			unresolvedJumpNodes.add(curr);
		} else if (node instanceof ExitNode) {
		} else if (node instanceof StatementNode) {
			// A plain statement passes flow straight on to its next sibling.
			lastsToAdd.add(curr);
		} else if (node instanceof CatchNode) {
			return visitCatchNode(curr);
		} else if (node instanceof ScopeNode) {
			return visitScopeNode(curr);
		}
		// Runs for any StatementNode, whichever branch above handled it, after that node's own
		// successors are linked.
		if (node instanceof StatementNode) {
			resolveCalls(curr, (StatementNode) node);
		}
		return lastsToAdd;
	}

	/**
	 * Walks each usage's chain of references and visits every call in chain order, under the
	 * usage's condition.
	 */
	private void resolveCalls(ControlFlowGraphNode cfgNode, StatementNode statement) {
		for (DataUsage usage : statement.getUsages()) {
			DataReference ref = usage.getFirst();
			while (ref != null) {
				if (ref instanceof CallReference) {
					visitCall(cfgNode, statement, (CallReference) ref, usage.getCondition());
				}
				ref = ref.getNext();
			}
		}
	}

	/**
	 * Calls nested in arguments are visited before the outer call, so for f(g(x)) the call to g is
	 * added to the statement node before the call to f. The callee's whole body is built in the
	 * middle of the caller's visit, which is why visitEntryNode lists the node first.
	 */
	private void visitCall(ControlFlowGraphNode cfgNode, StatementNode statement, CallReference call,
			Clause condition) {
		for (CallArgument argument : call.getArguments()) {
			Assignment assignment = argument.getAssignment();
			for (DataUsage usage : assignment.getSource()) {
				DataReference ref = usage.getFirst();
				while (ref != null) {
					if (ref instanceof CallReference) {
						visitCall(cfgNode, statement, (CallReference) ref, usage.getCondition());
					}
					ref = ref.getNext();
				}
			}
		}
		ControlFlowGraphNode entryNode = visitEntryNode(call.getCalledNode());
		entryNodes.add(entryNode);
		calledEntryNodes.add(entryNode);
		unCalledEntryNodes.remove(entryNode);
		cfgNode.addCall(entryNode, condition, call);
	}

	/**
	 * The try body is the catch node's own scope. Each catch block hangs off the catch node as an
	 * exception edge carrying the block's presence condition and caught type, and its flow-out
	 * nodes join those of the try body. With a finally block, all of these flow into it, and the
	 * finally block's own flow-out nodes are returned instead.
	 */
	private List<ControlFlowGraphNode> visitCatchNode(ControlFlowGraphNode node) {
		SystemDependecyGraphNode sdgNode = node.getNode();
		if (sdgNode instanceof CatchNode) {
			CatchNode catchNode = (CatchNode) sdgNode;
			List<ControlFlowGraphNode> lasts = visitScopeNode(node);
			for (Map.Entry<Type, ScopeNode> entry : catchNode.getCatchClauses().entrySet()) {
				Type exceptionType = entry.getKey();
				ScopeNode catchBlock = entry.getValue();
				ControlFlowGraphNode catchBlockNode = new ControlFlowGraphNode(catchBlock);
				node.addException(catchBlockNode, catchBlock.getPresentsCondition(), exceptionType);
				lasts.addAll(visitNode(catchBlockNode));
			}
			if (catchNode.getFinallyBlock() != null) {
				ControlFlowGraphNode finallyNode = new ControlFlowGraphNode(catchNode.getFinallyBlock());
				for (ControlFlowGraphNode last : lasts) {
					last.addNext(finallyNode, catchNode.getFinallyBlock().getPresentsCondition());
				}
				return visitNode(finallyNode);
			}
			return lasts;
		}
		return new LinkedList<ControlFlowGraphNode>();
	}

	/**
	 * The list starts with the scope node itself, so the first child follows the scope, and an
	 * empty scope returns just the scope node. A child ending in a jump or exit leaves the list
	 * empty, so the following siblings get no incoming edge from here.
	 */
	private List<ControlFlowGraphNode> visitScopeNode(ControlFlowGraphNode node) {
		SystemDependecyGraphNode sdgNode = node.getNode();
		if (sdgNode instanceof ScopeNode) {
			ScopeNode scope = (ScopeNode) sdgNode;
			List<ControlFlowGraphNode> lasts = new LinkedList<ControlFlowGraphNode>();
			lasts.add(node);
			Iterator<ControlDependencyEdge> it = scope.getChildren().iterator();
			while (it.hasNext()) {
				ControlDependencyEdge edge = it.next();
				SystemDependecyGraphNode target = edge.getTarget();
				ControlFlowGraphNode curr = new ControlFlowGraphNode(target);
				for (ControlFlowGraphNode last : lasts) {
					last.addNext(curr, edge.getCondition());
				}
				lasts.clear();
				lasts.addAll(visitNode(curr));
			}
			return lasts;
		}
		return new LinkedList<ControlFlowGraphNode>();
	}

	/**
	 * Each present target follows the branch node under its edge's condition. When one target is
	 * absent, the branch node itself also flows on, as the path that skips it; an if without else
	 * returns the then-body's flow-out nodes plus the branch node. With neither target, the result
	 * is just the branch node, added once.
	 */
	private List<ControlFlowGraphNode> visitBranchNode(ControlFlowGraphNode node) {
		SystemDependecyGraphNode sdgNode = node.getNode();
		if (sdgNode instanceof BranchNode) {
			BranchNode branchNode = (BranchNode) sdgNode;
			List<ControlFlowGraphNode> lasts = new LinkedList<ControlFlowGraphNode>();
			ControlDependencyEdge holds = branchNode.getConditionHolds();
			if (holds != null) {
				SystemDependecyGraphNode target = holds.getTarget();
				ControlFlowGraphNode curr = new ControlFlowGraphNode(target);
				node.addNext(curr, holds.getCondition());
				lasts.addAll(visitNode(curr));
			} else {
				lasts.add(node);
			}
			ControlDependencyEdge fails = branchNode.getConditionFails();
			if (fails != null) {
				SystemDependecyGraphNode target = fails.getTarget();
				ControlFlowGraphNode curr = new ControlFlowGraphNode(target);
				node.addNext(curr, fails.getCondition());
				lasts.addAll(visitNode(curr));
			} else if (holds != null) {
				lasts.add(node);
			}
			return lasts;
		}
		return new LinkedList<ControlFlowGraphNode>();
	}

	/**
	 * Each case follows the table node under its condition and also follows the previous case's
	 * flow-out nodes, which models fall-through; a case ending in a jump leaves nothing to fall
	 * through. The default is linked the same way. Without a default, the table node itself flows
	 * on, as the path where no case matches.
	 */
	private List<ControlFlowGraphNode> visitBranchTableNode(ControlFlowGraphNode node) {
		SystemDependecyGraphNode sdgNode = node.getNode();
		if (sdgNode instanceof BranchTableNode) {
			BranchTableNode branchTableNode = (BranchTableNode) sdgNode;
			List<ControlFlowGraphNode> lasts = new LinkedList<ControlFlowGraphNode>();
			List<ControlDependencyEdge> edges = branchTableNode.getJumpTargets();
			for (ControlDependencyEdge edge : edges) {
				SystemDependecyGraphNode target = edge.getTarget();
				ControlFlowGraphNode curr = new ControlFlowGraphNode(target);
				node.addNext(curr, edge.getCondition());
				for (ControlFlowGraphNode last : lasts) {
					last.addNext(curr, edge.getCondition());
				}
				lasts.clear();
				lasts.addAll(visitNode(curr));
			}
			ControlDependencyEdge def = branchTableNode.getDefaultJumpTarget();
			if (def != null) {
				SystemDependecyGraphNode target = def.getTarget();
				ControlFlowGraphNode curr = new ControlFlowGraphNode(target);
				node.addNext(curr, def.getCondition());
				for (ControlFlowGraphNode last : lasts) {
					last.addNext(curr, def.getCondition());
				}
				lasts.clear();
				lasts.addAll(visitNode(curr));
			} else {
				lasts.add(node);
			}
			return lasts;
		}
		return new LinkedList<ControlFlowGraphNode>();
	}

	/**
	 * False when from has no node in the graph; otherwise the search runs forward from that node
	 * only.
	 */
	public boolean isReachable(SystemDependecyGraphNode from, SystemDependecyGraphNode target) {
		ControlFlowGraphNode fromNode = this.findNode(from);
		if (fromNode != null) {
			ControlFlowGraphNode n = this.findNode(fromNode, target);
			if (n != null) {
				return true;
			}
		}
		return false;
	}

	public boolean isReachable(ControlFlowGraphNode from, ControlFlowGraphNode target) {
		return this.findNode(from, target) != null;
	}

	/**
	 * Each call walks forward from all entry nodes, so its cost grows with the size of the graph.
	 */
	public ControlFlowGraphNode findNode(SystemDependecyGraphNode node) {
		return this.findNode(entryNodes, node);
	}

	public ControlFlowGraphNode findNode(ControlFlowGraphNode from, SystemDependecyGraphNode node) {
		ControlFlowGraphIterator<ControlFlowGraphNode> it = new ControlFlowGraphIterator<ControlFlowGraphNode>(from);
		return findNode(it, node);
	}

	public ControlFlowGraphNode findNode(Collection<ControlFlowGraphNode> from, SystemDependecyGraphNode node) {
		ControlFlowGraphIterator<ControlFlowGraphNode> it = new ControlFlowGraphIterator<ControlFlowGraphNode>(from);
		return findNode(it, node);
	}

	/**
	 * Returns the first node in iterator order whose wrapped node is the same object, or null.
	 */
	private ControlFlowGraphNode findNode(ControlFlowGraphIterator<ControlFlowGraphNode> it,
			SystemDependecyGraphNode node) {
		while (it.hasNext()) {
			ControlFlowGraphNode n = it.next();
			if (n.getNode() == node) {
				return n;
			}
		}
		return null;
	}

	public ControlFlowGraphNode findNode(ControlFlowGraphNode from, ControlFlowGraphNode node) {
		ControlFlowGraphIterator<ControlFlowGraphNode> it = new ControlFlowGraphIterator<ControlFlowGraphNode>(from);
		return findNode(it, node);
	}

	private ControlFlowGraphNode findNode(ControlFlowGraphIterator<ControlFlowGraphNode> it, ControlFlowGraphNode node) {
		while (it.hasNext()) {
			ControlFlowGraphNode n = it.next();
			if (n == node) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Checks every edge met while walking from the entry node.
	 */
	private void resolveConditionalEdges(ControlFlowGraphNode node) {
		ControlFlowGraphEdgeIterator<ControlFlowGraphEdge> it = new ControlFlowGraphEdgeIterator<ControlFlowGraphEdge>(
				node);
		while (it.hasNext()) {
			ControlFlowGraphEdge edge = it.next();
			checkForAlternativeEdges(edge);
		}
	}

	/**
	 * A candidate alternative successor and the clause under which the source should reach it.
	 */
	private class PotentialEdgeWrapper {
		private final ControlFlowGraphNode node;
		private final Clause clause;

		public PotentialEdgeWrapper(ControlFlowGraphNode node, Clause clause) {
			this.node = node;
			this.clause = clause;
		}
	}

	/**
	 * An edge whose condition is neither True nor equal to the source's presence condition is
	 * skipped in some products where the source is present. Example: with source condition True
	 * and edge condition B, notEdgeClause is NOT B, and nodes after the target that are present
	 * whenever True AND NOT B holds become candidates under NOT B.
	 */
	private void checkForAlternativeEdges(ControlFlowGraphEdge edge) {
		ControlFlowGraphNode node = edge.getSource();
		// Edges leaving a branch table are left unchanged, so case conditions never produce
		// alternative edges.
		if (node.getNode() instanceof BranchTableNode) {
			return;
		}
		Clause condition = node.getNode().getPresentsCondition();
		Clause edgeCondition = edge.getCondition();
		if (!(edgeCondition instanceof True) && !condition.equals(edgeCondition)) {
			AndClause and = new AndClause(condition, edgeCondition);
			boolean andIsSatisfiable = and.isSatisfiable(this.fm);
			Clause edgeMinCond = edgeCondition.remove(condition);
			Set<IFeature> edgeMinCondFeatrues = edgeMinCond.getAllFeatures();
			if (!andIsSatisfiable || condition instanceof True || !edgeMinCondFeatrues.isEmpty()) {
				Clause notEdgeClause;
				// With an always-present source, the whole edge condition is negated; otherwise
				// only what remains after removing the source condition is negated.
				if (condition instanceof True) {
					notEdgeClause = new NotClause(edgeCondition);
				} else {
					notEdgeClause = new NotClause(edgeMinCond);
				}
				// Describes the products where the source is present but this edge is not taken;
				// the search below looks for nodes still present in them.
				AndClause conditionNotEdge = new AndClause(condition, notEdgeClause);
				List<PotentialEdgeWrapper> potentialEdges = new LinkedList<>();
				ControlFlowGraphIterator<ControlFlowGraphNode> it = new ControlFlowGraphIterator<ControlFlowGraphNode>(
						edge.getTarget());
				while (it.hasNext()) {
					ControlFlowGraphNode n = it.next();
					Clause nCl = n.getNode().getPresentsCondition();
					Clause nClConditionNotEdge = new AndClause(conditionNotEdge, nCl);
					Clause nClNotEdge = new AndClause(notEdgeClause, nCl);
					// A node present under this clause becomes a candidate under notEdgeClause,
					// and the nodes after it are not searched, since flow in those products
					// continues through it.
					if (nCl.isLessStrictOrEqual(conditionNotEdge)) {
						potentialEdges.add(new PotentialEdgeWrapper(n, notEdgeClause));
						it.skipChildren();
						continue;
					}
					// A node present in only some of those products becomes a candidate under its
					// own condition combined with notEdgeClause. It is skipped if an earlier
					// candidate already reaches it under a clause that isLessStrictOrEqual to that
					// one.
					if (nClConditionNotEdge.isSatisfiable(this.fm)) {
						if (!isReachable(n, nClNotEdge, potentialEdges)) {
							potentialEdges.add(new PotentialEdgeWrapper(n, nClNotEdge));
						}
					}
				}
				for (PotentialEdgeWrapper potentialEdge : potentialEdges) {
					ControlFlowGraphNode n = potentialEdge.node;
					Clause cl = potentialEdge.clause;
					// If another candidate reaches this one, this edge is narrowed to exclude that
					// candidate's extra condition, so the two alternatives do not cover the same
					// products. A candidate reaches itself, which is not counted.
					for (PotentialEdgeWrapper e : potentialEdges) {
						if (e != potentialEdge && isReachable(e.node, n)) {
							Clause clause = e.clause;
							cl = new AndClause(cl, new NotClause(clause.remove(cl)));
						}
					}
					Clause simple = ClauseSimplificationService.simlify(cl);
					// Unsatisfiable alternatives are dropped, so no edge is added for a product
					// set the feature model excludes.
					if (simple.isSatisfiable(this.fm)) {
						edge.getSource().addAlternativeNext(n, simple);
					}
				}
				// The original edge is removed only when it can never be taken while its source is
				// present; otherwise it stays beside the alternatives.
				if (!andIsSatisfiable) {
					edge.remove();
				}
			}
		}
	}

	/**
	 * True when some candidate reaches n with a clause that isLessStrictOrEqual to conditionToN,
	 * meaning a new candidate for n would repeat a covered path.
	 */
	private boolean isReachable(ControlFlowGraphNode n, Clause conditionToN, List<PotentialEdgeWrapper> potentialEdges) {
		for (PotentialEdgeWrapper potentialEdge : potentialEdges) {
			if (isReachable(potentialEdge.node, n) && potentialEdge.clause.isLessStrictOrEqual(conditionToN)) {
				return true;
			}
		}
		return false;
	}
}
