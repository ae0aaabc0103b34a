/*
 * Extends an instance into a root that also keeps a stack of call frames. Each call pushes an edge
 * from the root to a fresh instance, which serves as that call's local root; the newest frame is
 * on top. Frames live only on the stack, not among the sub-instances, so the overridden clone,
 * condition update, call removal, equality and printing walk the stack as well as the inherited
 * graph. Lookups choose a frame by stack position, by call, or by the entry scope around a
 * statement, and return the root itself when no call is open.
 */
package at.mivodor.splinter.source.artifacts.analysis.dataflow.service;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.CallEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ScopeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class RootInstance extends Instance {
	/**
	 * Bottom is the oldest call; Stack iteration and get(i) run from the bottom up.
	 */
	private Stack<CallInstanceReference> callStack = new Stack<>();
	public RootInstance() {
		
	}
	/**
	 * The root is mapped to its copy first, so edges leading back to the root land on the copy.
	 * Frames are cloned with the same map, so instances shared between the graph and the frames
	 * stay shared.
	 */
	public RootInstance clone() {
		RootInstance clone = new RootInstance();
		Map<Instance, Instance> clones = new IdentityHashMap<>();
		clones.put(this, clone);
		for (InstanceReference ref : getSubInstances()) {
			clone.addSubInstance(ref.clone(clone, clones));
		}
		for (CallInstanceReference iRef : callStack) {
			clone.callStack.push(iRef.clone(clone, clones));
		}
		return clone;
	}
	/**
	 * Frames are reached with the root already marked as visited.
	 */
	protected void updateLastUsageConditions(Clause condition, Set<Instance> visited) {
		if (visited.contains(this)) return;
		super.updateLastUsageConditions(condition, visited);
		for (CallInstanceReference iRef : callStack) {
			Set<Instance> visitedClone = new HashSet<>();
			visitedClone.addAll(visited);
			visitedClone.add(this);
			iRef.getTarget().updateLastUsageConditions(condition, visitedClone);
		}
	}
	public void addCall(CallReference callReference) {
		callStack.push(new CallInstanceReference(callReference, this, new Instance()));
	}
	/**
	 * Pops the newest frame and detaches all of its outgoing edges; each detached child that has
	 * no other incoming edge is collected in turn.
	 */
	public void removeLastCall() {
		if (!callStack.isEmpty()) {
			Instance root = callStack.pop().getTarget();
			for (InstanceReference iRef : new LinkedList<>(root.getSubInstances())) {
				root.removeInstanceReference(iRef);
			}
		}
	}
	/**
	 * Yields frames from newest to oldest, then the root. Example with two frames: stack[1],
	 * stack[0], root; after that index is -1 and hasNext is false.
	 */
	public Iterator<Instance> getRootinstanceIterator() {
		Instance root = this;
		return new Iterator<Instance>() {
			private int index = callStack.size();
			public boolean hasNext() {
				return index >= 0;
			}
			public Instance next() {
				if (index == 0) {
					index--;
					return root;
				}
				return callStack.get(--index).getTarget();
			}
		};
	}
	/**
	 * Each frame's subtree is cleaned with its own visited set, while the frame edges themselves
	 * stay on the stack.
	 */
	public void removeCalls(Collection<CallEdge> calls) {
		super.removeCalls(calls);
		for (CallInstanceReference iRef : callStack) {
			iRef.getTarget().removeCalls(calls);
		}
	}
	/**
	 * Return the last call one is currently in, or the root instance if no calls were made
	 */
	public Instance getLocalRoot() {
		if (callStack.isEmpty()) return this;
		else return callStack.peek().getTarget();
	}
	/**
	 * Walks outward from the statement's scope, or from the statement if it is a scope. It returns
	 * the newest frame of the first enclosing entry node that has a frame; otherwise it returns
	 * the top frame.
	 */
	public Instance getLocalRoot(SystemDependecyGraphNode statement) {
		if (callStack.isEmpty()) return this;
		ScopeNode scope;
		if (statement instanceof ScopeNode) scope = (ScopeNode) statement;
		else scope = statement.getScope();
		while (scope != null) {
			if (scope instanceof EntryNode) {
				CallInstanceReference callTo = getLastCallTo((EntryNode) scope);
				if (callTo != null) return callTo.getTarget();
			}
			scope = scope.getScope();
		}
		return callStack.peek().getTarget();
	}
	/**
	 * Searches from the top down, so under recursion the most recent call into the entry wins.
	 */
	private CallInstanceReference getLastCallTo(EntryNode entry) {
		if (callStack.isEmpty()) return null;
		ListIterator<CallInstanceReference> it = callStack.listIterator(callStack.size());
		while (it.hasPrevious()) {
			CallInstanceReference call = it.previous();
			if (call.getRef().getCalledNode() == entry) return call;
		}
		return null;
	}
	public Instance getPrevLocalRoot() {
		if (callStack.size() < 2) return this;
		else return callStack.get(callStack.size() - 2).getTarget();
	}
	/**
	 * Finds the oldest frame for this call and returns the frame below it; the bottom frame or an
	 * unknown call gives the root. Example: with stack [c1, c2, c3], c3 gives c2's frame.
	 */
	public Instance getPrevLocalRoot(CallReference call) {
		if (call == null) return this;
		int index = indexOfCall(call);
		if (index <= 0) return this;
		return callStack.get(index - 1).getTarget();
	}
	private int indexOfCall(CallReference call) {
		int index = 0;
		for (CallInstanceReference callRef : callStack) {
			if (callRef.getRef() == call) return index;
			index++;
		}
		return -1;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		RootInstance other = (RootInstance) obj;
		// Stack.equals compares the frames pairwise and in order.
		if (callStack == null) {
			if (other.callStack != null)
				return false;
		} else if (!callStack.equals(other.callStack))
			return false;
		return true;
	}
	public String toString() {
		String s = "RootInstance: [" + super.toString();
		if (!callStack.isEmpty()) s += "\n";
		for (CallInstanceReference iRef : callStack) {
			s += "\t-";
			s += iRef.getRef().toString();
			s += " -> ";
			s += iRef.getTarget().instanceTreeString();
		}
		return s + "]";
	}
}
