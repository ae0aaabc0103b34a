/*
 * Walks the artifact tree and detaches PropertyArtifacts that have no children, so the AST builder
 * never sees a property with nothing to set.
 */
package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IUnaryService;

/**
 * Removes empty property nodes from the JDT tree.
 */
public class PreprocessJDTPropertyNodes implements IUnaryService<Artifact> {

	@Override
	public void process(Artifact input) {

		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<Artifact>(input);
		while (it.hasNext()) {
			Artifact current = it.next();
			
			// The empty property is removed from its parent's child list and its parent link is
			// cleared, so neither side still refers to the other.
			if(current instanceof PropertyArtifact && current.getChildren().isEmpty()) {
				current.getParent().removeChild(current);
				current.setParent(null);
			}
		}
		
	}




}
