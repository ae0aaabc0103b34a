/*
 * Climbs getParent links from an artifact to its topmost ancestor; an artifact without a parent is
 * its own root, and null gives null.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.service.IFilter;

public class RootService<T extends IArtifact> implements IFilter<T> {

	/**
	 * Shortcut that builds a throwaway instance.
	 */
	public static <T extends IArtifact> T root(T a) {
		return new RootService<T>().process(a);
	}

	public RootService() {
	}

	@Override
	public T process(T input) {
		return getRoot(input);
	}

	private T getRoot(T a) {
		if (a == null) {
			return null;
		}

		T root = a;
		while (root.getParent() != null) {
			root = root.getParent();
		}

		return root;
	}

}
