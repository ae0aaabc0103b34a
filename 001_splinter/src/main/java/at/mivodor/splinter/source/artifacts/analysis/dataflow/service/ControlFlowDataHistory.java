/*
 * Tracks which data object every reference path points to while the control-flow history is
 * walked. Each RootInstance holds its own tree of Instance objects, so several alternative data
 * states can be followed at once. followCall binds call arguments into the callee's local root.
 * use, write and assign resolve reference chains through getInstance and record reads and writes
 * on the instance they reach. exitMethod hangs the return value under the call reference. A clone
 * counts itself on the history it came from, and when every counted clone has left the call where
 * the fork happened, exitWithCloneHierarchy merges their roots back into that parent and drops
 * equal duplicates.
 */
package at.mivodor.splinter.source.artifacts.analysis.dataflow.service;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.CallEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.service.ControlFlowHistory;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Assignment;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallArgument;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CurrentInstanceReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsageType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExitNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ScopeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.Variable;
import at.mivodor.splinter.source.artifacts.analysis.sdg.VariableReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * At the controlflow fork we clone this clone only knows the clones of the current running call
 * 
 * rootInstance
 * call1
 *    call2 -> fork
 *    	 call clone
 *    	   exit clone -> isLastCall(fork)
 *       exit clone -> isLastCall(fork)
 * 
 * call1 -> fork
 *    call2 -> fork
 *    	 call clone
 *    	   exit clone -> isLastCall(fork)
 *       exit clone -> isLastCall(fork)
 * 
 */
public class ControlFlowDataHistory extends ControlFlowHistory {
	
	/**
	 * The history this one was cloned from, or null for an original; exitMethod reports to it once
	 * this clone leaves the call that was last in the parent's history.
	 */
	private ControlFlowDataHistory clonedFrom;
	/**
	 * Number of clones taken from this history since the last merge; exitWithCloneHierarchy waits
	 * until that many clones have reported before merging.
	 */
	private int timesClone;
	
	/**
	 * Clones that have reported leaving the fork's call; cleared after each merge.
	 */
	private Set<ControlFlowDataHistory> clones;
	/**
	 * One root per alternative data state; every use, write, assignment and call binding is
	 * applied to each of them.
	 */
	private Set<RootInstance> rootInstances = new HashSet<>();
			
	public ControlFlowDataHistory () {
		super();
		rootInstances.add(new RootInstance());
		clonedFrom = null;
		timesClone = 0;
		clones = new HashSet<>();
	}
	
	/**
	 * Builds a fresh data history with one empty root, then hands the given control-flow history
	 * to copyOver.
	 */
	public ControlFlowDataHistory(ControlFlowHistory history) {
		this();
		copyOver(history);
	}
	
	@Override
	public ControlFlowDataHistory clone() {
		ControlFlowDataHistory clone = new ControlFlowDataHistory(super.clone());
		// The default empty root from the constructor is dropped so the clone starts with copies
		// of this history's roots only.
		clone.rootInstances.clear();
		for (RootInstance rootInstance : rootInstances) {
			clone.rootInstances.add(rootInstance.clone());
		}
		clone.clonedFrom = this;
		// The counter is raised on the parent, not on the clone, because the parent is the one
		// that later waits for this many clones to exit.
		timesClone++;
		return clone;
	}
	
