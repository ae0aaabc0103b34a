/*
 * An interface that adds no members to Type.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.types;

public interface ReferenceType extends Type {
	
}
