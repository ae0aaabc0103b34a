/*
 * Walks a dependency graph in the order that SystemDependecyGraphIterator yields from the graph's
 * entry points, and passes each node to one abstract handler chosen by its runtime type;
 * subclasses supply the handlers. Because that iterator follows control edges plus switch defaults
 * and catch and finally blocks, nodes reached only through data dependencies are never passed to
 * any handler.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.iterator;

import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.BranchTableNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.CatchNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.EntryNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExceptionNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ExitNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.JumpNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.LabeledNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.ScopeNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.StatementNode;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraphNode;

public abstract class SystemDependecyGraphVisitor {
		
	private SystemDependecyGraph sdg;
	
	public SystemDependecyGraphVisitor(SystemDependecyGraph sdg) {
		this.sdg = sdg;
	}
	
	public void visit() {
		// A fresh iterator is built on each call, so calling visit again starts over from the
		// entry points.
		SystemDependecyGraphIterator<SystemDependecyGraphNode> it = new SystemDependecyGraphIterator<>(sdg);
		while(it.hasNext()) {
			SystemDependecyGraphNode node = it.next();
			
			// Only the first matching test runs, so a node that is an instance of several of these
			// types goes to the earliest handler in the chain; a subtype's test must stay above
			// its supertype's, or the supertype's handler would take it.
			if (node instanceof EntryNode) {
				this.visitEntryNode((EntryNode) node);
			} else if (node instanceof JumpNode) {
				this.visitJumpNode((JumpNode) node);
			} else if (node instanceof CatchNode) {
				this.visitCatchNode((CatchNode) node);
			} else if (node instanceof ExceptionNode) {
				this.visitExceptionNode((ExceptionNode) node);
			} else if (node instanceof ExitNode) {
				this.visitExitNode((ExitNode) node);
			} else if (node instanceof BranchNode) {
				this.visitBranchNode((BranchNode) node);
			} else if (node instanceof BranchTableNode) {
				this.visitBranchTableNode((BranchTableNode) node);
			} else if (node instanceof LabeledNode) {
				this.visitLabeledNode((LabeledNode) node);
			} else if (node instanceof ScopeNode) {
				this.visitScopeNode((ScopeNode) node);
			} else if (node instanceof StatementNode) {
				// StatementNode is tested last, and a node that matches none of these types is
				// skipped without any call.
				this.visitSequenceNode((StatementNode) node);
			}

		}
	}
	
	public abstract void visitScopeNode(ScopeNode node);
	
	public abstract void visitEntryNode(EntryNode node);
	
	public abstract void visitJumpNode(JumpNode node);
	
	public abstract void visitLabeledNode(LabeledNode node);
	
	public abstract void visitCatchNode(CatchNode node);
	
	public abstract void visitExceptionNode(ExceptionNode node);
	
	public abstract void visitExitNode(ExitNode node);
	
	public abstract void visitBranchNode(BranchNode node);
	
	public abstract void visitBranchTableNode(BranchTableNode node);
	
	public abstract void visitSequenceNode(StatementNode node);

}
