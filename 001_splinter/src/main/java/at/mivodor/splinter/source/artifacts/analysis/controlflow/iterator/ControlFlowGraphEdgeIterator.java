/*
 * Walks a control flow graph edge by edge through GraphIterator, where the successors of an edge
 * are the next edges of its target node. Alternative and exception edges are never reached. The
 * node constructor seeds the walk with that node's next edges, and remove is unsupported, so
 * iteration never changes the graph.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow.iterator;

import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.utils.iterator.GraphIterator;
import at.mivodor.utils.iterator.IteratorType;

import java.util.Collection;
import java.util.List;

public class ControlFlowGraphEdgeIterator<T extends ControlFlowGraphEdge> extends GraphIterator<T> {

    public ControlFlowGraphEdgeIterator(Collection<T> nodes, IteratorType type) {
        super(nodes, type);
    }

    public ControlFlowGraphEdgeIterator(Collection<T> nodes) {
        super(nodes);
    }

    public ControlFlowGraphEdgeIterator(T node, IteratorType type) {
        super(node, type);
    }

    public ControlFlowGraphEdgeIterator(T node) {
        super(node);
    }

    public ControlFlowGraphEdgeIterator(ControlFlowGraphNode node) {
        super((Collection<T>) node.getNext());
    }

    @Override
    protected List<T> getNextNodes(T node) {
        // Returns the target's live next list cast to List<T>; the cast is unchecked and its
        // elements are not filtered by T.
        return (List<T>) node.getTarget().getNext();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
