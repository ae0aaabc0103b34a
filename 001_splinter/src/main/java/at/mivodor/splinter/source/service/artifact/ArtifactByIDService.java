/*
 * Linear search that returns the first artifact in a collection whose id equals the given one, or
 * null when none matches.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;

/**
 * Finds artifacts which match the given id.
 *
 * @param <T> the artifact type
 */
public class ArtifactByIDService<T extends IArtifact> implements IService<T, Collection<T>> {

    private String id;

    public ArtifactByIDService(String id) {
        this.id = id;
    }

    public static <T extends IArtifact> T getArtifact(String id, Collection<T> artifacts) {
        return new ArtifactByIDService<T>(id).process(artifacts);
    }

    @Override
    public T process(Collection<T> artifacts) {
        for (T aritfact : artifacts) {
            // Only the first match in iteration order is returned, so with duplicate ids the
            // collection's order decides the result.
            if (aritfact.getId().equals(id)) {
                return aritfact;
            }
        }
        return null;
    }
}
