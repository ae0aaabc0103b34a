/*
 * Forms the leaf of the mutation composite. A subclass supplies the candidate artifacts and the
 * mutants for one candidate, and this class builds the bulk, lazy and random forms from those two.
 * Each path first asks for candidates and then calls mutate per candidate; no state is kept
 * between calls.
 */
package at.mivodor.splinter.source.service.artifact.mutation;

import at.mivodor.splinter.source.artifacts.Artifact;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public abstract class MutationOperator extends MutationService {	
	
	public MutationOperator() {
		super();
	}

	/**
	 * Returning null means an operator built without children keeps a null mutator array, which
	 * setArtifactFilter tolerates.
	 */
	@Override
	public MutationService[] getDefaultMutators() {
		return null;
	}
	
	@Override
	public List<Artifact> getArtifactsToMutate(Collection<Artifact> artifacts) {
		return getCandidatesToMutate(artifacts);
	}
	
	@Override
	public Iterator<Mutant> getAllMutantIterator(Collection<Artifact> artifacts) {
		// Candidates are computed on the first hasNext call, and each candidate's mutants are
		// built as one whole list when that candidate is reached; candidates that yield no mutants
		// are passed over.
		return new Iterator<Mutant>() {
			
			private Iterator<Artifact> candidateIterator = null;
			private Iterator<Mutant> curIt = null;
			
			@Override
			public boolean hasNext() {
				if(candidateIterator == null) {
					candidateIterator = getCandidatesToMutate(artifacts).iterator();
				}
				if(curIt != null && curIt.hasNext()) {
					return true;
				} else if(curIt == null || (curIt != null && !curIt.hasNext())) {
					while(candidateIterator.hasNext()) {
						Artifact candidate = candidateIterator.next();
						curIt = mutate(candidate).iterator();
						if(curIt.hasNext()) {
							return true;
						}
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
	public List<Mutant> mutateAll(Collection<Artifact> artifacts) {
		List<Mutant> mutants = new LinkedList<>();
		
		List<Artifact> candidates = getCandidatesToMutate(artifacts);
		for (Artifact candidate : candidates) {
			mutants.addAll(mutate(candidate));
		}
		
		return mutants;
	}

	@Override
	public Mutant mutateRandom(Collection<Artifact> artifacts) {
		List<Artifact> candidates = getCandidatesToMutate(artifacts);
		if(candidates.isEmpty()) {
			return null;
		}
		
		// The pick is uniform over candidates, then over that candidate's mutants, not over all
		// mutants: if A yields 1 mutant and B yields 4, A's is chosen with chance 1/2 and each of
		// B's with 1/8.
		Random rand = new Random();
		int index = rand.nextInt(candidates.size());
		
		// Removing the drawn candidate keeps the retry loop below from drawing it again.
		List<Mutant> mutants = mutate(candidates.remove(index));
		// A candidate can yield no mutants; then the other candidates are tried in random order.
		while(mutants.isEmpty() && !candidates.isEmpty()) {
			mutants = mutate(candidates.remove(rand.nextInt(candidates.size())));
		}
		if(mutants.isEmpty()) {
			return null;
		}
		
		index = rand.nextInt(mutants.size());
		return mutants.get(index);
	}
	
	protected abstract List<Artifact> getCandidatesToMutate(Collection<Artifact> artifacts);

	protected abstract List<Mutant> mutate(Artifact artifact);

}