	@Override
	public void followCall(CallReference callReference, ControlFlowGraphNode node) {
		System.out.println("Call: " + callReference);
		
		for (RootInstance rootInstance : rootInstances) {
			// Argument assignments that pass a reference, mapped to the caller's instance, so the
			// parameter shares that instance instead of getting a new one.
			Map<Assignment, Instance> tranferInstances = new HashMap<>();
			for (CallArgument argument : callReference.getArguments()) {
				Assignment assignment = argument.getAssignment();
				// A literal argument has no source usage; each source is used once, in this root.
				if (assignment.isTransferingReference() && !assignment.getSource().isEmpty()) {
					// Only the first source becomes the shared instance; for an argument a.b this
					// is the instance reached from a through b.
					Instance sourceInstance = getInstance(assignment.getSource().get(0), rootInstance);
					tranferInstances.put(assignment, sourceInstance);
				}
				for (DataUsage source : assignment.getSource()) {
					getInstance(source, rootInstance).use(node, source);
				}
			}
			
			// From here on, getLocalRoot(callReference.getCalledNode()) gives the callee's local
			// root, where parameters are attached.
			rootInstance.addCall(callReference);
			
			for (CallArgument argument : callReference.getArguments()) {
				Assignment assignment = argument.getAssignment();
				// Value arguments get a fresh instance under the parameter's name in the callee's
				// local root, written at the call node.
				if (!tranferInstances.containsKey(assignment)) {
					DataUsage target = assignment.getTarget();
					System.out.println("--write parameter: " + target);
					Instance src = new Instance();
					Instance targetInstance = rootInstance.getLocalRoot(callReference.getCalledNode());
					System.out.println("targetInstances: " + targetInstance);
					System.out.println("<---(" + target.getLast() + ")---");
					System.out.println("sourceInstances: " + src);
					targetInstance.addSubInstance(target.getLast(), src);
					src.write(node, target);
				}
			}
			
			// Reference arguments hang the caller's own instance under the parameter with no write
			// recorded, so later writes through the parameter change the shared object.
			for (Map.Entry<Assignment, Instance> entry : tranferInstances.entrySet()) {
				Assignment assignment = entry.getKey();
				Instance src = entry.getValue();
				DataUsage target = assignment.getTarget();
				System.out.println("--transfer to parameter: " + target + " : " + src);
				Instance targetInstance = rootInstance.getLocalRoot(callReference.getCalledNode());
				System.out.println("targetInstances: " + targetInstance);
				System.out.println("<---(" + target.getLast() + ")---");
				System.out.println("sourceInstances: " + src);
				targetInstance.addSubInstance(target.getLast(), src);
			}
		}

		// Called only after the binding, so the argument sources above are resolved before the
		// call reaches the control-flow history.
		super.followCall(callReference, node);
	}
	
	/**
	 * Finds the instance that the running method works on. Walking calls from newest to oldest,
	 * each call's receiver chain (followed through getPrev) is prepended to one path. The walk
	 * stops when a chain starts with a variable inside the previous call's method, because that
	 * method's local root anchors it. The path is then followed down from
	 * getPrevLocalRoot(lastCall). For x.foo() with x local to the caller, the path is [x] from the
	 * caller's local root, giving x's instance.
	 */
	private Instance getCurrentInstance(RootInstance rootInstance) {
		List<DataReference> contextOfCall = new LinkedList<>();
		
		List<CallReference> calls = getCallHistory();
		if (calls.isEmpty()) {
			// Before any call, the top-level root itself is the current instance.
			return rootInstance;
		}
		CallReference lastCall = calls.get(calls.size()-1);
		for (int i = calls.size()-1; i >= 0; i--) {
			CallReference call = calls.get(i);
			List<DataReference> curContextOfCall = new LinkedList<>();
			for (DataReference ref = call.getPrev(); ref != null; ref = ref.getPrev()) {
				contextOfCall.add(0, ref);
				curContextOfCall.add(0, ref);
			}
			lastCall = call;
			// At the oldest call (i == 0) the loop just ends, leaving lastCall as the first call.
			if (!curContextOfCall.isEmpty() && i > 0) {
				CallReference prevCall = calls.get(i - 1);
				DataReference firstRef = curContextOfCall.get(0);
				if (firstRef instanceof VariableReference) {
					Variable var = ((VariableReference)firstRef).getVariable();
					if (prevCall.getCalledNode().isVariableInsideScope(var)) {
						break;
					}
				}
			}
		}
		
		Instance root = rootInstance.getPrevLocalRoot(lastCall);
		Instance currInstance = root;
		for (DataReference r : contextOfCall) {
			Instance subInstance = currInstance.getSubInstance(r);
			// Missing steps are created as empty instances, so this lookup also grows the tree.
			if (subInstance == null) {
				System.out.println("insert currinstance at " + currInstance + " for " + r);
				currInstance.addSubInstance(r, new Instance());
				subInstance = currInstance.getSubInstance(r);
			}
			currInstance = subInstance;
		}
		
		return currInstance;
	}
	
	private Instance getInstance(DataUsage usage, RootInstance rootInstance) {
		return getInstance(usage.getReferences(), usage.getStatement(), rootInstance);
	}
	
	private List<Instance> getInstancePath(DataUsage usage, RootInstance rootInstance) {
		return getInstancePath(usage.getReferences(), usage.getStatement(), rootInstance);
	}
	
