package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.service.IService;

import java.util.LinkedList;
import java.util.List;

/**
 * Computes the path of an artifact in an artifact tree (from the root to the artifact).
 */
public class PathService<T extends IArtifact> implements IService<List<T>, T> {

	public static <T extends IArtifact> List<T> getPath(T artifact) {
		return new PathService<T>().process(artifact);
	}
	
	@Override
	public List<T> process(T artifact) {
		List<T> path = new LinkedList<>();
		
		T root = artifact;
		
		while (root != null) {
			// Prepends so the list runs from the root down to the artifact.
			path.add(0, root);
			
			root = root.getParent();
		}
		
		return path;
	}

}
