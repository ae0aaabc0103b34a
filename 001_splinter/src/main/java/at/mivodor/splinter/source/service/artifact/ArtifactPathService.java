/*
 * Builds the string path of an artifact, with one segment for each artifact in the list
 * PathService returns, in the format that ArtifactPathResolutionService parses back. Each segment
 * is the id and the type joined by the separator, followed by the artifact's index among its
 * parent's children when it has a parent.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;

import java.util.List;

/**
 * Returns the path of an artifact in the form of an array containing its ids and types.
 *
 */
public class ArtifactPathService implements IService<String[], Artifact> {

    public static String[] getPath(Artifact artifact) {
        return new ArtifactPathService().process(artifact);
    }

    public static String[] getPath(List<Artifact> path) {
        return new ArtifactPathService().process(path);
    }

    @Override
    public String[] process(Artifact artifact) {
        List<Artifact> path = PathService.getPath(artifact);
        return process(path);
    }

    private String[] process(List<Artifact> path) {
        String[] stringPath = new String[path.size()];
        int i = 0;
        for (Artifact a : path) {
            String cur = a.getId() + ArtifactPathResolutionService.ID_TYPE_INDEX_SEPARATOR + a.getType();
            // An artifact without a parent gets no index, giving "root:#:File", whereas a child
            // gives "foo:#:Method:#:2".
            if (a.getParent() != null) {
                cur += ArtifactPathResolutionService.ID_TYPE_INDEX_SEPARATOR + a.getParent().indexOfChild(a);
            }
            stringPath[i++] = cur;
        }
        return stringPath;
    }
}
