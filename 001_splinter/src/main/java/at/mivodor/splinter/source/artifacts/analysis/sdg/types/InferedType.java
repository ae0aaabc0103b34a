/*
 * A TypeNode built from a name, passing null for the other constructor argument.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.types;

import at.mivodor.splinter.source.artifacts.analysis.sdg.TypeNode;

public class InferedType extends TypeNode {

	public InferedType(String name) {
		super(null, name);
	}

}
