/*
 * Root of the annotation tree: it has id BASE, a True clause, a null type and no parent, and it
 * evaluates as present for every product.
 */
package at.mivodor.splinter.source.artifacts.annotations;

import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.IArtifact;

public class BaseAnnotation extends AnnotationArtifact {

	private final static String TYPE = null;
	
	public BaseAnnotation() {
		super(null, "BASE", null, True.getInstance());
	}
	
	@Override
	public void setParent(IArtifact parent) {
		// the base annotation is always the root and never gets a parent
	}
	
	@Override
	public AnnotationArtifact getParent() {
		return null;
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public boolean evalute(Product p) {
		return true;
	}
	
	@Override
	public Clause getPresentsCondition() {
		// Because this returns True, children leave it out of their and-clauses.
		return True.getInstance();
	}
	
	@Override
	public BaseAnnotation clone(IArtifact parent) {
		return new BaseAnnotation();
	}
}
