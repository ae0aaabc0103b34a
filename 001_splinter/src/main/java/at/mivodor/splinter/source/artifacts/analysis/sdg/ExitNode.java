/*
 * A statement that ends a path through an entry. Construction registers it in that entry's exit
 * list, so the entry must not be null.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

public class ExitNode extends StatementNode {
  private EntryNode entry;

  public ExitNode(Artifact artifact, EntryNode entry) {
    super(artifact);
    this.entry = entry;
    this.entry.addExit(this);
  }

  public EntryNode getEntry() {
    return entry;
  }
}
