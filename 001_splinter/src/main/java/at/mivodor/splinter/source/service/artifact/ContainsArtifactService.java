/*
 * Reports whether a given artifact object occurs anywhere in one or more artifact trees, walking
 * them with ArtifactTreeIterator.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.LinkedList;

public class ContainsArtifactService implements IService<Boolean, Artifact> {

	private Collection<Artifact> artifacts;
	
	public ContainsArtifactService(Artifact artifact) {
		artifacts = new LinkedList<Artifact>();
		artifacts.add(artifact);
	}
	
	/**
	 * Keeps the caller's collection itself, so changes made to it before process are seen.
	 */
	public ContainsArtifactService(Collection<Artifact> artifacts) {
		this.artifacts = artifacts;
	}
	
	public static boolean contains(Artifact artifactTree, Artifact input) {
		return new ContainsArtifactService(artifactTree).process(input);
	}
	
	public static boolean contains(Collection<Artifact> artifacts, Artifact input) {
		return new ContainsArtifactService(artifacts).process(input);
	}
	
	@Override
	public Boolean process(Artifact input) {
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<Artifact>(artifacts);
		
		while (it.hasNext()) {
			Artifact current = it.next();
			
			// Identity comparison: an equal but distinct artifact, such as a clone, does not
			// count. The walk stops at the first hit.
			if (current == input) {
				return true;
			}
		}
		
		return false;
	}

}
