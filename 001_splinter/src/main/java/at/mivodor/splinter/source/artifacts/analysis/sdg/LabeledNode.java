package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

/**
 * Scope wrapping a labeled statement; labeled break and continue jumps resolve to it through its
 * artifact.
 */
public class LabeledNode extends ScopeNode {
  /**
   * The label as written; jumps resolve to this node through its artifact.
   */
  private String label;

  public LabeledNode(Artifact labeledStatement, String label) {
    super(labeledStatement);
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
