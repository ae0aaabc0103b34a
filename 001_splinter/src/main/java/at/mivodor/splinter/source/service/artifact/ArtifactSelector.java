package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;

/**
 * Defines a service for the specific selection of artifacts.
 *
 */
public interface ArtifactSelector {

    /**
     * Returns whether this selector selects the specified artifact or not.
     *
     * @param a the artifact to select or not
     * @return {@code true} if the specified artifact has been selected,
     * {@code false} otherwise
     */
    public boolean selectArtifact(Artifact a);
}
