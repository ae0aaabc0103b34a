package at.mivodor.splinter.source.artifacts.analysis.sdg.iterator;

import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchTableNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CatchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ControlDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.utils.iterator.GraphIterator;
import at.mivodor.utils.iterator.IteratorType;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class SystemDependecyGraphIterator<T extends SystemDependecyGraphNode> extends GraphIterator<T> {

	public SystemDependecyGraphIterator(SystemDependecyGraph sdg) {
		super((Collection<T>) sdg.getEntryPoints());
	}
	
	public SystemDependecyGraphIterator(SystemDependecyGraph sdg, IteratorType type) {
		super((Collection<T>) sdg.getEntryPoints(), type);
	}

	public SystemDependecyGraphIterator(T node) {
		super(node);
	}
	
	public SystemDependecyGraphIterator(Collection<T> nodes) {
		super(nodes);
	}
	
	/**
	 * Follows only control flow edges, so nodes reached solely through data dependencies are never
	 * visited. A switch's default case and a try's catch and finally blocks are not among those
	 * edges, so they are added here; otherwise jumps inside them would never be resolved.
	 */
	@Override
	protected List<T> getNextNodes(T node) {
		List<T> nodes = new LinkedList<>();
		for (ControlDependencyEdge e : node.getControlFlowEdges()) {
			// Unchecked cast: every edge target is assumed to be of the iterator's node type T.
			nodes.add((T) e.getTarget());
		}
		if (node instanceof BranchTableNode && ((BranchTableNode) node).getDefaultJumpTarget() != null) {
			nodes.add((T) ((BranchTableNode) node).getDefaultJumpTarget().getTarget());
		}
		if (node instanceof CatchNode) {
			nodes.addAll((Collection<T>) ((CatchNode) node).getCatchClauses().values());
			if (((CatchNode) node).getFinallyBlock() != null) {
				nodes.add((T) ((CatchNode) node).getFinallyBlock());
			}
		}
		return nodes;
	}

	/**
	 * Removing nodes through the iterator is not supported.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
