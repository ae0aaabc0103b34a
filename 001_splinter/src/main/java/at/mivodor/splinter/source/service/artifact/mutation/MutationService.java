/*
 * Combines child mutation services: it holds an array of children fixed at construction, falling
 * back to getDefaultMutators when none are passed, and answers each request by delegating to them.
 * Bulk mutation concatenates the children's results in array order, and the iterator chains the
 * children's iterators in that same order. Random mutation retries random children until one
 * yields a mutant. An artifact filter set here is pushed down to every child and applied on top of
 * each operator's own filter when candidates are gathered.
 */
package at.mivodor.splinter.source.service.artifact.mutation;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.artifact.IArtifactSelectionService;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public abstract class MutationService implements IMutationService {

	private MutationService[] mutators;

	private IArtifactSelectionService artifactFilter;

	public MutationService(MutationService ...mutators) {
		super();
		// getDefaultMutators runs here, before any subclass constructor body, so subclass fields
		// it reads are still unset.
		if (mutators == null || mutators.length == 0) {
			this.mutators = getDefaultMutators();
		} else {
			this.mutators = mutators;
		}
	}

	@Override
	public Iterator<Mutant> getAllMutantIterator(Collection<Artifact> artifacts) {
		return new Iterator<Mutant>() {
			
			private int index = 0;
			private Iterator<Mutant> curIt = null;
			
			@Override
			public boolean hasNext() {
				if(curIt != null && curIt.hasNext()) {
					return true;
				} else if(index >= mutators.length) {
					return false;
				}
				if(curIt == null) {
					// index moves past each child as soon as its iterator is taken, so a child is
					// not visited twice.
					curIt = mutators[index++].getAllMutantIterator(artifacts);
					if(curIt.hasNext()) {
						return true;
					}
				}
				
				while(index < mutators.length) {
					curIt = mutators[index++].getAllMutantIterator(artifacts);
					if(curIt.hasNext()) {
						return true;
					}
				}
				
				return false;
			}
			
			@Override
			public Mutant next() {
				if(!hasNext()) {
					return null;
				}
				return curIt.next();
			}
		};
	}
	
	@Override
	public Collection<Mutant> mutateAll(Collection<Artifact> artifacts) {
		List<Artifact> filteredArtifact = getArtifactsToMutate(artifacts);
		// Filtering runs before this check; with no children the result is null, not an empty
		// list.
		if (mutators == null || mutators.length == 0) {
			return null;
		}
		List<Mutant> mutants = new LinkedList<>();

		for (MutationService mutator : mutators) {
			mutants.addAll(mutator.mutateAll(filteredArtifact));
		}

		return mutants;
	}

	@Override
	public Mutant mutateRandom(Collection<Artifact> artifacts) {
		List<Artifact> filteredArtifact = getArtifactsToMutate(artifacts);
		if (mutators == null || mutators.length == 0) {
			return null;
		}
		
		Random rand = new Random();
        Mutant mutant = null;
        int index;
        
        // Returns null when no child can produce a mutant; otherwise loops until some child returns one.
        if (!getAllMutantIterator(filteredArtifact).hasNext()) {
        	return null;
        }
        // A child may return null for its random pick, so the loop keeps drawing children.
        while(mutant == null) {
        	index = rand.nextInt(mutators.length);
	        mutant = mutators[index].mutateRandom(filteredArtifact);
        }
        
        return mutant;
	}
	
	public abstract MutationService[] getDefaultMutators();

	public IArtifactSelectionService getArtifactFilter() {
		return artifactFilter;
	}

	/**
	 * Recurses through the whole child hierarchy, so setting the filter on the root configures
	 * every operator beneath it.
	 */
	public void setArtifactFilter(IArtifactSelectionService artifactFilter) {
		this.artifactFilter = artifactFilter;
		MutationService[] mutators = getMutators();
		if (mutators != null) {
			for (MutationService mutator : mutators) {
				mutator.setArtifactFilter(artifactFilter);
			}
		}
	}

	protected List<Artifact> getCandidatesToMutate(Collection<Artifact> artifacts,
			IArtifactSelectionService artifactFilter) {
		List<Artifact> candidates = new LinkedList<>();
		for (Artifact root : artifacts) {

			ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(root);
			while (it.hasNext()) {
				Artifact artifact = it.next();
				// An artifact must pass this service's filter, when one is set, and also the
				// operator's filter passed in.
				if ((this.artifactFilter == null || this.artifactFilter.selectArtifact(artifact))
						&& artifactFilter.selectArtifact(artifact)) {
					candidates.add(artifact);
				}
			}
		}
		return candidates;
	}

	public MutationService[] getMutators() {
		return mutators;
	}

	public abstract List<Artifact> getArtifactsToMutate(Collection<Artifact> artifacts);
}
