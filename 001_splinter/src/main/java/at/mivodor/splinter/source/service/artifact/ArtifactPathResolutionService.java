/*
 * Resolves a path of string segments, as produced by ArtifactPathService, to an artifact by
 * walking down from a collection of root artifacts. Each segment holds an id, a type and an
 * optional child index joined by the separator. The first segment is matched against the roots,
 * and each later segment against the children of the artifact matched before it. Matching
 * backtracks: if a candidate's subtree does not resolve the rest of the path, the next candidate
 * at the same level is tried.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Finds an artifact on a given path. The path is defined using ids, types and indices of artifacts in the tree.
 *
 */
public class ArtifactPathResolutionService implements IService<Artifact, String[]> {

    public static final String ID_TYPE_INDEX_SEPARATOR = ":#:";
    private Collection<Artifact> artifacts;

    public ArtifactPathResolutionService(Artifact artifact) {
        this.artifacts = new LinkedList<>();
        this.artifacts.add(artifact);
    }

    public ArtifactPathResolutionService(Collection<Artifact> artifacts) {
        this.artifacts = artifacts;
    }

    public static Artifact findArtifact(Artifact artifact, String[] path) {
        return new ArtifactPathResolutionService(artifact).process(path);
    }

    public static Artifact findArtifact(Collection<Artifact> artifacts, String[] path) {
        return new ArtifactPathResolutionService(artifacts).process(path);
    }

    @Override
    public Artifact process(String[] path) {
        return findArtifact(artifacts, path, 0);
    }

    private Artifact findArtifact(Collection<Artifact> artifacts, String[] path, int index) {
        String id = null;
        String type = null;
        int childIndex = -1;

        // A segment such as "foo:#:Method:#:2" yields id foo, type Method and child index 2, while
        // blank parts count as absent; a non-numeric index throws NumberFormatException.
        String[] split = path[index].split(ID_TYPE_INDEX_SEPARATOR);
        if (split.length > 0 && !split[0].trim().isEmpty()) {
            id = split[0];
        }
        if (split.length > 1 && !split[1].trim().isEmpty()) {
            type = split[1];
        }
        if (split.length > 2 && !split[2].trim().isEmpty()) {
            childIndex = Integer.parseInt(split[2]);
        }
        // A segment with neither an id nor a type matches nothing, so this branch resolves to
        // null.
        if (id != null || type != null) {
            int i = 0;
            for (Artifact a : artifacts) {
                // The index counts every artifact in the collection, matching or not, so index 2
                // only ever tests the third child.
                if (childIndex == -1 || childIndex == i) {
                    if (isTheNextArtifact(id, type, a)) {
                        if (index + 1 < path.length) {
                            Artifact found = findArtifact(a.getChildren(), path, index + 1);
                            if (found != null) {
                                return found;
                            }
                        } else {
                            return a;
                        }
                    }
                }
                i++;
            }
        }
        return null;
    }

    private boolean isTheNextArtifact(String id, String type, Artifact a) {
        if (id != null && type != null) {
            // A leading caret turns the rest of the id into a prefix, so "^get" matches the ids
            // getName and getId.
            if (id.startsWith("^")) { // the id is matched as a prefix
                if (a.getId().startsWith(id.substring(1)) && a.getType().equals(type)) {
                    return true;
                }
            } else {
                if (a.getId().equals(id) && a.getType().equals(type)) {
                    return true;
                }
            }
        } else if (id != null) {
            if (id.startsWith("^")) { // the id is matched as a prefix
                if (a.getId().startsWith(id.substring(1))) {
                    return true;
                }
            } else {
                if (a.getId().equals(id)) {
                    return true;
                }
            }

        } else if (type != null && a.getType().equals(type)) {
            return true;
        }
        return false;
    }
}
