/*
 * Data flow instance reference whose reference is a call, passed to InstanceReference together
 * with the source and target instances.
 */
package at.mivodor.splinter.source.artifacts.analysis.dataflow.service;

import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a reference to a call in the {@link DataflowGraph}.
 * 
 */
public class CallInstanceReference extends InstanceReference {

	public CallInstanceReference(CallReference ref, Instance source, Instance target) {
		super(ref, source, target);
	}

	@Override
	public CallReference getRef() {
		// The cast holds for objects of this class, since the constructor only accepts a
		// CallReference.
		return (CallReference) super.getRef();
	}

	@Override
	public CallInstanceReference clone(Instance sourceClone, Map<Instance, Instance> clones) {
		// Keeps the same call, uses the given source clone, and clones the target through the
		// clones map.
		return new CallInstanceReference(getRef(), sourceClone, getTarget().clone(clones));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CallInstanceReference other = (CallInstanceReference) obj;
		return equals(other, new HashSet<>());
	}

	protected boolean equals(CallInstanceReference other, Set<Instance> visited) {
		// The calls must be the identical object before the superclass comparison runs with the
		// visited set.
		if (getRef() != other.getRef())
			return false;
		return super.equals(other, visited);
	}

	@Override
	public String toString() {
		return "CallRef[" + getRef() + "]";
	}

}
