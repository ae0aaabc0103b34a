/*
 * A data reference link standing for the current instance. Its clone copies the artifact,
 * statement and target but starts unlinked, so a DataUsage must chain it again.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

public class CurrentInstanceReference extends DataReference {

    public CurrentInstanceReference(Artifact sourceArtifact, StatementNode statement, SystemDependecyGraphNode target) {
        super(sourceArtifact, statement, target);
    }

    @Override
    public String toString() {
        return "CurrentInstanceReference";
    }

    @Override
    public CurrentInstanceReference clone() {
        return new CurrentInstanceReference(getSourceArtifact(), getStatement(), getTarget());
    }
}