	/**
	 * Resolves a non-empty reference chain. The start is rootInstance for a static variable, the
	 * statement's local root for a local variable, and the current instance otherwise, since the
	 * call and else branches do the same. Each reference then goes one level down, creating empty
	 * instances where none exist. A CurrentInstanceReference jumps back to the start. For [this,
	 * f, g] it goes start, start, f, f.g.
	 */
	private Instance getInstance(List<DataReference> refs, StatementNode statement, RootInstance rootInstance) {
		System.out.println("getInstance: " + refs + " in statement: " + statement);
		Instance currInstance;
		if (isStaticVariable(refs)) {
			currInstance = rootInstance;
			System.out.println("isStaticVariable");
		} else if (isLocalVariable(refs, statement)) {
			currInstance = rootInstance.getLocalRoot(statement);
			System.out.println("isLocalVariable");
		} else if (refs.get(refs.size()-1) instanceof CallReference) {
			currInstance = getCurrentInstance(rootInstance);
			System.out.println("call");
		} else {
			currInstance = getCurrentInstance(rootInstance);
			System.out.println("else");
		}
		System.out.println("currInstance: " + currInstance);
		Instance cur = currInstance;
		for (DataReference ref : refs) {
			if (ref instanceof CurrentInstanceReference) {
				cur = currInstance;
			} else {				
				Instance subInstance = cur.getSubInstance(ref);
				if (subInstance == null) {
					cur.addSubInstance(ref, new Instance());
					subInstance = cur.getSubInstance(ref);
				}
				cur = subInstance;
			}
		}
		System.out.println("getInstanceRet: " + cur);
		return cur;
	}
	
	/**
	 * Works like getInstance but returns every instance passed: the start first, then one per
	 * reference, so n references give n + 1 entries.
	 */
	private List<Instance> getInstancePath(List<DataReference> refs, SystemDependecyGraphNode statement, RootInstance rootInstance) {		
		System.out.println("getInstancePath: " + refs + " in statement: " + statement);

		List<Instance> path = new LinkedList<>();
		
		Instance currInstance;
		if (isStaticVariable(refs)) {
			currInstance = rootInstance;
			System.out.println("isStaticVariable");
		} else if (isLocalVariable(refs, statement)) {
			currInstance = rootInstance.getLocalRoot(statement);
			System.out.println("isLocalVariable");
		} else if (refs.get(refs.size()-1) instanceof CallReference) {
			currInstance = getCurrentInstance(rootInstance);
			System.out.println("call");
		} else {
			currInstance = getCurrentInstance(rootInstance);
			System.out.println("else");
		}
		System.out.println("currInstance: " + currInstance);
		
		path.add(currInstance);
		
		Instance cur = currInstance;
		for (DataReference ref : refs) {
			if (ref instanceof CurrentInstanceReference) {
				cur = currInstance;
			} else {
				Instance subInstance = cur.getSubInstance(ref);
				if (subInstance == null) {
					cur.addSubInstance(ref, new Instance());
					subInstance = cur.getSubInstance(ref);
				}
				cur = subInstance;
			}
			path.add(cur);
		}
		System.out.println("getInstancePathRet: " + path);
		return path;
	}

	/**
	 * True when the first reference is a variable of the method called last, or of any scope
	 * between the statement and that method. It is always false before the first call.
	 */
	private boolean isLocalVariable(List<DataReference> refs, SystemDependecyGraphNode statement) {
		// is local variable if the first ref is a variable in the scope of the last call node
		CallReference lastCall = getLastCallInHistory();
		if (lastCall == null) {
			return false;
		}
		DataReference ref = refs.get(0);
		if (ref instanceof VariableReference) {
			Variable var = ((VariableReference)ref).getVariable();
			EntryNode method = lastCall.getCalledNode();
			if (method.getVariables().contains(var)) {
				return true;
			}
			ScopeNode scope;
			// A scope node searches from itself; other statements start at their enclosing scope.
			if (statement instanceof ScopeNode) {
				scope = (ScopeNode) statement;
			} else {
				scope = statement.getScope();
			}
			while (scope != method && scope != null) {
				if (scope.getVariables().contains(var)) {
					return true;
				}
				scope = scope.getScope();
			}
		}
		return false;
	}

