/*
 * Contract for services that turn a collection of artifacts into a set of left–right MatchArtifact
 * pairs.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.Set;

public interface IMatchService extends IService<Set<MatchArtifact<Artifact>>, Collection<Artifact>>{

}
