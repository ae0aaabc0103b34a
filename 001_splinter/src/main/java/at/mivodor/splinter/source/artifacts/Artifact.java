package at.mivodor.splinter.source.artifacts;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a Artifact
 * 
 *
 */
public class Artifact extends IArtifact {

	/**
	 * Both lists are only appended to here and are handed out directly by the getters, so callers
	 * that add to them change this artifact's state.
	 */
	private List<ArtifactCrossReference> references;
	private List<ArtifactCrossReference> referencedBy;
	private String type;
	private SourceType sourceType;
	private AnnotationArtifact annotation;

	/**
	 * Constructs an artifact with a parent and an identifier only (source type
	 * will be taken from Parent)
	 * 
	 * @param parent
	 *            the parent of this artifact
	 * @param id
	 *            the identifier of this artifact
	 * @param type
	 *            the type of the artifact
	 */
	public Artifact(Artifact parent, String id, String type) {
		// The superclass constructor has already added this artifact to the parent's child list
		// before the null check below, so a rejected call with a parent still leaves the parent
		// holding it.
		super(parent, id);

		if (parent == null) {
			throw new IllegalArgumentException(
					"Parent is not allowed to be null, "
							+ "when not giving source type! "
							+ "(Root of tree has to have source type)");
		}

		// The source type is always inherited from the parent, which keeps one source type across
		// a whole tree.
		init(type, parent.getSourceType());
	}

	/**
	 * Constructs an artifact with a parent, an identifier and a source type
	 * 
	 * @param parent
	 *            the parent of this artifact
	 * @param id
	 *            the identifier of this artifact
	 * @param type
	 *            the type of the artifact
	 * @param sourceType
	 *            the source type of the artifact
	 */
	public Artifact(Artifact parent, String id, String type,
			SourceType sourceType) {
		super(parent, id);

		// This is an identity comparison, so a child must share the very same SourceType instance
		// as its parent, not just an equal one.
		if (parent != null && parent.getSourceType() != sourceType) {
			throw new IllegalArgumentException("Sourctypes have to be"
					+ " consistent in an ArtifactTree!");
		}
		// A root (no parent) must carry its own source type, because descendants built with the
		// shorter constructor inherit it from here.
		if (parent == null && sourceType == null) {
			throw new IllegalArgumentException(
					"Parent is not allowed to be null,"
							+ " when not giving source type! "
							+ "(Root of tree has to have source type)");
		}

		init(type, sourceType);
	}

	private void init(String type, SourceType sourceType) {
		this.references = new LinkedList<>();
		this.referencedBy = new LinkedList<>();
		this.type = type;
		this.sourceType = sourceType;
	}

	/**
	 * Adds a reference to this artifact
	 * 
	 * @param artifactCrossReference
	 *            reference to use for this artifact
	 */
	public void usesArtifact(ArtifactCrossReference artifactCrossReference) {
		this.references.add(artifactCrossReference);
	}

	/**
	 * Indicates that this artifact is used by another artifact
	 * 
	 * @param artifactCrossReference
	 *            reference used by an artifact
	 */
	public void isUsedByArtifact(ArtifactCrossReference artifactCrossReference) {
		this.referencedBy.add(artifactCrossReference);
	}

	/**
	 * Sets parent of the artifact
	 * 
	 * @param parent
	 *            the Artifact to be the parent
	 */
	public void setParent(Artifact parent) {
		super.setParent(parent);
	}

	/**
	 * References to other artifacts the artifact depends upon
	 * 
	 * @return the list of references
	 */
	public List<ArtifactCrossReference> getReferences() {
		return references;
	}

	/**
	 * References from other artifacts to this artifacts
	 * 
	 * @return the list of references
	 */
	public List<ArtifactCrossReference> getReferencedBy() {
		return referencedBy;
	}

	/**
	 * Gets the type of this artifact
	 * 
	 * @return the type as string
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the source type of this artifact
	 * @return the source type
	 */
	public SourceType getSourceType() {
		return sourceType;
	}

	/**
	 * gets the Annotation for this Artifact returns null if now annotation is
	 * set for this Artifact
	 * 
	 * @return the annotation or null
	 */
	public AnnotationArtifact getAnnotation() {
		return annotation;
	}

	/**
	 * Gets the condition on which this artifacts will be present in the product
	 * line
	 * 
	 * @return the Condition as clause
	 */
	public Clause getPresentsCondition() {
		// An annotation on this artifact overrides everything inherited; without one, the
		// condition of the nearest annotated ancestor applies, and a tree with no annotation at
		// all yields True.
		if (this.annotation != null) {
			return ClauseSimplificationService.simlify(this.annotation.getPresentsCondition());
		} else {
			if (getParent() == null) {
				return True.getInstance();
			} else {
				Clause parentCondition = this.getParent().getPresentsCondition();
				return parentCondition;
			}
		}
	}

	/**
	 * Sets the annotation for this Artifact
	 * 
	 * @param annotation
	 *            the annotation to set
	 */
	public void setAnnotation(AnnotationArtifact annotation) {
		this.annotation = annotation;
	}

	/**
	 * Gets the parent of the artifact
	 * 
	 * @return the parent of the artifact
	 */
	@Override
	public Artifact getParent() {
		return (Artifact) super.getParent();
	}

	/**
	 * Gets a list of childs of the artifact
	 * 
	 * @return the list of childs of the artifact
	 */
	@Override
	public List<Artifact> getChildren() {
		return super.getChildren();
	}

	@Override
	public String toString() {
		String s = this.getId() + " (" + getType() + ") <";
		
		boolean first = true;
		for (ArtifactCrossReference ref : this.getReferences()) {
			if(!first) {
				s += "; ";
			}
			// The identity hash is printed so that different target artifacts with the same id can
			// be told apart in the output.
			s += ref.getTarget().getId() + " [" + System.identityHashCode(ref.getTarget()) + "]";	
			first = false;
		}
		
		s += "> {";
		
		first = true;
		for (Map.Entry<String,Object> entry : this.getProperties().entrySet()) {
			if(!first) {
				s += "; ";
			}
			s += entry.getKey() + ": " + entry.getValue();	
			first = false;
		}
		
		s += "}";
		return s;
	}

	@Override
	public Artifact clone(IArtifact parent) {
		Artifact clone;
		
		// A parent that is missing or not an Artifact makes the clone a root, so the source type
		// has to be passed explicitly.
		if (parent == null || !(parent instanceof Artifact)) {
			// root element of tree
			clone = new Artifact(null, getId(), getType(), getSourceType());
		} else {
			clone = new Artifact((Artifact) parent, getId(), getType(), getSourceType());
		}
		
		// add properties
		Map<String, Object> properties = getProperties();
		// Only properties are copied; children, references, referencedBy and the annotation are
		// not carried over to the clone.
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			clone.putProperty(entry.getKey(), entry.getValue());
		}
		
		return clone;
	}
}
