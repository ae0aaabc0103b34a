/*
 * Holds a JDT binding together with an artifact; the two constructors take the same values in
 * either argument order.
 */
package at.mivodor.splinter.source.parser.java;

import at.mivodor.splinter.source.artifacts.Artifact;

import org.eclipse.jdt.core.dom.IBinding;

class Pair {
	protected IBinding binding;
	protected Artifact artifact;

	public Pair(IBinding binding, Artifact artifact) {
		this.binding = binding;
		this.artifact = artifact;
	}

	public Pair(Artifact artifact, IBinding binding) {
		this.binding = binding;
		this.artifact = artifact;
	}
}
