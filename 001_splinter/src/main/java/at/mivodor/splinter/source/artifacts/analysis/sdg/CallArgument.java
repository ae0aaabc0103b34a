/*
 * Pairs a callee parameter with the caller's argument artifact and the assignment that binds them;
 * CallReference.toString prints each assignment's source usages.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

public class CallArgument {

	private Variable parameter;
	private Artifact argument;
	private Assignment assignment;

	public CallArgument(Variable parameter, Artifact argument, Assignment assignment) {
		this.parameter = parameter;
		this.argument = argument;
		this.assignment = assignment;
	}

	public Variable getParameter() {
		return parameter;
	}

	public Artifact getArgument() {
		return argument;
	}

	public Assignment getAssignment() {
		return assignment;
	}
}
