/*
 * One link in the doubly linked chain that forms a DataUsage path. Each link records the artifact
 * it came from, the statement it appears in and the graph node it names. Only classes in this
 * package or subclasses can set next and prev, which DataUsage does when it is built. clone lets
 * callers copy a path link by link.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

public abstract class DataReference {
	
    private DataReference next;
    private DataReference prev;
    private Artifact sourceArtifact;
    private StatementNode statement;
    private SystemDependecyGraphNode target;

    public DataReference(Artifact sourceArtifact, StatementNode statement, SystemDependecyGraphNode target) {
        this.sourceArtifact = sourceArtifact;
        this.statement = statement;
        this.target = target;
    }

    public DataReference getNext() {
        return next;
    }

    protected void setNext(DataReference next) {
        this.next = next;
    }

    public DataReference getPrev() {
        return prev;
    }

    protected void setPrev(DataReference prev) {
        this.prev = prev;
    }

    public Artifact getSourceArtifact() {
        return sourceArtifact;
    }

    public StatementNode getStatement() {
        return statement;
    }

    public SystemDependecyGraphNode getTarget() {
        return target;
    }

    @Override
    public abstract DataReference clone();
}
