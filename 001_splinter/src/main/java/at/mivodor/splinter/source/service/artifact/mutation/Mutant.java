/*
 * Holds one mutation result, with no setters. The operators shown pass in the root of a cloned
 * tree, the path to the changed node in that clone, the node in the source tree, its changed
 * counterpart in the clone, and the operator that made it.
 */
package at.mivodor.splinter.source.service.artifact.mutation;

import at.mivodor.splinter.source.artifacts.Artifact;

import java.util.List;

public class Mutant {

	private Artifact mutant;
	private List<Artifact> path;
	private Artifact before;
	private Artifact after;
	private MutationService mutator;
	
	public Mutant(Artifact mutant, List<Artifact> path, Artifact before, Artifact after, MutationService mutator) {
		super();
		this.mutant = mutant;
		this.path = path;
		this.before = before;
		this.after = after;
		this.mutator = mutator;
	}

	public Artifact getMutatedArtifact() {
		return mutant;
	}

	public List<Artifact> getPath() {
		return path;
	}

	public Artifact getBefore() {
		return before;
	}

	public Artifact getAfter() {
		return after;
	}

	public MutationService getMutator() {
		return mutator;
	}
	
}
