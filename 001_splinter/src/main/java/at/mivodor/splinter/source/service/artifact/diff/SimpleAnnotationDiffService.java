/*
 * Computes the differences between a fixed set of "before" artifact trees and a given "after" set.
 * SimpleMatchService pairs nodes by id, and ArtifactTreeIterator walks the resulting match trees.
 * Nodes with no partner are reported as removed or added. For paired nodes, only their annotations
 * are compared, giving an annotation added, removed or changed difference. The static overloads
 * wrap single artifacts or collections and delegate to the instance process method.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SimpleAnnotationDiffService implements IService<Set<Difference>, Collection<Artifact>> {

    /**
     * Left-hand trees fixed at construction; each call to process(after) compares them against a
     * new right-hand collection.
     */
    private Collection<Artifact> before;
    
    public SimpleAnnotationDiffService(Collection<Artifact> before) {
        this.before = before;
    }
    
    /**
     * Each root is wrapped in a one-element list so the collection-based process can handle it.
     * Two roots with different ids give one removed and one added difference.
     */
    public static Set<Difference> process(Artifact before, Artifact after) {
        
        List<Artifact> lList = new LinkedList<>();
        lList.add(before);
        List<Artifact> rList = new LinkedList<>();
        rList.add(after);
        return new SimpleAnnotationDiffService(lList).process(rList);
    }
    
    public static Set<Difference> process(Collection<Artifact> before, Collection<Artifact> after) {
        return new SimpleAnnotationDiffService(before).process(after);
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
                // One removed or added difference stands for the whole unmatched subtree, so its
                // descendants are not diffed further.
                it.skipChildren(); // if it is not a match stop diff
                continue;
            } else { // element is matched
                // When both annotations are null, or both are non-null and equal by equals, no
                // difference is recorded. For example, a null left and a non-null right gives
                // annotation added.
                if (match.getRightArtifact().getAnnotation() != null && match.getLeftArtifact().getAnnotation() == null) {
                    // annotation added
                    differences.add(Difference.createAnnotationAddedDifference(match.getLeftArtifact(), match.getRightArtifact()));
                } else if (match.getRightArtifact().getAnnotation() == null && match.getLeftArtifact().getAnnotation() != null) {
                    // annotation removed
                    differences.add(Difference.createAnnotationRemovedDifference(match.getLeftArtifact(), match.getRightArtifact()));
                } else if (match.getRightArtifact().getAnnotation() != null && match.getLeftArtifact().getAnnotation() != null) {
                    if (!match.getRightArtifact().getAnnotation().equals(match.getLeftArtifact().getAnnotation())) {
                        // annotation changed
                        differences.add(Difference.createAnnotationChangedDifference(match.getLeftArtifact(), match.getRightArtifact()));
                    }
                }
                
            }
        }
        
        return differences;
    }

}
