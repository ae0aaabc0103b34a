package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * Try construct that maps exception types to handler scopes, plus an optional finally block.
 */
public class CatchNode extends ScopeNode {

	private Map<Type, ScopeNode> catchClauses = new HashMap<>();
	private ScopeNode finallyBlock = null;

	public CatchNode(Artifact artifact) {
		super(artifact);
	}

	/**
	 * Null types or handlers are ignored, and a repeated type replaces the earlier handler. Catch
	 * and finally blocks get this node as their scope, but are not among its children.
	 */
	public void addCatch(Type excType, ScopeNode catchNode) {
		if(excType != null && catchNode != null) {
			catchClauses.put(excType, catchNode);
			catchNode.setScope(this);
		}
	}

	public void setFinally(ScopeNode finallyNode) {
		finallyBlock = finallyNode;
		finallyNode.setScope(this);
	}

	public Map<Type, ScopeNode> getCatchClauses() {
		return catchClauses;
	}

	public ScopeNode getFinallyBlock() {
		return finallyBlock;
	}
}
