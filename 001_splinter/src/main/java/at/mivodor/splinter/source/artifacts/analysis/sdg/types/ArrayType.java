/*
 * Describes an array type by its element type and dimension count; it reports no supertypes and
 * matches only itself.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.types;

import java.util.HashSet;
import java.util.Set;

public class ArrayType implements Type {
	
	private Type elementType;
	private int dimensions;
	
	public ArrayType(Type elementType) {
		this(elementType, 1);
	}
	
	public ArrayType(Type elementType, int dimensions) {
		super();
		this.elementType = elementType;
		this.dimensions = dimensions;
	}

	public Type getElementType() {
		return elementType;
	}

	public int getDimensions() {
		return dimensions;
	}

	@Override
	public Set<Type> getSuperTypes() {
		return new HashSet<>();
	}

	@Override
	public boolean isOfType(Type type) {
		return this == type;
	}

	@Override
	public String getName() {
		// For element name int and two dimensions this yields "int [][]", with a space before the
		// brackets.
		String s = elementType.getName() + " ";
		for (int i=0; i<dimensions; i++) {
			s += "[]";
		}
		return s;
	}

}
