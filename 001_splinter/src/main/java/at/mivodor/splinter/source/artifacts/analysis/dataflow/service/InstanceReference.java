package at.mivodor.splinter.source.artifacts.analysis.dataflow.service;

import at.mivodor.splinter.source.artifacts.analysis.sdg.DataReference;

import java.util.Map;
import java.util.Set;

/**
 * An edge source --ref--> target between instances. Creating it registers it nowhere; the source
 * instance does that when the edge is added. equals and hashCode are not overridden, so edges keep
 * their identity in the instances' sets while their target changes.
 */
public abstract class InstanceReference {
	private DataReference ref;
	private Instance source;
	/**
	 * target is not final: setTarget moves the edge, and its identity in the sets stays.
	 */
	private Instance target;

	public InstanceReference(DataReference ref, Instance source, Instance target) {
		this.ref = ref;
		this.source = source;
		this.target = target;
	}

	public DataReference getRef() {
		return ref;
	}

	public Instance getSource() {
		return source;
	}

	public Instance getTarget() {
		return target;
	}

	/**
	 * Only retargets the edge; the instances' back-references are moved by the caller.
	 */
	protected void setTarget(Instance target) {
		this.target = target;
	}

	/**
	 * clones maps original instances to their copies.
	 */
	public abstract InstanceReference clone(Instance sourceClone, Map<Instance, Instance> clones);

	/**
	 * Structural comparison. It is always reached with the static type InstanceReference, so the
	 * subclasses' overloads are never chosen and the key check is done here: the same kind of edge,
	 * the same variable (variable edges) or the same call reference (call edges), both by identity,
	 * then equal targets.
	 */
	protected boolean equals(InstanceReference other, Set<Instance> visited) {
		// Exact classes must match, so a variable edge never equals a call edge.
		if (getClass() != other.getClass()) return false;
		if (this instanceof VariableInstanceReference) {
			// The cast of other holds because the classes matched above. Two references to the
			// same variable count as the same key.
			if (((VariableInstanceReference) this).getRef().getVariable() != ((VariableInstanceReference) other).getRef().getVariable()) return false;
		}
		else if (getRef() != other.getRef()) return false;
		// The targets are compared recursively with the shared visited set.
		return target.equals(other.target, visited);
	}
}
