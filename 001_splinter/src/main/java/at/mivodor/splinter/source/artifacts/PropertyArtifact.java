package at.mivodor.splinter.source.artifacts;

import java.util.Map;

/**
 * Represents a Property Artifact. Artifacts which are properties of other variability points
 *
 */
public class PropertyArtifact extends Artifact {

  /**
   * Mandatory here means code artifacts always represent the property, not that the property
   * appears in every product.
   */
  private boolean mandatory;

  /**
   * Constructs an artifact with a parent and an identifier only (source type will be taken from
   * Parent)
   * 
   * @param parent the parent of this artifact
   * @param id the identifier of this artifact
   * @param type the type of this artifact
   * @param mandatory gets a flag which indicates if this their are always some code artifacts which
   *        represent the property or not
   */
  public PropertyArtifact(Artifact parent, String id, String type, boolean mandatory) {
    super(parent, id, type);
    this.mandatory = mandatory;
  }

  /**
   * Constructs an artifact with a parent and an identifier only
   * 
   * @param parent the parent of this artifact
   * @param id the identifier of this artifact
   * @param type the type of this artifact
   * @param sourceType the type of source where this artifact is located at
   * @param mandatory gets a flag which indicates if this their are always some code artifacts which
   *        represent the property or not
   */
  public PropertyArtifact(Artifact parent, String id, String type, SourceType sourceType,
      boolean mandatory) {
    super(parent, id, type, sourceType);
    this.mandatory = mandatory;
  }

  /**
   * Gets a flag which indicates if this their are always some code artifacts which represent the
   * property or not. The flag "mandatory" does not indicate if the property is present in every
   * product or is a mandatory feature of a feature model.
   * 
   * @return the mandatory
   */
  public boolean isMandatory() {
    return mandatory;
  }
  
  @Override
  public Artifact clone(IArtifact parent) {
    PropertyArtifact clone;
    
    // A missing parent or one that is not an Artifact makes the clone a root, which needs an
    // explicit source type.
    if (parent == null || !(parent instanceof Artifact)) {
      // root element of tree
      clone = new PropertyArtifact(null, getId(), getType(), getSourceType(), mandatory);
    } else {
      // This path inherits the source type from the new parent, so it can differ from the
      // original's source type when the clone goes under a parent of another type.
      clone = new PropertyArtifact((Artifact)parent, getId(), getType(), mandatory);
    }
    
    // add properties
    Map<String, Object> properties = getProperties();
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      clone.putProperty(entry.getKey(), entry.getValue());
    }
    
    return clone;
  }
}
