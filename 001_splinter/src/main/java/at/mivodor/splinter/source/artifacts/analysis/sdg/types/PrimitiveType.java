package at.mivodor.splinter.source.artifacts.analysis.sdg.types;

import java.util.HashSet;
import java.util.Set;

/**
 * A primitive type known only by its keyword; one shared instance is kept per primitive, so types
 * compare by identity.
 */
public class PrimitiveType implements Type {

	private String name;

	public PrimitiveType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * A primitive has no supertypes; the set is new on each call.
	 */
	@Override
	public Set<Type> getSuperTypes() {
		// A new set is returned each time, so a caller's change never reaches other calls.
		return new HashSet<>();
	}

	@Override
	public boolean isOfType(Type type) {
		// Identity only, which needs the one shared instance per keyword.
		return this == type;
	}

	@Override
	public String toString() {
		return name;
	}

}
