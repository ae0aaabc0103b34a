/*
 * A PrimitiveType subclass that only passes its name to the superclass.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg.types;

public class NumberType extends PrimitiveType {

	public NumberType(String name) {
		super(name);
	}

}
