/*
 * Sits at the root of the annotation mutation hierarchy. It holds the project whose feature
 * registry and annotation type its operators read, and owns its own set of operator instances
 * bound back to it. Its artifact selection keeps every input artifact and leaves filtering to the
 * operators.
 */
package at.mivodor.splinter.source.service.artifact.mutation.annotation;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.artifact.mutation.MutationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class AnnotationMutator extends MutationService {

	private Project project;
	
	/**
	 * Prototypes only: getDefaultMutators binds copies of these, not the shared instances.
	 */
	private static final IAnnotationMutator[] MUTATORS = {new AICC(), new AFIC(), new RIDC(), new RFIC(), new RIND(), new RCIB()};
	
	public AnnotationMutator(Project project, MutationService... mutators) {
		super(mutators);
		this.project = project;
		// Explicitly given operators are bound here too; the default ones are already bound.
		for (MutationService mutator : getMutators()) {
			if (mutator instanceof IAnnotationMutator) {
				((IAnnotationMutator) mutator).setAnnotationMutator(this);
			}
		}
	}
	
	protected Project getProject() {
		return project;
	}

	@Override
	public IAnnotationMutator[] getDefaultMutators() {
		// When called from the superclass constructor, project is still unset; that does no harm
		// here because binding only stores this reference for later reads.
		List<IAnnotationMutator> clones = new ArrayList<>(AnnotationMutator.MUTATORS.length);
		for (IAnnotationMutator mutator : AnnotationMutator.MUTATORS) {
			IAnnotationMutator clone = mutator.clone();
			clones.add(clone);
			clone.setAnnotationMutator(this);
		}
		return clones.toArray(new IAnnotationMutator[clones.size()]);
	}

	@Override
	public List<Artifact> getArtifactsToMutate(Collection<Artifact> artifacts) {
		List<Artifact> filteredArtifact = new LinkedList<>();
		filteredArtifact.addAll(artifacts);
		return filteredArtifact;
	}

}
