/*
 * A data reference whose target is a variable; getVariable casts the target held by the parent
 * back to Variable.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

public class VariableReference extends DataReference {
	
	public VariableReference(Artifact sourceArtiface, StatementNode statement, Variable target){
		super(sourceArtiface, statement, target);
	}

	public Variable getVariable(){
		return (Variable) this.getTarget();
	}
	
	@Override
	public String toString() {
		return "VariableReference [Variable: " + this.getVariable() + "]";
	}

	@Override
	public VariableReference clone() {
		// Builds a new instance from the same artifact, statement and variable instead of using
		// Object.clone.
		return new VariableReference(this.getSourceArtifact(), this.getStatement(), this.getVariable());
	}
}
