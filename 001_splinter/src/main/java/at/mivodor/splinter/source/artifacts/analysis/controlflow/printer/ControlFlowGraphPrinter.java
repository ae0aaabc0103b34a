/*
 * Writes a control flow graph to standard output as a tab-indented tree, starting at the entry
 * nodes and recursing through edges. Each node line is followed by its incoming data flow in
 * braces at the same depth, then by its normal and alternative edges and its exception edges one
 * level deeper. An edge out of a JumpNode prints its target inline and stops there, while other
 * edges print the target again as a full subtree. No visited set is kept, so a node reached along
 * several paths is printed once per path.
 */
package at.mivodor.splinter.source.artifacts.analysis.controlflow.printer;

import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraph;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ControlFlowGraphNode;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.DataFlowEdge;
import at.mivodor.splinter.source.artifacts.analysis.controlflow.ExceptionEdge;
import at.mivodor.splinter.source.artifacts.analysis.sdg.JumpNode;

import java.util.Collection;
import java.util.List;

public class ControlFlowGraphPrinter {

    public static void printControlFlowGraph(ControlFlowGraph cfg) {
        printControlFlowGraphNodes(cfg.getEntryNodes());
    }

    public static void printControlFlowGraphNode(ControlFlowGraphNode node) {
        printControlFlowGraphNode(node, 0);
    }

    public static void printControlFlowGraphNodes(Collection<ControlFlowGraphNode> nodes) {
        printControlFlowGraphNodes(nodes, 0);
    }

    /**
     * For an entry node at depth 0: the node line has no tab, each outgoing edge line and the
     * target printed below it have one tab, and the target's own edges have two.
     */
    private static void printControlFlowGraphNode(ControlFlowGraphNode node, int depth) {
        for (int i = 0; i < depth; i++) {
            System.out.print("\t");
        }
        System.out.println(node);
        printIncomingData(node, depth);
        printControlFlowGraphEdges(node.getAllNextEdges(), depth + 1);
        printExceptionEdges(node.getExceptions(), depth + 1);
    }

    private static void printControlFlowGraphNodes(Collection<ControlFlowGraphNode> nodes, int depth) {
        for (ControlFlowGraphNode node : nodes) {
            printControlFlowGraphNode(node, depth);
        }
    }

    private static void printControlFlowGraphEdge(ControlFlowGraphEdge edge, int depth) {
        for (int i = 0; i < depth; i++) {
            System.out.print("\t");
        }
        // Only here does printing stop, so output ends only if every cycle passes through an edge
        // whose source wraps a JumpNode.
        if (edge.getSource().getNode() instanceof JumpNode) {
            System.out.println("--(" + edge.getCondition() + ")-> " + edge.getTarget());
        } else {
            System.out.println("--(" + edge.getCondition() + ")->");
            printControlFlowGraphNode(edge.getTarget(), depth);
        }
    }

    private static void printControlFlowGraphEdges(Collection<ControlFlowGraphEdge> edges, int depth) {
        for (ControlFlowGraphEdge edge : edges) {
            printControlFlowGraphEdge(edge, depth);
        }
    }

    /**
     * Exception targets are always expanded, whatever node the edge starts from; a source such as
     * a JumpNode yields a line like --TypeName:--(condition)-> with the target subtree below it.
     */
    private static void printExceptionEdge(ExceptionEdge edge, int depth) {
        for (int i = 0; i < depth; i++) {
            System.out.print("\t");
        }
        System.out.println("--" + edge.getExceptionType().getName() + ":--(" + edge.getCondition() + ")->");
        printControlFlowGraphNode(edge.getTarget(), depth);
    }

    private static void printExceptionEdges(Collection<ExceptionEdge> edges, int depth) {
        for (ExceptionEdge edge : edges) {
            printExceptionEdge(edge, depth);
        }
    }

    /**
     * Prints braces even when there are no edges, so every node line is followed by at least {}.
     * Two edges give {a -> b (c), d -> e (f)}, using DataFlowEdge.toString, with the first flag
     * suppressing the comma before the first entry.
     */
    private static void printIncomingData(ControlFlowGraphNode node, int depth) {
        List<DataFlowEdge> dataFlow = node.getIncomingDataFlow();
        for (int i = 0; i < depth; i++) {
            System.out.print("\t");
        }
        System.out.print("{");
        boolean first = true;
        for (DataFlowEdge edge : dataFlow) {
            if (!first) {
                System.out.print(", ");
            }
            System.out.print(edge);
            first = false;
        }
        System.out.println("}");
    }

}
