/*
 * Counts the nodes of one or more artifact trees whose type string equals the one given to the
 * constructor, visiting nodes with ArtifactTreeIterator. The static countType helpers build a new
 * instance per call.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Counts the number of artifacts in an artifact tree of a certain type.
 */
public class CountArtifactTypeService<T extends IArtifact> implements IService<Integer, Collection<T>> {

	private String type;
		
    public CountArtifactTypeService(String type) {
		this.type = type;
	}
    
    public static <T extends IArtifact> int countType(String type, T input) {
    	return new CountArtifactTypeService<T>(type).process(input);    	
    }

    public static <T extends IArtifact> int countType(String type, Collection<T> input) {
    	return new CountArtifactTypeService<T>(type).process(input);    	
    }
    
    /**
     * A null root gives 0; otherwise it is counted as a one-element collection.
     */
    public int process(T input) {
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
			T artifact = it.next();
			
			// Exact, case-sensitive String.equals; with a null type field nothing matches.
			if (artifact.getType().equals(type)) {
				count++;
			}
		}
		
		return count;
	}

}
