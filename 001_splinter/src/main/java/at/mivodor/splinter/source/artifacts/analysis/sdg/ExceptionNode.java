/*
 * An ExitNode subtype with no added behaviour; it counts as an exit wherever ExitNode does.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.artifacts.Artifact;

public class ExceptionNode extends ExitNode {

  public ExceptionNode(Artifact artifact, EntryNode entry) {
    super(artifact, entry);
  }
}
