package at.mivodor.splinter.source.artifacts.analysis.dataflow.service;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;

/**
 * One recorded usage of an instance: the usage, the control flow node it happened at and the
 * condition under which it is reached. Instance narrows the condition in place as the path goes
 * on, so the field is not final.
 */
public class DataUsageWrapper {
	/**
	 * Package-private and not final, so Instance can narrow the condition in place.
	 */
	DataUsage usage;
	ControlFlowGraphNode node;
	Clause condition;
	public DataUsageWrapper(DataUsage usage, ControlFlowGraphNode node, Clause condition) {
		this.usage = usage;
		this.node = node;
		this.condition = condition;
	}
	public DataUsage getUsage() {
		return usage;
	}
	public ControlFlowGraphNode getNode() {
		return node;
	}
	public Clause getCondition() {
		return condition;
	}
	/**
	 * A new wrapper, so each fork narrows its own condition. The clause itself is shared, because
	 * it is replaced rather than changed.
	 */
	public DataUsageWrapper clone() {
		return new DataUsageWrapper(usage, node, condition);
	}
	/**
	 * Hashes on the identity of usage and node only, because the condition changes.
	 */
	@Override
	public int hashCode() {
		// Wrappers that differ only in condition collide here but stay unequal, which equals
		// decides by the condition.
		return 31 * System.identityHashCode(usage) + System.identityHashCode(node);
	}
	/**
	 * Same usage and node by identity, and an equal condition.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		DataUsageWrapper other = (DataUsageWrapper) obj;
		// usage and node are compared by identity, and the condition structurally through
		// Clause.equals.
		return usage == other.usage && node == other.node && condition.equals(other.condition);
	}
	public String toString() {
		return usage + " (" + condition + ")";
	}
}
