/*
 * Represents a call as one link in a data reference chain; it targets the entry node of the called
 * procedure and holds the bound arguments. Creating one registers it with that entry node.
 * getDataUsageInContext rewrites a usage seen inside the callee into the caller's terms. It does
 * this by prefixing copies of the links that lead up to this call in the caller's chain.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

import java.util.LinkedList;
import java.util.List;

public class CallReference extends DataReference {

    private List<CallArgument> arguments;

    /**
     * Every construction, clones included, calls addCall on the entry node, so the target must be
     * non-null.
     */
    public CallReference(Artifact sourceArtiface, StatementNode statement, EntryNode target, List<CallArgument> arguments) {
        super(sourceArtiface, statement, target);
        this.arguments = arguments;
        target.addCall(this);
    }

    /**
     * The cast holds because the only constructor passes an EntryNode as the target.
     */
    public EntryNode getCalledNode() {
        return (EntryNode) getTarget();
    }

    public List<CallArgument> getArguments() {
        return arguments;
    }

    /**
     * A usage whose first reference is a variable scoped inside the callee is returned as it is.
     * Otherwise a new usage is built on the same statement, condition and type. It holds copies of
     * the links before this call, followed by copies of the whole usage chain. For a caller chain
     * obj / call and a usage x / y, it yields obj / x / y. The call link itself is not copied.
     */
    public DataUsage getDataUsageInContext(DataUsage dataUsage) {

        // get entry of called procedure
        EntryNode called = getCalledNode();

        // check if the reference refers to something within called procedure
        if(!isWithinEntryScope(dataUsage, called)) {

            // extract references from the call
            List<DataReference> context = new LinkedList<>();
            // Walking back and inserting at the front keeps the prefix in head-to-call order.
            DataReference cur = getPrev();
            while(cur != null) {
                context.add(0, cur);
                cur = cur.getPrev();
            }
            // clone references
            List<DataReference> inContextRefs = new LinkedList<>();
            // Copies are needed because the DataUsage constructor relinks the references it
            // receives, which would rewire the caller's chain.
            for(DataReference ref : context) {
                inContextRefs.add(ref.clone());
            }
            // then attach the rest of the complete references
            DataReference ref = dataUsage.getFirst();
            while(ref != null) {
                inContextRefs.add(ref.clone());
                ref = ref.getNext();
            }
            DataUsage inContext = new DataUsage(dataUsage.getStatement(), inContextRefs, dataUsage.getCondition(), dataUsage.getType());
            return inContext;

        } else {

            // within the called procedure, no caller context needed
            return dataUsage;

        }
    }

    private boolean isInScopeAboveEntryNode(DataUsage dataUsage, EntryNode called) {
        DataReference ref = dataUsage.getFirst();
        if(ref != null && ref instanceof VariableReference) {
            ScopeNode scope = ((VariableReference) ref).getVariable().getScope();
            if(scope.isAncestorOf(called)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only a variable reference at the head can place a usage inside the callee; any other head,
     * or a variable scoped outside the called entry, counts as outside.
     */
    private boolean isWithinEntryScope(DataUsage dataUsage, EntryNode called) {
        DataReference ref = dataUsage.getFirst();
        if(ref != null && ref instanceof VariableReference) {
            ScopeNode scope = ((VariableReference) ref).getVariable().getScope();
            if(called.isAncestorOf(scope)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private List<DataUsage> getDataUsageInContext(List<DataUsage> dataUsages) {
        List<DataUsage> entryUsagesInContext = new LinkedList<>();

        // extract references from the call
        List<DataReference> context = new LinkedList<>();
        DataReference cur = getPrev();
        while(cur != null) {
            context.add(0, cur);
            cur = cur.getPrev();
        }

        // modify data usage
        EntryNode called = getCalledNode();
        for(DataUsage usage : dataUsages) {

            // check if we use the parameter
            List<Variable> paramenters = called.getVariables();
            if(usesParameter(usage, paramenters)) {
                entryUsagesInContext.add(usage);
            }

            // attach context
            else {

                // clone references from caller
                List<DataReference> inContextRefs = new LinkedList<>();
                for(DataReference ref : context) {
                    inContextRefs.add(ref.clone());
                }

                // then attach the rest of the complete references
                DataReference ref = usage.getFirst();
                while(ref != null) {
                    inContextRefs.add(ref.clone());
                    ref = ref.getNext();
                }
                entryUsagesInContext.add(new DataUsage(usage.getStatement(), inContextRefs, usage.getCondition(), usage.getType()));
            }
        }

        // return in context
        return entryUsagesInContext;
    }

    private boolean usesParameter(DataUsage usage, List<Variable> paramenters) {
        DataReference ref = usage.getFirst();
        while(ref != null) {
            if(ref instanceof VariableReference && paramenters.contains(((VariableReference) ref).getVariable())) {
                return true;
            }
            ref = ref.getNext();
        }
        return false;
    }

    @Override
    public CallReference clone() {
        CallReference clone = new CallReference(getSourceArtifact(), getStatement(), getCalledNode(), getArguments());
        // The copy stands for the same call, so the entry node keeps only the original.
        getCalledNode().getCalls().remove(clone);
        return clone;
    }

    /**
     * Prints the called entry's id, followed by each argument's source usages in brackets.
     */
    @Override
    public String toString() {
        String s = getCalledNode().getArtifact().getId() + " (";
        boolean first = true;
        for(CallArgument argument : arguments) {
            if(!first) {
                s += ", ";
            }
            s += "[";
            for(DataUsage usage : argument.getAssignment().getSource()) {
                s += usage + " ";
            }
            s += "]";
            first = false;
        }
        return s;
    }
}
