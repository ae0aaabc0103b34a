/*
 * Builds a graph of instances. Each instance holds outgoing edges to sub-instances, each labelled
 * by a variable or call reference, the matching incoming edges, and an ordered list of the usages
 * recorded on it. An edge added through addSubInstance sits in both its source's subInstances and
 * its target's pointedToFrom, and removeInstanceReference takes it out of both. An instance that
 * loses its last incoming edge drops its own outgoing edges, so whole subtrees fall away. The
 * recursive walks (cloning, condition updates, root paths, equality, call removal and printing)
 * stop at cycles by using an identity map or a visited set kept per path.
 */
package at.mivodor.splinter.source.artifacts.analysis.dataflow.service;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.CallEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Variable;
import at.mivodor.splinter.source.artifacts.analysis.sdg.VariableReference;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Instance {
	/**
	 * Outgoing edges, each with this instance as source; addSubInstance(ref, instance) keeps at
	 * most one per variable or call.
	 */
	private Set<InstanceReference> subInstances = new HashSet<>();
	/**
	 * Incoming edges; when this set is empty, getPointers treats the instance as a root and
	 * collectGarbage detaches its children.
	 */
	private Set<InstanceReference> pointedToFrom = new HashSet<>();
	/**
	 * Usages in the order they were recorded, newest last; getLastUsage and
	 * updateLastUsageConditions act on the tail.
	 */
	private List<DataUsageWrapper> lastUsages = new LinkedList<>();
	protected Set<InstanceReference> getSubInstances() {
		return subInstances;
	}
	protected Set<InstanceReference> getPointedToFrom() {
		return pointedToFrom;
	}
	public Instance() {
		
	}
	public Instance clone() {
		return clone(new IdentityHashMap<>());
	}
	/**
	 * The copy is put into the map before recursing, so a cycle or a shared sub-instance resolves
	 * to that same copy instead of recursing forever. The copy's incoming edges fill in only as
	 * copied parents attach it through addSubInstance.
	 */
	protected Instance clone(Map<Instance, Instance> clones) {
		Instance clone = clones.get(this);
		if (clone == null) {
			clone = new Instance();
			clones.put(this, clone);
			for (InstanceReference ref : subInstances) {
				clone.addSubInstance(ref.clone(clone, clones));
			}
			for (DataUsageWrapper wrapper : lastUsages) {
				clone.lastUsages.add(wrapper.clone());
			}
		}
		return clone;
	}
	/**
	 * Write to this instance. Instance changes value.
	 */
	public void write(ControlFlowGraphNode node, DataUsage usage) {
		// A write is recorded exactly like a use, as one more wrapper at the end of the same list.
		use(node, usage);
	}
	/**
	 * Use this instance, but do not change it
	 */
	public void use(ControlFlowGraphNode node, DataUsage usage) {
		Clause condition;
		// A usage without a condition is stored as True, so later AND-ing always has a clause to
		// combine with.
		if (usage.getCondition() == null) condition = True.getInstance();
		else condition = usage.getCondition();
		lastUsages.add(new DataUsageWrapper(usage, node, condition));
	}
	public DataUsageWrapper getLastUsage() {
		if (lastUsages.isEmpty()) return null;
		return lastUsages.get(lastUsages.size() - 1);
	}
	/**
	 * Finds the newest wrapper of this usage (compared by identity) and returns the entry just
	 * before it. If the usage is missing or sits only at index 0, it returns the newest wrapper of
	 * any other usage, or null. Example with [A, B, C]: B gives A and C gives B, while A or an
	 * unknown D gives C.
	 */
	public DataUsageWrapper getLastUsage(DataUsage usage) {
		int index = lastUsages.size() - 1;
		DataUsageWrapper found = null;
		for (; index >= 0; index--) {
			DataUsageWrapper wrapper = lastUsages.get(index);
			if (wrapper.getUsage() == usage) {
				found = wrapper;
				break;
			}
		}
		if (found == null || index <= 0) {
			for (int i = lastUsages.size() - 1; i >= 0; i--) {
				DataUsageWrapper wrapper = lastUsages.get(i);
				if (wrapper.getUsage() != usage) return wrapper;
			}
			return null;
		}
		else {
			return lastUsages.get(index - 1);
		}
	}
	public void updateLastUsageConditions(Clause condition) {
		updateLastUsageConditions(condition, new HashSet<>());
	}
	/**
	 * ANDs the condition into the newest usage only and simplifies the result; True is skipped
	 * because it changes nothing. The same condition then goes down every outgoing edge. Since
	 * visited holds only the current path, cycles stop, but an instance reachable along two paths
	 * is updated once per path.
	 */
	protected void updateLastUsageConditions(Clause condition, Set<Instance> visited) {
		if (visited.contains(this)) return;
		if (!(condition instanceof True)) {
			DataUsageWrapper wrapper = getLastUsage();
			if (wrapper != null) {
				System.out.println("Condition update. " + wrapper.condition + " & " + condition + " <" + System.identityHashCode(this) + ">");
				wrapper.condition = new AndClause(wrapper.condition, condition);
				String unSimple = wrapper.condition.toString();
				wrapper.condition = ClauseSimplificationService.simlify(wrapper.condition);
				if (wrapper.condition == False.getInstance()) {
					System.out.println("Condition is False. " + unSimple + " | " + wrapper.usage);
				}
			}
		}
		for (InstanceReference iRef : subInstances) {
			Set<Instance> visitedClone = new HashSet<>();
			visitedClone.addAll(visited);
			visitedClone.add(this);
			iRef.getTarget().updateLastUsageConditions(condition, visitedClone);
		}
	}
	public Set<List<DataReference>> getPointers() {
		return getPointers(new HashSet<>());
	}
	/**
	 * Collects every edge path from a root to this instance by recursing backward through the
	 * incoming edges and appending each edge's reference. An instance with no parents, or one met
	 * again on the current path, yields a single empty path. Example: R -x-> A -f-> this gives
	 * [[x, f]].
	 */
	private Set<List<DataReference>> getPointers(Set<Instance> visited) {
		Set<List<DataReference>> pointers = new HashSet<>();
		if (pointedToFrom.isEmpty() || visited.contains(this)) {
			pointers.add(new LinkedList<>());
		}
		else {
			for (InstanceReference iRef : pointedToFrom) {
				Set<Instance> visitedClone = new HashSet<>();
				visitedClone.addAll(visited);
				visitedClone.add(this);
				Set<List<DataReference>> pointersFrom = iRef.getSource().getPointers(visitedClone);
				for (List<DataReference> pointerTo : pointersFrom) {
					List<DataReference> pointer = new LinkedList<>(pointerTo);
					pointer.add(iRef.getRef());
					pointers.add(pointer);
				}
			}
		}
		return pointers;
	}
	/**
	 * Searches incoming edges, so the result is the instance that points to this one through ref.
	 */
	public Instance getPointeeInstance(DataReference ref) {
		InstanceReference iRef = getPointeeReference(ref);
		if (iRef == null) return null;
		return iRef.getSource();
	}
	public Instance getSubInstance(DataReference ref) {
		InstanceReference iRef = getSubReference(ref);
		if (iRef == null) return null;
		return iRef.getTarget();
	}
	/**
	 * A variable reference matches by the Variable it denotes, so two different reference objects
	 * for one variable find the same edge. Any other reference matches only a call edge holding
	 * that very object. Returns the first match or null.
	 */
	private InstanceReference getSubReference(DataReference ref) {
		for (InstanceReference iRef : subInstances) {
			if (ref instanceof VariableReference) {
				if (!(iRef instanceof VariableInstanceReference && ((VariableReference) ref).getVariable() == ((VariableInstanceReference) iRef).getRef().getVariable())) continue;
			}
			else {
				if (!(iRef instanceof CallInstanceReference && iRef.getRef() == ref)) continue;
			}
			return iRef;
		}
		return null;
	}
	/**
	 * Same matching rule as getSubReference, applied to the incoming edges.
	 */
	private InstanceReference getPointeeReference(DataReference ref) {
		for (InstanceReference iRef : pointedToFrom) {
			if (ref instanceof VariableReference) {
				if (!(iRef instanceof VariableInstanceReference && ((VariableReference) ref).getVariable() == ((VariableInstanceReference) iRef).getRef().getVariable())) continue;
			}
			else {
				if (!(iRef instanceof CallInstanceReference && iRef.getRef() == ref)) continue;
			}
			return iRef;
		}
		return null;
	}
	/**
	 * At most one edge exists per variable or call. An existing edge is retargeted, with the
	 * back-reference moved from the old target to the new one, rather than added twice; an old
	 * target nothing points to any more is collected. A reference of neither kind leaves iRef null.
	 */
	public void addSubInstance(DataReference ref, Instance instance) {
		InstanceReference iRef = getSubReference(ref);
		if (iRef == null) {
			if (ref instanceof VariableReference) {
				iRef = new VariableInstanceReference((VariableReference) ref, this, instance);
			}
			else if (ref instanceof CallReference) {
				iRef = new CallInstanceReference((CallReference) ref, this, instance);
			}
			addSubInstance(iRef);
		}
		else {
			Instance old = iRef.getTarget();
			// The back-reference is removed before collectGarbage, so the old target sees itself
			// as unreferenced when this was its last incoming edge.
			old.pointedToFrom.remove(iRef);
			iRef.setTarget(instance);
			instance.pointedToFrom.add(iRef);
			old.collectGarbage();
		}
	}
	/**
	 * Precondition: the edge's source must be this instance, because removeInstanceReference later
	 * removes it from its source's set.
	 */
	protected void addSubInstance(InstanceReference iRef) {
		subInstances.add(iRef);
		iRef.getTarget().pointedToFrom.add(iRef);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return equals((Instance) obj, new HashSet<>());
	}
	/**
	 * Equal means: the usage lists are equal in order, and both sides have the same number of
	 * incoming and outgoing edges. Every incoming edge needs a counterpart of the same kind with
	 * the same variable or call; sources are not compared. Every outgoing edge must match one of
	 * the other's edges recursively. An instance already on the current path counts as equal,
	 * which ends cycles.
	 */
	protected boolean equals(Instance other, Set<Instance> visited) {
		if (visited.contains(this)) return true;
		if (!lastUsages.equals(other.lastUsages)) return false;
		if (pointedToFrom == null) {
			if (other.pointedToFrom != null) return false;
		} else if (pointedToFrom.size() != other.pointedToFrom.size()) return false;
		if (subInstances == null) {
			if (other.subInstances != null) return false;
		} else if (subInstances.size() != other.subInstances.size()) return false;
		for (InstanceReference iRef : pointedToFrom) {
			if (!other.containsPointedFrom(iRef)) return false;
		}
		Set<Instance> visitedClone = new HashSet<>();
		visitedClone.addAll(visited);
		visitedClone.add(this);
		for (InstanceReference iRef : subInstances) {
			if (!other.containsSubInstanceRef(iRef, visitedClone)) return false;
		}
		return true;
	}
	private boolean containsSubInstanceRef(InstanceReference instanceReference, Set<Instance> visited) {
		for (InstanceReference iRef : subInstances) {
			if (iRef.equals(instanceReference, visited)) return true;
		}
		return false;
	}
	private boolean containsPointedFrom(InstanceReference instanceReference) {
		for (InstanceReference iRef : pointedToFrom) {
			if (iRef.getClass() != instanceReference.getClass()) continue;
			if (iRef instanceof VariableInstanceReference) {
				if (((VariableInstanceReference) iRef).getRef().getVariable() == ((VariableInstanceReference) instanceReference).getRef().getVariable()) {
					return true;
				}
			}
			else if (iRef instanceof CallInstanceReference) {
				if (((CallInstanceReference) iRef).getRef() == ((CallInstanceReference) instanceReference).getRef()) {
					return true;
				}
			}
		}
		return false;
	}
	public void removeCalls(Collection<CallEdge> calls) {
		removeCalls(calls, new HashSet<>());
	}
	/**
	 * Recurses through the whole subtree and gathers each call edge whose reference is the call of
	 * any given edge. The removals happen after the loop, because removing changes subInstances
	 * while it is being iterated. Each target is still visited before its edge goes.
	 */
	private void removeCalls(Collection<CallEdge> calls, Set<Instance> visited) {
		if (visited.contains(this)) return;
		Set<CallInstanceReference> toRemove = new HashSet<>();
		for (InstanceReference iRef : subInstances) {
			if (iRef instanceof CallInstanceReference) {
				if (containsCall((CallInstanceReference) iRef, calls)) {
					toRemove.add((CallInstanceReference) iRef);
				}
			}
			Set<Instance> visitedClone = new HashSet<>();
			visitedClone.addAll(visited);
			visitedClone.add(this);
			iRef.getTarget().removeCalls(calls, visitedClone);
		}
		for (CallInstanceReference call : toRemove) {
			removeInstanceReference(call);
		}
	}
	private boolean containsCall(CallInstanceReference iRef, Collection<CallEdge> calls) {
		for (CallEdge edge : calls) {
			if (edge.getCall() == iRef.getRef()) {
				return true;
			}
		}
		return false;
	}
	public void removeVariable(Variable var) {
		// Iterates a copy because removal edits subInstances; only this instance's direct edges
		// are examined.
		for (InstanceReference iRef : new LinkedList<>(subInstances)) {
			if (iRef instanceof VariableInstanceReference && ((VariableInstanceReference) iRef).getRef().getVariable() == var) {
				removeInstanceReference(iRef);
			}
		}
	}
	/**
	 * Removes the edge from its own source, which need not be this, then lets the target check
	 * whether it is still referenced.
	 */
	protected void removeInstanceReference(InstanceReference iRef) {
		iRef.getSource().subInstances.remove(iRef);
		iRef.getTarget().pointedToFrom.remove(iRef);
		iRef.getTarget().collectGarbage();
	}
	/**
	 * An instance with no incoming edge drops all its outgoing ones, and each removal may cascade
	 * further down. An instance still pointed to, even from inside a cycle, keeps its edges.
	 */
	private void collectGarbage() {
		if (pointedToFrom.isEmpty()) {
			for (InstanceReference iRef : new LinkedList<>(subInstances)) {
				removeInstanceReference(iRef);
			}
		}
	}
	/**
	 * Each root path is joined by dots, with variables by name and calls by their own string, and
	 * the usage list follows.
	 */
	public String toString() {
		Set<List<DataReference>> pointers = getPointers();
		String s = "Instance " + System.identityHashCode(this) + " [";
		boolean first = true;
		for (List<DataReference> pointer : pointers) {
			if (!first) s += ", ";
			boolean f = true;
			for (DataReference ref : pointer) {
				if (!f) s += ".";
				if (ref instanceof VariableReference) {
					s += ((VariableReference) ref).getVariable().getName();
				}
				else if (ref instanceof CallReference) {
					s += ref;
				}
				f = false;
			}
			first = false;
		}
		s += "] ";
		s += "{" + lastUsages + "}";
		return s;
	}
	public String instanceTreeString() {
		return instanceTreeString(0, new HashSet<>());
	}
	/**
	 * Each child line is indented one tab deeper than its parent. An instance already on the
	 * current path is printed but not expanded, so cycles end there.
	 */
	private String instanceTreeString(int indent, Set<Instance> visited) {
		String s = "";
		s += toString();
		s += "\n";
		if (!visited.contains(this)) {
			for (InstanceReference iRef : subInstances) {
				for (int i = 0; i <= indent; i++) {
					s += "\t";
				}
				Set<Instance> visitedClone = new HashSet<>();
				visitedClone.addAll(visited);
				visitedClone.add(this);
				DataReference ref = iRef.getRef();
				if (ref instanceof VariableReference) {
					s += ((VariableReference) ref).getVariable().toString();
				}
				else {
					s += ref.toString();
				}
				s += " -> ";
				s += iRef.getTarget().instanceTreeString(indent + 1, visitedClone);
			}
		}
		return s;
	}
}
