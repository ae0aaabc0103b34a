/*
 * Collects every artifact whose type equals the configured type string. The input is traversed
 * with ArtifactTreeIterator, and matches are gathered in a new set that is returned.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Filters the artifact set such that it contains only artifacts of a specific
 * type.
 *
 */
public class ArtifactTypeFilter implements IFilter<Collection<Artifact>> {

    private String type;

    public ArtifactTypeFilter(String type) {
        this.type = type;
    }

    /**
     * Wraps a single artifact in a set so that one root can be filtered with the same traversal.
     */
    public static Collection<Artifact> filterArtifactTypes(String type, 
            Artifact artifact) {
        Set<Artifact> artifacts = new HashSet<>();
        artifacts.add(artifact);
        return new ArtifactTypeFilter(type).process(artifacts);
    }

    public static Collection<Artifact> filterArtifactTypes(String type, 
            Collection<Artifact> artifacts) {
        return new ArtifactTypeFilter(type).process(artifacts);
    }

    @Override
    public Collection<Artifact> process(Collection<Artifact> artifacts) {
        Set<Artifact> filtered = new HashSet<>();
        ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifacts);
        while (it.hasNext()) {
            Artifact a = it.next();
            // The comparison is exact and case-sensitive, and because results are kept in a
            // HashSet, an artifact reached more than once appears only once.
            if (a.getType().equals(type)) {
                filtered.add(a);
            }
        }
        return filtered;
    }
}