	private boolean isStaticVariable(List<DataReference> refs) {
		// is static if the first ref is a variable with modifier static
		CallReference lastCall = getLastCallInHistory();
		if (lastCall == null) {
			return false;
		}
		DataReference ref = refs.get(0);
		if (ref instanceof VariableReference) {
			Variable var = ((VariableReference)ref).getVariable();
			return var.isStatic();
		}
		return false;
	}
	
	public void write(DataUsage usage, ControlFlowGraphNode node) {
		for (RootInstance rootInstance : rootInstances) {
			// Each root gets a new instance, so a write ends any sharing the target path had with
			// other paths.
			writeInstance(new Instance(), node, usage, rootInstance);
		}
	}
	
	public void use(DataUsage usage, ControlFlowGraphNode node) {
		for (RootInstance rootInstance : rootInstances) {
			Instance instance = getInstance(usage, rootInstance);
			instance.use(node, usage);
		}
	}

	/**
	 * The new instance is hung under the target first, then the write is recorded on it.
	 */
	private void writeInstance(Instance instance, ControlFlowGraphNode node, DataUsage usage, RootInstance rootInstance) {
		assignToInstance(usage, instance, rootInstance);
		instance.write(node, usage);
	}
	
	public void assign(Assignment assignment, ControlFlowGraphNode node) {
		// A reference-transferring assignment makes the target point at each source's instance and
		// records the write on what the target now resolves to. Otherwise every source is read and
		// the target gets a fresh written instance.
		if (assignment.isTransferingReference()) {
			for (DataUsage source : assignment.getSource()) {				
				assignToSameInstance(assignment.getTarget(), source);
			}
			for (RootInstance rootInstance : rootInstances) {
				Instance targetInstance = getInstance(assignment.getTarget(), rootInstance);
				targetInstance.write(node, assignment.getTarget());
			}
		} else {
			for (RootInstance rootInstance : rootInstances) {
				for (DataUsage source : assignment.getSource()) {
					Instance sourceInstance = getInstance(source, rootInstance);
					sourceInstance.use(node, source);
				}
			}
			write(assignment.getTarget(), node);
		}
	}

	private void assignToSameInstance(DataUsage target, DataUsage soure) {
		for (RootInstance rootInstance : rootInstances) {
			Instance sourceInstance = getInstance(soure, rootInstance);
			assignToInstance(target, sourceInstance, rootInstance);
		}
	}

	/**
	 * Takes the second-to-last entry of the target's path, the parent of the final reference, and
	 * hangs sourceInstance under that reference. For target a.b, the path [start, a, a.b] gives a,
	 * whose b entry is set to sourceInstance.
	 */
	private void assignToInstance(DataUsage target, Instance sourceInstance, RootInstance rootInstance) {
		List<Instance> targetInstancesPath = getInstancePath(target, rootInstance);
		Instance targetInstance = targetInstancesPath.get(targetInstancesPath.size()-2);
		System.out.println("last in targetInstancesPath: " + targetInstancesPath.get(targetInstancesPath.size()-1));
		System.out.println("targetInstances: " + targetInstance);
		System.out.println("<---(" + target.getLast() + ")---");
		System.out.println("sourceInstances: " + sourceInstance);
		targetInstance.addSubInstance(target.getLast(), sourceInstance);
	}
	
	@Override
	public void exitMethod(ExitNode exitNode) {
		CallReference lastCall = getLastCallInHistory();
		if (lastCall == null) {
			return;
		}
		for (RootInstance rootInstance : rootInstances) {
			// Computed while the exiting call is still in the control-flow history, so this is the
			// receiver of that call. A chain ending in the same call reference later resolves to
			// the return value stored here.
			Instance currInstance = getCurrentInstance(rootInstance);
			// A single READ_REF or CALL return shares the instance it reads, resolved before
			// removeLastCall so it is looked up inside the callee. Any other exit first removes
			// the call, then stores a fresh return instance.
			if (exitNode.getUsages().size() == 1 && (
					exitNode.getUsages().get(0).getType() == DataUsageType.READ_REF ||
					exitNode.getUsages().get(0).getType() == DataUsageType.CALL)) {
				DataUsage usage = exitNode.getUsages().get(0);
				Instance readInstance = getInstance(usage, rootInstance);
				System.out.println("callInstances1: " + usage + " " + readInstance + " to " + currInstance);
				currInstance.addSubInstance(lastCall, readInstance);
				rootInstance.removeLastCall();
				System.out.println("callInstances1: " + readInstance + " to " + currInstance);
			} else {				
				rootInstance.removeLastCall();
				
				Instance returnInstance = new Instance();
				currInstance.addSubInstance(lastCall, returnInstance);
				System.out.println("callInstances2: " + returnInstance + " to " + currInstance);
			}
		}
		
		// A clone that leaves the call its parent was in at the fork reports to the parent.
		if (clonedFrom != null && lastCall == clonedFrom.getLastCallInHistory()) {
			clonedFrom.exitWithCloneHierarchy(exitNode, this);
		}
		// Called last, so getLastCallInHistory above still sees the call being left.
		super.exitMethod(exitNode);
	}

