/*
 * Holds one directed control-flow link and the clause under which it is taken. The constructor
 * records it among the target's incoming edges, and remove detaches it from the source's outgoing
 * edges and the target's incoming edges.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow;

import at.mivodor.splinter.source.annotations.clauses.Clause;

public class ControlFlowGraphEdge {
	private ControlFlowGraphNode source;
	private ControlFlowGraphNode target;
	private Clause condition;

	public ControlFlowGraphEdge(ControlFlowGraphNode source, ControlFlowGraphNode target, Clause condition) {
		this.source = source;
		this.target = target;
		this.target.addPrev(this);
		this.condition = condition;
	}

	public ControlFlowGraphNode getSource() {
		return source;
	}

	public ControlFlowGraphNode getTarget() {
		return target;
	}

	public Clause getCondition() {
		return condition;
	}

	protected void remove() {
		this.source.removeNext(this);
		this.target.removePrev(this);
	}
}
