/*
 * Prints a dependency graph to standard output as an indented tree, starting from the graph's
 * types. Each node's line is followed by its usages, assignments and incoming data dependencies,
 * one tab deeper, when it is a statement node. Its outgoing control edges come next, and their
 * targets are printed recursively. Jump and dependency lines show identity hash codes, so a
 * printed target can be matched to the statement another line names.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.printer;

import at.mivodor.splinter.source.artifacts.analysis.sdg.Assignment;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchTableNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallArgument;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CallReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CatchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ControlDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataDependencyEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.DataUsage;
import at.mivodor.splinter.source.artifacts.analysis.sdg.JumpNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ScopeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.VariableReference;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.Type;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SystemDependencyGraphPrinter {
	
	public static void printSystemDependendyGraph(SystemDependecyGraph sdg) {
		// Starts at depth zero from the list of type nodes, so only nodes reachable from them
		// through the edges followed below appear in the output.
		printSystemDependendyGraphNodes(sdg.getTypes());
	}
	
	public static <T extends SystemDependecyGraphNode> void printSystemDependendyGraphNodes(List<T> nodes) {
		printSystemDependendyGraphNodes(nodes, 0);
	}

	public static <T extends SystemDependecyGraphNode> void printSystemDependendyGraphNode(T node) {
		printSystemDependendyGraphNode(node, 0);
	}
	
	private static <T extends SystemDependecyGraphNode> void printSystemDependendyGraphNodes(List<T> nodes, int depth) {
		for (T node : nodes) {
			printSystemDependendyGraphNode(node, depth);
		}
	}
	
	/**
	 * The recursive core: printControlFlowEdges calls back here at the depth it printed the edge
	 * at, and every caller passes depth + 1. A scope at depth 0 therefore prints its edge lines
	 * and children at one tab and their children at two. A node reached by two edges is printed
	 * twice, once under each.
	 */
	private static <T extends SystemDependecyGraphNode> void printSystemDependendyGraphNode(T node, int depth) {
		
		// Prints Tabs for better visualisation
		for (int i = 0; i < depth; i++) {
			System.out.print("\t");
		}
		System.out.println(node);
		
		if (node instanceof StatementNode) {
			StatementNode statement = (StatementNode) node;
			List<DataUsage> dataUsages = statement.getUsages();
			// Each section header is printed only when its list is non-empty, so a statement with
			// no usages, assignments or dependencies shows just its own line.
			if (!dataUsages.isEmpty()) {
				// Prints Tabs for better visualisation
				for (int i = 0; i < depth + 1; i++) {
					System.out.print("\t");
				}
				System.out.println("Usage:");
				for (DataUsage statementUsage : dataUsages) {
					// Prints Tabs for better visualisation
					for (int i = 0; i < depth + 1; i++) {
						System.out.print("\t");
					}
					printUsage(statementUsage);
					System.out.println();
				}
			}
			
			List<Assignment> dataFlowEdges = statement.getAssignments();
			if (!dataFlowEdges.isEmpty()) {
				// Prints Tabs for better visualisation
				for (int i = 0; i < depth + 1; i++) {
					System.out.print("\t");
				}
				System.out.println("Assignments:");
				for (Assignment dataFlowEdge : dataFlowEdges) {
					// Prints Tabs for better visualisation
					for (int i = 0; i < depth + 1; i++) {
						System.out.print("\t");
					}
					printAssignment(dataFlowEdge);
					System.out.println();
				}
			}
			
			List<DataDependencyEdge> dependencies = statement.getIncomingDataDependencies();
			if (!dependencies.isEmpty()) {
				// Prints Tabs for better visualisation
				for (int i = 0; i < depth + 1; i++) {
					System.out.print("\t");
				}
				System.out.println("Depends on:");
				for (DataDependencyEdge dependency : dependencies) {
					// Prints Tabs for better visualisation
					for (int i = 0; i < depth + 1; i++) {
						System.out.print("\t");
					}
					printDataDependency(dependency);
					System.out.println();
				}
			}
			
		}
		
		// Print control flow edges
		if (node instanceof CatchNode) {
			CatchNode cNode = (CatchNode) node;
			printControlFlowEdges(cNode.getChildren(), depth + 1);
			
			for (Map.Entry<Type, ScopeNode> entry : cNode.getCatchClauses().entrySet()) {
				// Prints Tabs for better visualisation
				for (int i = 0; i < depth + 1; i++) {
					System.out.print("\t");
				}
				System.out.println(entry.getKey().getName() + ":");
				printControlFlowEdges(entry.getValue().getChildren(), depth + 1);
			}
			ScopeNode finallyNode = cNode.getFinallyBlock();
			if (finallyNode != null) {
				// Prints Tabs for better visualisation
				for (int i = 0; i < depth + 1; i++) {
					System.out.print("\t");
				}
				System.out.println("FINALLY:");
				printControlFlowEdges(finallyNode.getChildren(), depth + 1);
			}
		} else if (node instanceof ScopeNode) {
			printControlFlowEdges(((ScopeNode) node).getChildren(), depth + 1);
		} else if (node instanceof BranchNode) {
			// Prints Tabs for better visualisation
			for (int i = 0; i < depth + 1; i++) {
				System.out.print("\t");
			}
			System.out.println("Holds");
			printControlFlowEdges(((BranchNode) node).getConditionHolds(), depth + 1);
			// Prints Tabs for better visualisation
			for (int i = 0; i < depth + 1; i++) {
				System.out.print("\t");
			}
			System.out.println("Fails");
			printControlFlowEdges(((BranchNode) node).getConditionFails(), depth + 1);
		} else if (node instanceof BranchTableNode) {
			printControlFlowEdges(((BranchTableNode) node).getJumpTargets(), depth + 1);
			// Prints Tabs for better visualisation
			for (int i = 0; i < depth + 1; i++) {
				System.out.print("\t");
			}
			System.out.println("Default");
			// The default target may be null; the single-edge overload then returns at once, so
			// "Default" is printed with nothing beneath it.
			printControlFlowEdges(((BranchTableNode) node).getDefaultJumpTarget(), depth + 1);
		} else if (node instanceof JumpNode) {
			// Unlike the other branches, the jump line is indented at the node's own depth, not
			// one deeper.
			for (int i = 0; i < depth; i++) {
				System.out.print("\t");
			}
			// A resolved jump prints its edge condition and its target's identity hash code; an
			// unresolved one prints the target artifact instead.
			if(((JumpNode) node).isResolved()) {
				ControlDependencyEdge edge = ((JumpNode) node).getJumpTarget();
				System.out.println("j-(" + edge.getCondition() + ")-> " + System.identityHashCode(edge.getTarget()));
			}else {
				System.out.println("Jumptarget not resolved: " + ((JumpNode) node).getTargetArtifact());
			}
				
		}
	}

	/**
	 * Prints the form "target := [x, y]"; the first flag keeps the comma off the first source, and
	 * " reference transfer" is appended when the assignment transfers a reference.
	 */
	private static void printAssignment(Assignment assignment) {
		printUsage(assignment.getTarget());
		System.out.print(" := [");
		boolean first = true;
		for(DataUsage source : assignment.getSource()){
			if (!first) System.out.print(", ");
			first = false;
			printUsage(source);
		}
		System.out.print("]");
		if(assignment.isTransferingReference()) System.out.print(" reference transfer");
	}

	private static void printUsage(DataUsage statementUsage) {
		System.out.print(statementUsage.getType());
		System.out.print(": ");
		System.out.print("(" + statementUsage.getCondition() + ") ");
		printReference(statementUsage.getFirst());
	}

	/**
	 * The source statement's identity hash code in angle brackets can be compared with the number
	 * a resolved jump prints for its target.
	 */
	private static void printDataDependency(DataDependencyEdge dependency) {
		System.out.print(dependency.getType());
		System.out.print(": ");
		System.out.print("(" + dependency.getCondition() + ") ");
		System.out.print(dependency.getSourceUsage());
		System.out.print(" -> ");
		System.out.print(dependency.getTargetUsage());
		System.out.print(" to: " + dependency.getSourceUsage().getStatement());
		System.out.print(" <" + System.identityHashCode(dependency.getSourceUsage().getStatement()) + ">");
	}

	/**
	 * Follows getNext until null and prints " / " after each reference, so a chain of two
	 * variables a and b prints "var a / var b / ", and a null reference prints nothing. A call's
	 * arguments go through printAssignment, which leads back here for their usages, so nested
	 * calls print recursively on one line.
	 */
	private static void printReference(DataReference ref) {
		while(ref!=null){
			if(ref instanceof VariableReference){
				System.out.print("var " + ((VariableReference) ref).getVariable());
			} else if(ref instanceof CallReference){
				System.out.print("call -> " + ((CallReference) ref).getCalledNode().getArtifact().getId());
				System.out.print(" (");
				for(CallArgument argument : ((CallReference) ref).getArguments()){
					System.out.print("parameter " + argument.getParameter().getName() + " ");
					printAssignment(argument.getAssignment());
				}
				System.out.print(")");
			} else {
				//TODO print other subclasses
				System.out.print("Unhandeled Type: " + ref.getClass().getCanonicalName());
			}
			System.out.print(" / ");
			ref = ref.getNext();
		}
	}
	
	/**
	 * Wraps a single edge in a list so one loop serves both overloads; a null edge prints nothing.
	 */
	private static void printControlFlowEdges(ControlDependencyEdge edge, int depth) {
		if(edge == null) return; 
		List<ControlDependencyEdge> edges = new LinkedList<>();
		edges.add(edge);
		printControlFlowEdges(edges, depth);
	}
	
	private static void printControlFlowEdges(List<ControlDependencyEdge> edges, int depth) {
		for (ControlDependencyEdge edge : edges) {
			SystemDependecyGraphNode target = edge.getTarget();
			// Prints Tabs for better visualisation
			for (int i = 0; i < depth; i++) {
				System.out.print("\t");
			}
			System.out.println("--(" + edge.getCondition() + ")->");
			printSystemDependendyGraphNode(target, depth);
		}
	}
}
