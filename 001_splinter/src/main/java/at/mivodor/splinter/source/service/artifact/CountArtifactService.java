/*
 * Counts every node visited by ArtifactTreeIterator across the given trees; a single root is
 * wrapped in a one-element list first.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Counts the number of artifacts in an artifact tree.
 */
public class CountArtifactService<T extends IArtifact> implements IService<Integer, Collection<T>> {

	public int process(T input) {
		// A null root counts as an empty tree and gives 0 without creating an iterator.
		if (input == null) {
			return 0;
		}
		
		List<T> list = new LinkedList<>();
		list.add(input);
        return process(list);
    }

	@Override
	public Integer process(Collection<T> input) {
		ArtifactTreeIterator<T> it = new ArtifactTreeIterator<>(input);
		
		int count = 0;
		while (it.hasNext()) {
			it.next();
			count++;
		}
		
		return count;
	}

}
