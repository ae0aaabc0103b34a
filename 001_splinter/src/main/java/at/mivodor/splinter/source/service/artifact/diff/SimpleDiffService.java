/*
 * Computes the differences between fixed "before" artifact trees and a given "after" set.
 * SimpleMatchService pairs nodes by id, and ArtifactTreeIterator walks the match trees. Nodes with
 * no partner become removed or added differences. Paired nodes are checked only for annotation
 * added, removed or changed. It differs from SimpleAnnotationDiffService only in how the
 * annotation check is ordered: a reference comparison comes first.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SimpleDiffService implements IService<Set<Difference>, Collection<Artifact>> {

    /**
     * Left-hand trees fixed at construction; each process call compares them against the given
     * right-hand collection.
     */
    private Collection<Artifact> before;
    
    public SimpleDiffService(Collection<Artifact> before) {
        this.before = before;
    }
    
    /**
     * Single roots are wrapped in lists for the collection-based process. Roots whose ids differ
     * yield one removed and one added difference.
     */
    public static Set<Difference> process(Artifact before, Artifact after) {
        
        List<Artifact> lList = new LinkedList<>();
        lList.add(before);
        List<Artifact> rList = new LinkedList<>();
        rList.add(after);
        return new SimpleDiffService(lList).process(rList);
    }
    
    public static Set<Difference> process(Collection<Artifact> before, Collection<Artifact> after) {
        return new SimpleDiffService(before).process(after);
    }
    
    @Override
    public Set<Difference> process(Collection<Artifact> after) {
        Set<Difference> differences = new HashSet<>();
        Set<MatchArtifact<Artifact>> matches = SimpleMatchService.process(before, after);
        ArtifactTreeIterator<MatchArtifact<Artifact>> it = new ArtifactTreeIterator<>(matches);

        while (it.hasNext()) {
            MatchArtifact<Artifact> match = it.next();
            if (!match.isMatched()) { 
                if (match.getLeftArtifact() != null) // element is removed
                    differences.add(Difference.createRemovedDifference(match.getLeftArtifact()));
                if (match.getRightArtifact() != null) // element is added
                    differences.add(Difference.createAddedDifference(match.getRightArtifact()));
                // The removed or added difference already covers the unmatched node's subtree, so
                // its children are not visited.
                it.skipChildren(); // if it is not a match stop diff
                continue;
            } else { // element is matched
                Artifact left = match.getLeftArtifact();
                Artifact right = match.getRightArtifact();
                AnnotationArtifact leftAnno = left.getAnnotation();
                AnnotationArtifact rightAnno = right.getAnnotation();
                // The reference check skips identical annotations, both null included. So the
                // final branch runs only when both are non-null and distinct objects, and there
                // equals decides whether the annotation changed.
                if (leftAnno != rightAnno) {
                    if (leftAnno != null && rightAnno == null) {
                        // annotation removed
                        differences.add(Difference.createAnnotationRemovedDifference(left, right));
                    } else if (leftAnno == null && rightAnno != null) {
                        // annotation added
                        differences.add(Difference.createAnnotationAddedDifference(left, right));
                    } else if (!leftAnno.equals(rightAnno)) {
                        // annotation changed
                        differences.add(Difference.createAnnotationChangedDifference(left, right));
                    }
                }
                
            }
        }
        
        return differences;
    }

}
