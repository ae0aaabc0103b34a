/*
 * Represents one use of data in a statement as a chain of data references, together with its usage
 * kind and condition. As a graph edge, it runs from the statement to the node named by the last
 * reference. It also collects the data dependency edges that DataDependencyEdge registers on it,
 * in both directions.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.Clause;

import java.util.LinkedList;
import java.util.List;

public class DataUsage extends SystemDependencyGraphEdge {

    private DataReference first;
    private DataReference last;
    private DataUsageType type;
    private List<DataDependencyEdge> outgoingDataDependencies;
    private List<DataDependencyEdge> incomingDataDependencies;

    /**
     * References must be non-empty, or the get calls fail. They are linked in list order, so [a,
     * b, c] gives a.next = b, b.next = c and c.prev = b, while the outer ends are left as they
     * were.
     */
    public DataUsage(StatementNode source, List<DataReference> references, Clause condition, DataUsageType type) {
        super(source, references.get(references.size() - 1).getTarget(), condition);
        this.first = references.get(0);
        this.last = references.get(references.size() - 1);
        this.type = type;
        this.outgoingDataDependencies = new LinkedList<>();
        this.incomingDataDependencies = new LinkedList<>();
        DataReference lastReference = null;
        for(DataReference reference : references) {
            if(lastReference != null) {
                lastReference.setNext(reference);
                reference.setPrev(lastReference);
            }
            lastReference = reference;
        }
    }

    public StatementNode getStatement() {
        return (StatementNode) getSource();
    }

    public DataReference getFirst() {
        return first;
    }

    public DataReference getLast() {
        return last;
    }

    public DataUsageType getType() {
        return type;
    }

    /**
     * Only the chain head changes; the edge target stays the node of the last reference.
     */
    public void prepend(DataReference ref) {
        first.setPrev(ref);
        ref.setNext(first);
        this.first = ref;
    }

    /**
     * Compares targets by identity, link by link, and is true only when both chains also end
     * together, so a/b against a/b/c gives false.
     */
    public boolean equalDataReferences(DataUsage other) {
        DataReference ref1 = first;
        DataReference ref2 = other.getFirst();
        while(ref1 != null && ref2 != null) {
            if(ref1.getTarget() != ref2.getTarget()) {
                return false;
            }
            ref1 = ref1.getNext();
            ref2 = ref2.getNext();
        }
        return ref1 == ref2;
    }

    /**
     * True when this chain matches the start of the other one: a/b against a/b/c gives true, but
     * a/b/c against a/b gives false.
     */
    public boolean containsAllDataReferences(DataUsage other) {
        DataReference ref1 = first;
        DataReference ref2 = other.getFirst();
        while(ref1 != null && ref2 != null) {
            if(ref1.getTarget() != ref2.getTarget()) {
                return false;
            }
            ref1 = ref1.getNext();
            ref2 = ref2.getNext();
        }
        return ref1 == null;
    }

    /**
     * Copies each link in chain order and leaves this chain unchanged; unlike getReferences, the
     * results are new objects.
     */
    public List<DataReference> cloneReferences() {
        List<DataReference> refs = new LinkedList<>();
        DataReference ref = first;
        while(ref != null) {
            refs.add(ref.clone());
            ref = ref.getNext();
        }
        return refs;
    }

    public List<DataReference> getReferences() {
        List<DataReference> refs = new LinkedList<>();
        DataReference ref = first;
        while(ref != null) {
            refs.add(ref);
            ref = ref.getNext();
        }
        return refs;
    }

    /**
     * Finds the position by identity, counting from 0 at the head, and returns -1 if the reference
     * is not in this chain.
     */
    public int indexOf(DataReference dataRef) {
        DataReference cur = first;
        int i = 0;
        while(cur != null) {
            if(cur == dataRef) {
                return i;
            }
            cur = cur.getNext();
            i++;
        }
        return -1;
    }

    protected void addDependency(DataDependencyEdge dependency) {
        outgoingDataDependencies.add(dependency);
    }

    protected void addIncomingDependency(DataDependencyEdge dependency) {
        incomingDataDependencies.add(dependency);
    }

    public List<DataDependencyEdge> getOutgoingDataDependencies() {
        return outgoingDataDependencies;
    }

    public List<DataDependencyEdge> getIncomingDataDependencies() {
        return incomingDataDependencies;
    }

    @Override
    public String toString() {
        String s = "";
        DataReference curr = first;
        while(curr != null) {
            s += curr.getTarget().getArtifact().getId() + " / ";
            curr = curr.getNext();
        }
        return s;
    }
}
