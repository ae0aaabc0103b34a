/*
 * Walks a control flow graph node by node through GraphIterator, where the successors of a node
 * are the targets of its next edges only. Alternative, exception and call edges are not followed,
 * so nodes reached solely through them are never visited. Each call to getNextNodes builds a new
 * list in next-edge order, and remove is unsupported.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow.iterator;

import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.utils.iterator.GraphIterator;
import at.mivodor.utils.iterator.IteratorType;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ControlFlowGraphIterator<T extends ControlFlowGraphNode> extends GraphIterator<T> {

    public ControlFlowGraphIterator(Collection<T> nodes, IteratorType type) {
        super(nodes, type);
    }

    public ControlFlowGraphIterator(Collection<T> nodes) {
        super(nodes);
    }

    public ControlFlowGraphIterator(T node, IteratorType type) {
        super(node, type);
    }

    public ControlFlowGraphIterator(T node) {
        super(node);
    }

    @Override
    protected List<T> getNextNodes(T node) {
        List<T> nodes = new LinkedList<>();
        for (ControlFlowGraphEdge e : node.getNext()) {
            nodes.add((T) e.getTarget());
        }
        return nodes;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
