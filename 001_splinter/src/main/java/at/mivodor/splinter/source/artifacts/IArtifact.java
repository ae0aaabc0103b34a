package at.mivodor.splinter.source.artifacts;

import at.mivodor.splinter.source.annotations.clauses.Clause;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Base class for artifact elements
 * 
 *
 */
public abstract class IArtifact {

  private String id;
  private IArtifact parent;
  /**
   * The child list is only shared with subclasses through the copy made by getChildren, so outside
   * code can only change it through the add and remove methods.
   */
  private List<IArtifact> children;
  /**
   * This field is transient, so Java serialization leaves it null after deserialization, and every
   * property method would then fail.
   */
  private transient Map<String, Object> properties;

  /**
   * Creates instance of artifact
   *
   * @param parent Parent node of artifact
   * @param id Identifier string of artifact
   */
  public IArtifact(IArtifact parent, String id) {
    this.id = id;
    this.children = new LinkedList<>();
    this.parent = parent;
    this.properties = new HashMap<>();
    if (this.parent != null) {
      // Attaching to the parent happens here, so constructing with a parent is enough to link both
      // directions; setParent and addChild each update only one side.
      this.parent.children.add(this);
    }
  }

  /**
   * Getter for ID of artifact
   *
   * @return the ID
   */
  public String getId() {
    return id;
  }

  /**
   * Sets the ID of artifact
   *
   * @param id The ID of artifact
   */
  public void setId(String id) {
    this.id = id;
  }

  public abstract String getType();

  /**
   * Getter for Parent of artifact
   *
   * @return Parent of artifact
   */
  @SuppressWarnings("unchecked")
  public <T extends IArtifact> T getParent() {
    return (T) parent;
  }

  /**
   * Getter for list of children
   *
   * @return List of artifact children
   */
  @SuppressWarnings("unchecked")
  public <T extends IArtifact> List<T> getChildren() {
    List<T> clone = new LinkedList<>();
    // The cast is unchecked; a caller asking for a narrower element type than the children really
    // have will only fail later, when it reads an element.
    clone.addAll((Collection<? extends T>) children);
    return clone;
  }

  /**
   * Adds child to artifact to list of children
   *
   * @param child Artifact child to add
   *
   * @return {@code true} if the child was successfully added to the artifact,
   *         false otherwise.
   */
  public boolean addChild(IArtifact child) {
    return children.add(child);
  }

  /**
   * Adds a child at a specific position to the artifact
   * @param child Artifact child to add
   * @param index position to insert the child
   */
  public void addChild(IArtifact child, int index) {
    children.add(index, child);
  }

  /**
   * Removes child from list of children of artifact
   *
   * @param child The child to remove
   *
   * @return {@code true} if a child was removed, false otherwise.
   */
  public boolean removeChild(IArtifact child) {
    return children.remove(child);
  }

  /**
   * Removes child from list of children of artifact at a specific position
   *
   * @param index Index of the child remove
   *
   * @return the removed child
   */
  public IArtifact removeChild(int index) {
    return children.remove(index);
  }

  /**
   * Clears all children of artifact
   */
  public void clearChildren() {
    children.clear();
  }

  public int indexOfChild(IArtifact child) {
    return children.indexOf(child);
  }

  /**
   * Setter for parent of artifact child
   *
   * @param parent Set parent of artifact child to this parent
   */
  public <T extends IArtifact> void setParent(T parent) {
    // This changes only the back-link; the old parent keeps this artifact in its child list and
    // the new parent does not get it added.
    this.parent = parent;
  }

  /**
   * Gets an object from the properties of the artifact by
   * specifying the specifying the name of the property.
   * 
   * @param <T> the type of the property
   * @param name the name (identifier) of the property
   * @return the property casted to the specified type
   */
  @SuppressWarnings("unchecked")
  public <T> Optional<T> getProperty(String name) {
    Optional<T> result = Optional.empty();
    if (properties.containsKey(name)) {
      try {
        // The cast to a type variable is erased, so this catch is never reached; a wrong type
        // surfaces as a ClassCastException at the caller's use site.
        result = Optional.of((T) properties.get(name));
      } catch (ClassCastException e) {
        System.err.println("Expected a different type of the property.");
      }
    }

    return result;
  }

  /**
   * Puts an object into the properties of the artifact by
   * specifying the specifying the name of the property.
   * 
   * @param <T> the type of the property
   * @param name the name (identifier) of the property
   * @param property the property to put in
   */
  public <T> void putProperty(String name, T property) {
    // Null or empty names and null values are silently ignored, so putting null does not remove an
    // existing entry; use removeProperty for that.
    if (name != null && !name.isEmpty() && property != null) {
      properties.put(name, property);
    }
  }

  /**
   * Removes property by its name (identifier) from properties of the artifact.
   * 
   * @param name the name (identifier) of the property
   */
  public void removeProperty(String name) {
    properties.remove(name);
  }

  /**
   * Returns collection of all properties of the artifact.
   * 
   * @return the properties
   */
  public Map<String, Object> getProperties() {
    // The live map is returned, so changes to it act directly on this artifact.
    return properties;
  }

  /**
   * Gets the condition on which this artifacts will be present in the product
   * line
   * 
   * @return the Condition as clause
   */
  public abstract Clause getPresentsCondition();

  /**
   * Passing null makes the clone a root of a new tree, without any children.
   */
  public <T extends IArtifact> T cloneArtifact() {
    return clone(null);
  }

  /**
   * Clones an element of the artifact (with properties, not with children)
   * sets the parent in the parent element becomes a child.
   * 
   * @param parent the parent of the clone
   * @return the cloned element
   */
  public abstract <T extends IArtifact> T clone(IArtifact parent);

}
