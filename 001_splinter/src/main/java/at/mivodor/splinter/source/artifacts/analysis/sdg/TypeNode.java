/*
 * A scope that also acts as a named type with a set of direct supertypes. isOfType checks identity
 * first and then asks each supertype in turn, so a match anywhere up the supertype links counts.
 * The supertype set ignores repeated additions of an equal type.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.analysis.sdg.types.Type;

import java.util.HashSet;
import java.util.Set;

public class TypeNode extends ScopeNode implements Type {
  private String name;
  private Set<Type> superTypes;

  public TypeNode(Artifact artifact, String name) {
    super(artifact);
    this.name = name;
    this.superTypes = new HashSet<>();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isOfType(Type type) {
    // Example: C with supertype B, whose supertype is A, answers isOfType(A) with true through B.
    if (this == type) {
      return true;
    }
    for (Type superType : superTypes) {
      if (superType.isOfType(type)) {
        return true;
      }
    }
    return false;
  }

  public void addSuperType(Type superType) {
    superTypes.add(superType);
  }

  @Override
  public Set<Type> getSuperTypes() {
    return superTypes;
  }

  @Override
  public String toString() {
    // Builds a comma-separated list of supertype names, in the HashSet's iteration order rather
    // than the order they were added.
    String types = "";
    for (Type superType : this.superTypes) {
      if (!types.isEmpty()) {
        types += ", ";
      }
      types += superType.getName();
    }
    return getClass().getSimpleName()
        + " <"
        + name
        + "> ("
        + getArtifact()
        + "): {"
        + types
        + "} <"
        + System.identityHashCode(this)
        + "> "
        + " | "
        + getVariables();
  }
}
