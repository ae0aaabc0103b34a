/*
 * The contract for analysis types: a name, supertypes and a type test.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.types;

import java.util.Set;

public interface Type {
	
	public String getName();
	
	public Set<Type> getSuperTypes();
	
	public boolean isOfType(Type type);
}
