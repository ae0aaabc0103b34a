/*
 * An edge between two instances, labelled by a variable reference. It copies itself into a cloned
 * graph and compares by the variable it names plus the inherited edge comparison.
 */
package at.mivodor.splinter.source.artifacts.analysis.dataflow.service;

import at.mivodor.splinter.source.artifacts.analysis.sdg.VariableReference;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VariableInstanceReference extends InstanceReference {
	public VariableInstanceReference(VariableReference ref, Instance source, Instance target) {
		super(ref, source, target);
	}
	public VariableReference getRef() {
		return (VariableReference) super.getRef();
	}
	/**
	 * Keeps the same reference object, while the target is cloned through the shared map, so a
	 * target reached twice maps to one copy.
	 */
	public VariableInstanceReference clone(Instance sourceClone, Map<Instance, Instance> clones) {
		return new VariableInstanceReference(getRef(), sourceClone, getTarget().clone(clones));
	}
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		VariableInstanceReference other = (VariableInstanceReference) obj;
		return equals(other, new HashSet<>());
	}
	/**
	 * Compares variables by identity, matching how Instance looks edges up, then passes the
	 * visited set to the inherited comparison.
	 */
	protected boolean equals(VariableInstanceReference other, Set<Instance> visited) {
		if (getRef().getVariable() != other.getRef().getVariable()) return false;
		return super.equals(other, visited);
	}
	public String toString() {
		return "VarRef[" + getRef().getVariable() + "]";
	}
	
	
}
