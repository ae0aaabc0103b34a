/*
 * Declares the mutation contract on artifact collections: every mutant at once, lazily through an
 * iterator, or one picked at random. When used as a generic service, processing an input means
 * mutating all of it.
 */
package at.mivodor.splinter.source.service.artifact.mutation;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.Iterator;

public interface IMutationService extends IService<Collection<Mutant>, Collection<Artifact>>{

	@Override
	default Collection<Mutant> process(Collection<Artifact> artifacts) {
		return mutateAll(artifacts);
	}
	
	Iterator<Mutant> getAllMutantIterator(Collection<Artifact> artifacts);
	
	Collection<Mutant> mutateAll(Collection<Artifact> artifacts);
	
	Mutant mutateRandom(Collection<Artifact> artifacts);
}
