/*
 * Wraps one system dependency graph node as a vertex of a control flow graph and holds its edges
 * in separate lists: normal and alternative successors, predecessors, exception edges, call edges,
 * and incoming and outgoing data flow. Edge objects register themselves through the protected add
 * and remove methods, so the lists on both ends stay paired. canReach runs a depth-first search
 * over successor and call edges with one shared visited set. Exception edges are stored and
 * printed but not followed by the reachability search.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.Type;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ControlFlowGraphNode {

    private List<ControlFlowGraphEdge> prev;
    private List<ControlFlowGraphEdge> next;
    /**
     * Kept apart from next, but getAllNextEdges, removeNext and both canReach methods treat the
     * two lists alike.
     */
    private List<ControlFlowGraphEdge> alternatives;
    private List<CallEdge> calls;
    private List<ExceptionEdge> exceptions;
    private List<DataFlowEdge> incomingDataFlow;
    private List<DataFlowEdge> outgoingDataFlow;

    private SystemDependecyGraphNode node;

    public ControlFlowGraphNode(SystemDependecyGraphNode node) {
        this.node = node;
        // Registers this wrapper on the wrapped node so the two refer to each other; a null node
        // fails here with a NullPointerException before any list exists.
        node.setControlFlowGraphNodeNode(this);
        this.prev = new LinkedList<>();
        this.next = new LinkedList<>();
        this.alternatives = new LinkedList<>();
        this.calls = new LinkedList<>();
        this.exceptions = new LinkedList<>();
        this.incomingDataFlow = new LinkedList<>();
        this.outgoingDataFlow = new LinkedList<>();
    }

    /**
     * Adds the outgoing edge; the edge's constructor adds it to the target's prev list.
     */
    protected void addNext(ControlFlowGraphNode node, Clause condition) {
        this.next.add(new ControlFlowGraphEdge(this, node, condition));
    }

    /**
     * Same as addNext, but the edge goes into the alternatives list, so getNext and both iterators
     * do not see it.
     */
    protected void addAlternativeNext(ControlFlowGraphNode node, Clause condition) {
        this.alternatives.add(new ControlFlowGraphEdge(this, node, condition));
    }

    protected void addPrev(ControlFlowGraphEdge edge) {
        this.prev.add(edge);
    }

    protected void addException(ControlFlowGraphNode node, Clause condition, Type exceptionType) {
        this.exceptions.add(new ExceptionEdge(this, node, condition, exceptionType));
    }

    /**
     * The edge is removed from both lists because the caller need not know which one holds it;
     * List.remove drops only the first equal entry and is a no-op if the edge is absent.
     */
    protected void removeNext(ControlFlowGraphEdge edge) {
        this.next.remove(edge);
        this.alternatives.remove(edge);
    }

    protected void removePrev(ControlFlowGraphEdge edge) {
        this.prev.remove(edge);
        // Emptiness is checked only after a removal, so a node created with no predecessors is
        // never reported here.
        if (this.prev.isEmpty()) {
            System.err.println("Node not reachable: " + this);
        }
    }

    protected void addCall(ControlFlowGraphNode node, Clause condition, CallReference call) {
        this.calls.add(new CallEdge(this, node, condition, call));
    }

    protected void addOutgoingDataFlow(DataFlowEdge edge) {
        this.outgoingDataFlow.add(edge);
    }

    protected void addIncomingDataFlow(DataFlowEdge edge) {
        this.incomingDataFlow.add(edge);
    }

    protected void removeOutgoingDataFlow(DataFlowEdge edge) {
        this.outgoingDataFlow.remove(edge);
    }

    protected void removeIncomingDataFlow(DataFlowEdge edge) {
        this.incomingDataFlow.remove(edge);
    }

    /**
     * The getters hand out the live lists, so changes made through them bypass the paired
     * bookkeeping on the edge's other end.
     */
    public List<ControlFlowGraphEdge> getNext() {
        return this.next;
    }

    public List<ControlFlowGraphEdge> getAlternatives() {
        return this.alternatives;
    }

    public List<ExceptionEdge> getExceptions() {
        return this.exceptions;
    }

    /**
     * Builds a fresh list each call, with next edges first and alternatives after them; changing
     * the result does not change the node.
     */
    public List<ControlFlowGraphEdge> getAllNextEdges() {
        List<ControlFlowGraphEdge> nexts = new LinkedList<>();
        nexts.addAll(this.next);
        nexts.addAll(this.alternatives);
        return nexts;
    }

    public List<ControlFlowGraphEdge> getPrev() {
        return this.prev;
    }

    public List<CallEdge> getCalls() {
        return this.calls;
    }

    public SystemDependecyGraphNode getNode() {
        return node;
    }

    public List<DataFlowEdge> getIncomingDataFlow() {
        return incomingDataFlow;
    }

    public List<DataFlowEdge> getOutgoingDataFlow() {
        return outgoingDataFlow;
    }

    public boolean isReachableFrom(ControlFlowGraphNode from) {
        return from.canReach(this);
    }

    /**
     * Starts from this node's successors rather than from itself, so a node reaches itself only
     * through a cycle. For A->B->A, A.canReach(A) visits B, then A, and finds the target; for A->B
     * alone it returns false.
     */
    public boolean canReach(ControlFlowGraphNode target) {
        Set<ControlFlowGraphNode> visited = new HashSet<>();
        for (ControlFlowGraphEdge edge : this.getAllNextEdges()) {
            if (edge.getTarget().canReach(target, visited)) {
                return true;
            }
        }
        for (CallEdge call : this.getCalls()) {
            if (call.getTarget().canReach(target, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The visited set is shared across all branches of one query, so each node is expanded at most
     * once and cycles end.
     */
    private boolean canReach(ControlFlowGraphNode target, Set<ControlFlowGraphNode> visited) {
        // The target test comes before the visited test, so a target that is already marked is
        // still found.
        if (target == this) {
            return true;
        }
        if (visited.contains(this)) {
            return false;
        }
        visited.add(this);
        for (ControlFlowGraphEdge edge : this.getAllNextEdges()) {
            if (edge.getTarget().canReach(target, visited)) {
                return true;
            }
        }
        for (CallEdge call : this.getCalls()) {
            if (call.getTarget().canReach(target, visited)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // The identity hash tells apart wrappers whose SDG nodes print the same.
        return "[CFGn=" + this.node + "] <" + System.identityHashCode(this) + ">";
    }
}
