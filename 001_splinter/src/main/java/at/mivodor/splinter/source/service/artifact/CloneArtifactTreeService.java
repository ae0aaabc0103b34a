/*
 * Deep-copies one or more artifact trees together with their annotations and the cross references
 * among them. process copies each root and then recurses through its children. For every node it
 * clones the attached annotation and records which clone stands at each end of the original node's
 * references. Only after all trees are copied does cloneReferences link the clones. The three
 * identity maps are shared state across these steps, so an annotation or reference met at several
 * nodes resolves to a single clone.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Clones an artifact tree. This includes artifacts and their annotations. A reference between artifacts that has
 * one end in and one end out of the cloned artifact is ignored.
 */
public class CloneArtifactTreeService extends CloneIArtifactTreeService<Artifact> {

	/**
	 * Keyed by reference identity, not equals; maps each outgoing reference of a cloned node to
	 * that node's clone. The maps are never cleared, so one instance keeps entries from every
	 * earlier process call; the static helpers build a fresh instance each time.
	 */
	private Map<ArtifactCrossReference, Artifact> clonedSources = new IdentityHashMap<>();
	private Map<ArtifactCrossReference, Artifact> clonedTargets = new IdentityHashMap<>();
	/**
	 * Maps each original annotation to its clone, so artifacts sharing an annotation end up
	 * sharing one cloned annotation.
	 */
	private Map<AnnotationArtifact, AnnotationArtifact> clonedAnnotations = new IdentityHashMap<>();

	public static Artifact cloneArtifact(Artifact input) {
		Set<Artifact> set = new HashSet<>();
		set.add(input);
		
		// process returns a new set holding one clone per input root, so with one input the
		// iterator yields exactly that clone.
		return cloneArtifact(set).iterator().next();
	}
	
	public static Collection<Artifact> cloneArtifact(Collection<Artifact> input) {
		return new CloneArtifactTreeService().process(input);
	}
	
	@Override
	public Collection<Artifact> process(Collection<Artifact> input) {
		Set<Artifact> cloned = new HashSet<>();
		
		for (Artifact artifact : input) {
			// Root artifacts are cloned without a parent; their references are recorded like those
			// of descendants.
			Artifact clone = artifact.cloneArtifact();
			addAnnotation(artifact, clone);
			addReferences(artifact, clone);
			cloneTree(artifact, clone);
			cloned.add(clone);
		}
		
		// Must run after the loop, because a reference's other end may lie in a root handled
		// later.
		cloneReferences();
		
		return cloned;
	}
	
	private void cloneTree(Artifact parent, Artifact clonedParent) {
		for (Artifact child : parent.getChildren()) {
			Artifact clone = child.clone(clonedParent);
			addAnnotation(child, clone);
			addReferences(child, clone);
			
			cloneTree(child, clone);
		}
	}
	
	private void addReferences(Artifact artifact, Artifact clone) {
		for (ArtifactCrossReference ref : artifact.getReferences()) {
			clonedSources.put(ref, clone);
		}
		for (ArtifactCrossReference ref : artifact.getReferencedBy()) {
			clonedTargets.put(ref, clone);
		}
	}
	
	private void addAnnotation(Artifact artifact, Artifact clone) {
		AnnotationArtifact annotation = artifact.getAnnotation();
		
		if (annotation != null) {
			// Base annotations are cloned as roots; any other annotation is cloned under the clone
			// of its parent, which may not exist yet.
			if (annotation instanceof BaseAnnotation) {
				AnnotationArtifact annoClone = clonedAnnotations.get(annotation);
				if (annoClone == null) {
					annoClone = annotation.cloneArtifact();
					clonedAnnotations.put(annotation, annoClone);
				}
				
				clone.setAnnotation(annoClone);
			} else {
				AnnotationArtifact annotationParent = annotation.getParent();
				AnnotationArtifact parentClone = clonedAnnotations.get(annotationParent);
								
				if (parentClone != null) {
					AnnotationArtifact annoClone = clonedAnnotations.get(annotation);
					if (annoClone == null) {
						annoClone = annotation.clone(parentClone);
						clonedAnnotations.put(annotation, annoClone);
					}
					
					clone.setAnnotation(annoClone);
				} else {
					// The parent has no clone yet, so its ancestors are cloned first, up to the
					// nearest one already cloned or a base annotation.
					AnnotationArtifact annoClone = cloneAnnotationAncestors(annotation);
					clone.setAnnotation(annoClone);
				}
				
			}			
		}
	}
	
	private AnnotationArtifact cloneAnnotationAncestors(AnnotationArtifact annotation) {
		if (annotation == null) {
			return null;
		} 
		
		if (annotation instanceof BaseAnnotation) {
			AnnotationArtifact annoClone = clonedAnnotations.get(annotation);
			if (annoClone == null) {
				annoClone = annotation.cloneArtifact();
				clonedAnnotations.put(annotation, annoClone);
			}
			
			return annoClone;
		}
		
		AnnotationArtifact annotationParent = annotation.getParent();		
		AnnotationArtifact parentClone = clonedAnnotations.get(annotationParent);
		
		
		if (parentClone == null) {
			parentClone = cloneAnnotationAncestors(annotationParent);			
		}
		
		AnnotationArtifact annoClone = annotation.clone(parentClone);
		clonedAnnotations.put(annotation, annoClone);
		return annoClone;
	}
	
	private void cloneReferences() {
		for (Map.Entry<ArtifactCrossReference, Artifact> entry : clonedSources.entrySet()) {
			ArtifactCrossReference ref = entry.getKey();
			Artifact clonedSource = entry.getValue();
			Artifact clonedTarget = clonedTargets.get(ref);
			
			// A reference enters this loop only if its source was cloned; it is skipped when its
			// target was not.
			if (clonedSource == null || clonedTarget == null) {
				continue;
			}
			
			ref.clone(ref, clonedSource, clonedTarget);
		}
	}
	
}
