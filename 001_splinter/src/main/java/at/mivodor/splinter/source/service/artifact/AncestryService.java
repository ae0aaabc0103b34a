package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.service.IService;

/**
 * Defines an ancestor relationship between two artifacts.
 *
 */
public class AncestryService implements IService<Boolean, IArtifact> {

    private IArtifact descendant;

    private AncestryService(IArtifact descendant) {
        this.descendant = descendant;
    }

    /**
     * Checks if {@code descendant} in the artifact tree is a descendant of {@code ancestor}.
     *
     * @param ancestor
     * @param descendant
     * @return
     */
    public static boolean isAncestor(IArtifact ancestor, IArtifact descendant) {
        return new AncestryService(descendant).process(ancestor);
    }

    @Override
    public Boolean process(IArtifact ancestor) {
        IArtifact parent = descendant;
        while (parent != null) {
            // An artifact is never its own ancestor; the walk starts at the descendant itself and
            // must skip it.
            if (parent == ancestor && parent != descendant) {
                return true;
            } else {
                // Relies on the parent chain ending in null; a cycle would loop forever.
                parent = parent.getParent();
            }
        }
        return false;
    }
}
