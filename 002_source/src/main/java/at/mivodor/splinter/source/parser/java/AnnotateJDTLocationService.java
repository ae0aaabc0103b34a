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
 * Places location annotations onto a JDT artifact tree by comparing source intervals, then moves
 * annotations that ended up inside an else branch up to the else property.
 */
public class AnnotateJDTLocationService implements IUnaryService<Artifact> {
  private static final boolean DEBUG = false;

  private Project project;
  private File sourcefile;
  private List<AnnotationArtifact> annotations;

  public AnnotateJDTLocationService(Project project, File sourcefile, List<AnnotationArtifact> annotations) {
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
    	// Only matches a node that hangs directly under the "elseStatement" child property of an
    	// if statement.
    	if (a.getAnnotation() != null && a.getParent() != null && a.getParent().getId().equals("elseStatement")
    			&& a.getParent().getType().equals("org.eclipse.jdt.core.dom.ChildPropertyDescriptor")
    			) {
    		AnnotationArtifact parentAnnotaion = null;
    		// Finds the nearest annotated ancestor of the else property. The walk starts at the
    		// property itself, so an annotation already on it counts.
    		for (Artifact parent = a.getParent(); parent != null; parent = parent.getParent()) {
    			if (parent.getAnnotation() != null) {
    				parentAnnotaion = parent.getAnnotation();
    				break;
    			}
    		}
			// The node's own annotation is nested inside the enclosing annotation. If the
			// enclosing one ends before the else starts, the node's annotation belongs on the else
			// property instead.
			if (parentAnnotaion != null && AncestryService.isAncestor(a.getAnnotation(), parentAnnotaion)) {
				// The Optional.get calls assume the property carries "pos" and the annotation
				// carries "endpos". If either is missing, a NoSuchElementException is thrown.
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
				// The property's end is its start plus its length. For example, pos 100 with
				// length 40 gives endpos 140.
				int endpos = pos + length;

				Optional<Integer> annotationPosProp = a.getAnnotation().getProperty("pos");
				Optional<Integer> annotationPosEndProp = a.getAnnotation().getProperty("endpos");

				int annotationPos = annotationPosProp.get();
				int annotationEndPos = annotationPosEndProp.get();	

				// The annotation must enclose the else branch completely. With [100,140), an
				// annotation at 90..150 moves up, but one at 105..150 stays on the node.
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
    // A single iterator is shared by all top-level annotations. Each annotation resumes from
    // it.last(), so the list should be in source order.
    ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(a);
    insertAnnotations(it, annotations);
  }
  private void insertAnnotations(ArtifactTreeIterator<Artifact> it, List<AnnotationArtifact> annotations) {
    for(AnnotationArtifact annotation : annotations) {
      insertAnnotations(it, annotation);
    }
  }
  private void insertAnnotations(ArtifactTreeIterator<Artifact> it, AnnotationArtifact annotation) {
    // Annotations of any other kind place nothing themselves. Only their children are inserted,
    // using the same iterator.
    if(annotation.getAnnotationType().getAnnotationKind() == AnnotationKind.LOCATION) {
      // Resumes at the node the previous annotation stopped on. The break below leaves the
      // iterator there, so that node is checked again for this annotation.
      Artifact a = it.last();
      boolean annotated = false;
      do {
        if (a == null && it.hasNext()) {
          a = it.next();
        }

        // Property nodes carry no source range. The loop moves to the next node without checking
        // them.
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
            // The node lies fully inside the annotation. Its subtree is skipped because the
            // annotation covers all of it.
            if(pos >= annotationPos && endpos <= annotationEndPos) {
              // add annotation to current artifact and continue on the next artifact
              a.setAnnotation(annotation);
              annotated = true;
              // Nested annotations are then searched from the tree root, because they may lie
              // outside this node's subtree.
              it.skipChildren();
              // annotate children
              if(!annotation.getChildren().isEmpty())
                insertAnnotations(new ArtifactTreeIterator<>(RootService.root(a)), annotation.getChildren());
            } else if(pos >= annotationPos && endpos > annotationEndPos) {
              // add to current artifact, then check whether it has a relevant child already annotated
              a.setAnnotation(annotation);
              // The node starts inside the annotation but runs past its end. It is still
              // annotated, and children beginning after the end are checked below.
              annotated = true;
              
              ArtifactTreeIterator<Artifact> childIt = new ArtifactTreeIterator<>(a.getChildren());
              while (childIt.hasNext()) {
                Artifact child = childIt.next();
                if(child instanceof PropertyArtifact)
                  continue;
                int childPos = JDTArtifactPositions.getPos(child);
                int childEndpos = JDTArtifactPositions.getEndPos(child);
                // A child starting after the annotation end is outside it. If that child already
                // inherited this annotation, it is given the nearest enclosing base annotation or
                // overlapping location annotation instead.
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
            	// The node starts before the annotation. Only children wholly inside the interval
            	// are annotated, and the node itself is left as it is.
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
            // TODO rearrange annotation children
          }
        } else if(endpos < annotationPos) {
          // if current artifact is smaller then annotation position, then none of its children may be annotated
          it.skipChildren();
        } else if(pos > annotationEndPos) {
          // TODO test
          if(!annotated && !annotation.getChildren().isEmpty())
        	  insertAnnotations(new ArtifactTreeIterator<>(RootService.root(a)), annotation.getChildren());
          // Stops without advancing, so the next annotation sees this node through it.last().
          break;
        }
        // The loop condition is checked after advancing, so the last node handed out by the
        // iterator is never processed.
        if(it.hasNext())
          a = it.next();
      } while(it.hasNext());
    } else {
      insertAnnotations(it, annotation.getChildren());
    }
  }

  /**
   * Walks up from the node to see whether this exact annotation (compared by reference) is already
   * in effect there. The search stops at the first ancestor annotation that isAncestor reports
   * against it.
   */
  private boolean isAlreadyAnnotated(Artifact a, AnnotationArtifact annotation) {
    for(Artifact parent = a; parent != null; parent = parent.getParent()) {
      if(parent.getAnnotation() == annotation)
        return true;
      if(parent.getAnnotation() != null && AncestryService.isAncestor(parent.getAnnotation(), annotation))
        return false;
    }
    // The root was reached without finding the annotation.
    return false;
  }
}
