/*
 * Represents a conditional annotation as a node in the artifact tree, holding its own clause and
 * annotation type. The condition under which the node is present is built by walking up the parent
 * chain: each ancestor's presence condition is and-ed with this node's clause, and an ancestor
 * condition of True is dropped. A clone keeps the same clause and type objects and copies every
 * property entry onto the new node.
 */
package at.mivodor.splinter.source.artifacts.annotations;

import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;
import at.mivodor.splinter.source.artifacts.IArtifact;

import java.util.List;
import java.util.Map;

public class AnnotationArtifact extends IArtifact {

	private Clause annotation;
	private AnnotationType annotationType;

	public AnnotationArtifact(AnnotationArtifact parent, String id, AnnotationType type, Clause annotation) {
		super(parent, id);
		this.annotationType = type;
		this.annotation = annotation;
	}

	@Override
	public String getType() {
		return getAnnotationType().getName();
	}
	
	public AnnotationType getAnnotationType() {
		return annotationType;
	}
	
	public Clause getClause() {
		return this.annotation;
	}
	
	public void setClause(Clause cl) {
		this.annotation = cl;
	}
	
	/**
	 * Evaluates the full presence condition against the product, including ancestors, not just
	 * this node's clause.
	 */
	public boolean evalute(Product p) {
		return getPresentsCondition().evalute(p);
	}
	
	public Clause getCondition() {
		return getClause();
	}
	
	@Override
	public Clause getPresentsCondition() {
		// Example: with clause A on a parent that sits under a True root, and clause B here, the
		// parent yields A, so the result is A AND B; directly under the root it is just B.
		if (getParent() == null) {
			return this.annotation;
		} else {
			Clause parentCondition = getParent().getPresentsCondition();
			if (!(parentCondition instanceof True)) {
				AndClause and = new AndClause();
				and.add(parentCondition);
				and.add(this.annotation);
				return and;
			} else {
				return this.annotation;
			}
		}
	}
	
	@Override
	public AnnotationArtifact getParent() {		
		return (AnnotationArtifact) super.getParent();
	}
	
	public void setParent(AnnotationArtifact parent) {
		super.setParent(parent);
	}
	
	@Override
	public List<AnnotationArtifact> getChildren() {
		return super.getChildren();
	}

	@Override
	public String toString() {
		String props = "";
		boolean first = true;
		for (Map.Entry<String, Object> entry : getProperties().entrySet()) {
			if (!first)
				props += "; ";
			props += entry.getKey() + ": " + entry.getValue();
			first = false;
		}
		return "AnnotationArtifact [clause: " + getClause()
				+ ", {" + props + "}]";
	}

	@Override
	public AnnotationArtifact clone(IArtifact parent) {
		AnnotationArtifact clone;
		// A parent that is not an annotation artifact is dropped, leaving the clone without a
		// parent.
		if (parent != null && parent instanceof AnnotationArtifact) {
			clone = new AnnotationArtifact((AnnotationArtifact) parent, getId(), this.annotationType, this.annotation);
		} else {
			clone = new AnnotationArtifact(null, getId(), this.annotationType, this.annotation);
		}
		
		Map<String, Object> properties = getProperties();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			clone.putProperty(entry.getKey(), entry.getValue());
		}
		
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Equality looks only at the clause once the classes match; id, type, parent and
		// properties are ignored.
		AnnotationArtifact other = (AnnotationArtifact) obj;
		if (annotation == null) {
			if (other.annotation != null)
				return false;
		} else if (!annotation.equals(other.annotation))
			return false;
		return true;
	}
}