	/**
	 * Merges clones back in. Reports from the history itself are ignored. Once as many clones have
	 * reported as were counted, this history's roots are replaced by all the clones' roots. The
	 * parent's own roots are not kept, and the clones' roots are added without copying. The merge
	 * is then passed further up when the grandparent is in the same call, the method is left, and
	 * equal roots are dropped.
	 */
	private void exitWithCloneHierarchy(ExitNode exitNode, ControlFlowDataHistory clone) {
		if (clone != this) {			
			clones.add(clone);
			if (clones.size() >= timesClone) {
				rootInstances.clear();
				for (ControlFlowDataHistory cloneHistory : clones) {
					rootInstances.addAll(cloneHistory.rootInstances);
				}
				clones.clear();
				timesClone = 0;
				if (clonedFrom != null && this.getLastCallInHistory() == clonedFrom.getLastCallInHistory()) {
					clonedFrom.exitWithCloneHierarchy(exitNode, this);
				}
				super.exitMethod(exitNode);
				removeDoubleRoots();
			}
		}
	}
	
	public void removeCalls(Collection<CallEdge> calls) {
		if (!calls.isEmpty()) {
			System.out.println("removeCalls: " + calls);
			for (RootInstance rootInstance : rootInstances) {
				rootInstance.removeCalls(calls);
			}
		}
	}

	public void removeVariable(Variable var) {
		for (RootInstance rootInstance : rootInstances) {
			rootInstance.removeVariable(var);
		}
	}
	
	/**
	 * Keeps one root from each group of equal roots, compared through equals in a linear scan; the
	 * set is replaced only when something was dropped.
	 */
	private void removeDoubleRoots() {
		if (rootInstances.size() > 1) {
			Set<RootInstance> roots = new HashSet<>();
			for (RootInstance rootInstance : rootInstances) {
				if (!contains(rootInstance, roots)) {
					roots.add(rootInstance);
				}
			}
			if (rootInstances.size() > roots.size()) {
				rootInstances.clear();
				rootInstances.addAll(roots);
			}
		}
	}
	

	private boolean contains(RootInstance root, Set<RootInstance> roots) {
		for (RootInstance rootInstance : roots) {
			if (rootInstance.equals(root)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the last usage from every root that has one; roots returning null add nothing, so
	 * the set can be empty.
	 */
	public Set<DataUsageWrapper> getLastUsage(DataUsage usage) {
		Set<DataUsageWrapper> usages = new HashSet<>();
		for (RootInstance rootInstance : rootInstances) {
			Instance instance = getInstance(usage, rootInstance);
			DataUsageWrapper wrapper = instance.getLastUsage(usage);
			if (wrapper != null) {
				usages.add(wrapper);
			}
		}
		return usages;
	}
	
	@Override
	public boolean followEdge(ControlFlowGraphEdge edge, FeatureModel fm) {
		boolean follow = super.followEdge(edge, fm);
		// Edge conditions reach the roots only when the edge is followed.
		if (follow) {
			for (RootInstance rootInstance : rootInstances) {
				rootInstance.updateLastUsageConditions(edge.getCondition());
			}
		}
		return follow;
	}

	@Override
	public String toString() {
		String s = super.toString() + "\nControlFlowDataHistory [rootInstance=\n";
		for (RootInstance rootInstance : rootInstances) {
			// getCurrentInstance can add empty instances, so printing may change the tree.
			s+="cur: " + getCurrentInstance(rootInstance);
			s+="\n";
			s+=rootInstance.instanceTreeString();
			s+="\n";
		}
		return s + "]";
	}
	
}
