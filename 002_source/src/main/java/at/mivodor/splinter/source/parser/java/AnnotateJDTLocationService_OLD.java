package at.mivodor.splinter.source.parser.java;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.parser.AnnotationKind;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IUnaryService;
import at.mivodor.splinter.source.service.artifact.AncestryService;
import at.mivodor.splinter.source.service.artifact.RootService;

import java.io.File;
import java.util.List;
import java.util.Optional;

/**
 * Same insertion and else handling as AnnotateJDTLocationService. The only difference is that an
 * already annotated overlapping node still has its annotation's children inserted into its own
 * children.
 */
@Deprecated
public class AnnotateJDTLocationService_OLD implements IUnaryService<Artifact> {
  private static final boolean DEBUG = false;

  private Project project;
  private File sourcefile;
  private List<AnnotationArtifact> annotations;

  public AnnotateJDTLocationService_OLD(Project project, File sourcefile, List<AnnotationArtifact> annotations) {
    this.project = project;
    this.sourcefile = sourcefile;
    this.annotations = annotations;
  }

  @Override
  public void process(Artifact input) {
    // Insertion must finish before the else pass below, because that pass reads the annotations it
    // has just set.
    insertAnnotations(input, annotations);
    
    // TODO check annotations stucked on the wrong side of an else
    ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(input);
    while(it.hasNext()) {
    	Artifact a = it.next();
    	// Only matches a node directly under the "elseStatement" child property.
    	if (a.getAnnotation() != null && a.getParent() != null && a.getParent().getId().equals("elseStatement")
    			&& a.getParent().getType().equals("org.eclipse.jdt.core.dom.ChildPropertyDescriptor")
    			) {
    		AnnotationArtifact parentAnnotaion = null;
    		// Finds the nearest annotated ancestor, starting at the else property itself.
    		for (Artifact parent = a.getParent(); parent != null; parent = parent.getParent()) {
    			if (parent.getAnnotation() != null) {
    				parentAnnotaion = parent.getAnnotation();
    				break;
    			}
    		}
			// A nested annotation whose enclosing annotation ends before the else starts is moved
			// onto the else property.
			if (parentAnnotaion != null && AncestryService.isAncestor(a.getAnnotation(), parentAnnotaion)) {
				// The get calls throw NoSuchElementException if "pos" or "endpos" is absent.
				Optional<Integer> posProp = a.getParent().getProperty("pos");;
				int pos = posProp.get();

				Optional<Integer> annotationPosEndProp = parentAnnotaion
						.getProperty("endpos");
				int annotationEndPos = annotationPosEndProp.get();

				if (annotationEndPos < pos) {
					a.getParent().setAnnotation(a.getAnnotation());
					a.setAnnotation(null);
				}
			} else {
				// move the annotation up to the else statement if it covers the whole else statement
				Optional<Integer> posProp = a.getParent().getProperty("pos");
				Optional<Integer> lengthProp = a.getParent().getProperty("length");
				int pos = posProp.get();
				int length = lengthProp.get();
				// For example, pos 100 with length 40 gives endpos 140.
				int endpos = pos + length;

				Optional<Integer> annotationPosProp = a.getAnnotation().getProperty("pos");
				Optional<Integer> annotationPosEndProp = a.getAnnotation().getProperty("endpos");

				int annotationPos = annotationPosProp.get();
				int annotationEndPos = annotationPosEndProp.get();	

				// The annotation must enclose the whole else range, for example 90..150 around
				// [100,140).
				if (annotationPos <= pos && annotationEndPos >= endpos) {				
					a.getParent().setAnnotation(a.getAnnotation());
					a.setAnnotation(null);
				}
			}
    	}
    }
  }
  
  /**
   * Goes through all nodes of a and inserts the additional annotations that are not part
   * of the original annotated artifact (like recursive annotations inside of methods of a class).
   * Annotations are inserted, if the property 'pos' of an artifact is between the start and end
   * property ('pos' and 'endpos') values of the annotation of that artifact.
   * 
   * For example:
   * TypeDeclaration a = ...
   * <implements startpos="123" endpos="321">
   *   <if startpos="456" endpos="654">
   *     .
   *     .
   *     .
   *   </if>
   * </implements>
   * //
   * <a startpos="456" endpos="654">
   *   <implements startpos="123" endpos="321">
   *     .
   *     .
   *     .
   *   </implements>
   * </a>
   * 
   * 
   * @param a artifact (and underlying artifact tree) to be used for inserting the AnnotationArtifacts
   * @param annotations list of annotations to be used for inserting
   */
  private void insertAnnotations(Artifact a, List<AnnotationArtifact> annotations) {
    // One iterator is shared by all top-level annotations. Each one resumes from it.last(), so the
    // list should be in source order.
    ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(a);
    insertAnnotations(it, annotations);
  }
  private void insertAnnotations(ArtifactTreeIterator<Artifact> it, List<AnnotationArtifact> annotations) {
    for(AnnotationArtifact annotation : annotations) {
      insertAnnotations(it, annotation);
    }
  }
  private void insertAnnotations(ArtifactTreeIterator<Artifact> it, AnnotationArtifact annotation) {
    // Annotations that are not location annotations only pass their children on to the same
    // iterator.
    if(annotation.getAnnotationType().getAnnotationKind() == AnnotationKind.LOCATION) {
      // Resumes at the node where the previous annotation broke off.
      Artifact a = it.last();
      boolean annotated = false;
      do {
        if (a == null && it.hasNext()) {
          a = it.next();
        }

        // Property nodes have no source range and are stepped over.
        if(a == null || a instanceof PropertyArtifact) {
          // skip property artifacts
          if(it.hasNext())
            a = it.next();
          continue;
        }
        
        // TODO save pos in Artifact to stop checking node->childnodes which have no overlapping intervall
        
        // get start and end positions of next artifact
        int pos = JDTArtifactPositions.getPos(a);
        int endpos = JDTArtifactPositions.getEndPos(a);
        // get start and end positions of relevant annotation
        Optional<Integer> annotationPosProp = annotation.getProperty("pos");
        Optional<Integer> annotationPosEndProp = annotation.getProperty("endpos");

        int annotationPos = annotationPosProp.get();
        int annotationEndPos = annotationPosEndProp.get();

        // Tests whether the half-open intervals overlap. For example, [10,20) and [20,30) do not
        // overlap.
        if(endpos > annotationPos && pos < annotationEndPos) {
          // if artifact is in range of the annotations start and end position, then check
          // whether artifact is already annotated with this annotation
          if(!isAlreadyAnnotated(a, annotation)) {
            // The node is fully covered by the annotation, so its subtree is skipped. Nested
            // annotations are searched from the root.
            if(pos >= annotationPos && endpos <= annotationEndPos) {
              // add annotation to current artifact and continue on the next artifact
              a.setAnnotation(annotation);
              annotated = true;
              it.skipChildren();
              // annotate children
              if(!annotation.getChildren().isEmpty())
                insertAnnotations(new ArtifactTreeIterator<>(RootService.root(a)), annotation.getChildren());
            } else if(pos >= annotationPos && endpos > annotationEndPos) {
              // add to current artifact, then check whether it has a relevant child already annotated
              a.setAnnotation(annotation);
              // The node overruns the annotation end. Children past the end that inherited this
              // annotation are moved to an enclosing annotation.
              annotated = true;
              
              ArtifactTreeIterator<Artifact> childIt = new ArtifactTreeIterator<>(a.getChildren());
              while (childIt.hasNext()) {
                Artifact child = childIt.next();
                if(child instanceof PropertyArtifact)
                  continue;
                int childPos = JDTArtifactPositions.getPos(child);
                int childEndpos = JDTArtifactPositions.getEndPos(child);
                // Such a child gets the nearest enclosing base annotation or the first overlapping
                // location annotation.
                if(childPos > annotationEndPos) {
                	if (isAlreadyAnnotated(child, annotation)) {
                		// TODO Moves annotation to correct child
                		for(AnnotationArtifact parentAnnotation = annotation.getParent(); parentAnnotation != null; parentAnnotation = parentAnnotation.getParent()) {
                			if(parentAnnotation instanceof BaseAnnotation) {
                				child.setAnnotation(parentAnnotation);
                			} else if(parentAnnotation.getAnnotationType().getAnnotationKind() == AnnotationKind.LOCATION) {
		                		Optional<Integer> parentAnnotationPosProp = parentAnnotation.getProperty("pos");
		                        Optional<Integer> parentAnnotationPosEndProp = parentAnnotation.getProperty("endpos");
		                        
		                        int parentAnnotationPos = parentAnnotationPosProp.get();
		                        int parentAnnotationEndPos = parentAnnotationPosEndProp.get();
		                        if (childEndpos > parentAnnotationPos && childPos < parentAnnotationEndPos) {
		                            child.setAnnotation(parentAnnotation);
		                            break;
		                        }
	                		}
	                	}
                	}
                }
              }
              // annotate children
              if(!annotation.getChildren().isEmpty()) {
                insertAnnotations(new ArtifactTreeIterator<>((a.getChildren())), annotation.getChildren());
              }
            } else if(pos < annotationPos && endpos <= annotationEndPos) {
            	// The node starts before the annotation, so only children wholly inside it are
            	// annotated.
            	ArtifactTreeIterator<Artifact> childIt = new ArtifactTreeIterator<>(a.getChildren());
              while (childIt.hasNext()) {
                Artifact child = childIt.next();
                if(child instanceof PropertyArtifact)
                  continue;
                int childPos = JDTArtifactPositions.getPos(child);
                int childEndpos = JDTArtifactPositions.getEndPos(child);
                if(childPos >= annotationPos && childEndpos <= annotationEndPos) {
                	if (!isAlreadyAnnotated(child, annotation)) {
	                  child.setAnnotation(annotation);
	                  annotated = true;
	                }
                }
              }
              // annotate children
              if(!annotation.getChildren().isEmpty()) {
                insertAnnotations(new ArtifactTreeIterator<>((a.getChildren())), annotation.getChildren());
              }
            } else if(pos < annotationPos && endpos <= annotationEndPos) {
            	// This condition is identical to the one above, so this branch is never reached.
            	insertAnnotations(new ArtifactTreeIterator<>((a.getChildren())), annotation);
            }
          } else if (!annotation.getChildren().isEmpty()) {
            // if there are children, we have to check them and add them to 'it' or
            // rearrange annotations
            // TODO rearrange annotation children
            insertAnnotations(new ArtifactTreeIterator<>((a.getChildren())), annotation.getChildren());
          }
        } else if(endpos < annotationPos) {
          // if current artifact is smaller then annotation position, then none of its children may be annotated
          it.skipChildren();
        } else if(pos > annotationEndPos) {
          // TODO test
          if(!annotated && !annotation.getChildren().isEmpty())
        	  insertAnnotations(new ArtifactTreeIterator<>(RootService.root(a)), annotation.getChildren());
          // Leaves the iterator on this node for the next annotation.
          break;
        }
        // Because the condition is checked after advancing, the final node is never processed.
        if(it.hasNext())
          a = it.next();
      } while(it.hasNext());
    } else {
      insertAnnotations(it, annotation.getChildren());
    }
  }

  /**
   * Returns true if this same annotation instance is in effect at or above the node. The search
   * stops at the first ancestor annotation that isAncestor reports against it.
   */
  private boolean isAlreadyAnnotated(Artifact a, AnnotationArtifact annotation) {
    for(Artifact parent = a; parent != null; parent = parent.getParent()) {
      if(parent.getAnnotation() == annotation)
        return true;
      if(parent.getAnnotation() != null && AncestryService.isAncestor(parent.getAnnotation(), annotation))
        return false;
    }
    return false;
  }
}
