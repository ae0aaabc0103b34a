/*
 * Removes redundant conditional annotations from a list by comparing each annotation with the one
 * after it. Pairs are judged by kind, by how their annotation artifacts are related, and by
 * whether the source range between their positions holds any artifact of the tree. Each pass
 * collects the annotations to drop, removes them, and calls itself again until a pass removes
 * nothing. Both range checks walk the shared artifact tree with an ArtifactTreeIterator, skipping
 * subtrees that end before the range and stopping at the first artifact that starts after it.
 */
package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.ElseAnnotationArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;
import at.mivodor.splinter.source.parser.java.JDTArtifactPositions;
import at.mivodor.splinter.source.service.IFilter;
import at.mivodor.splinter.source.service.artifact.AncestryService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RedundantAnnotationFilter implements IFilter<List<Annotation>> {

    /**
     * Tree searched by every range check; it is set once by the constructor and used by all calls
     * to process.
     */
    private Artifact artifactTree;

    public RedundantAnnotationFilter(Artifact artifactTree) {
        this.artifactTree = artifactTree;
    }

    @Override
    public List<Annotation> process(List<Annotation> input) {
        // Works on a copy, so the caller's list is never changed by the later removeAll.
        List<Annotation> annotations = new ArrayList<>();
        annotations.addAll(input);
        List<Annotation> toRemove = new LinkedList<>();
        // Stops one short so that next always exists; an empty or one-element list makes no pairs
        // and comes back unchanged.
        for (int i = 0; i < annotations.size() - 1; i++) {
            Annotation annotation = annotations.get(i);
            Annotation next = annotations.get(i + 1);
            // An END directly reopened by the same artifact with nothing in between.
            if (annotation.getKind() == Annotation.Kind.END && next.getKind() != Annotation.Kind.END) {
                if (annotation.getAnnotationArtifact() == next.getAnnotationArtifact()) {
                    int from = annotation.getPos();
                    int to = next.getPos();
                    // Equal positions mean nothing lies between the two annotations. Example: an
                    // END and a reopening IF both at 40 are both dropped.
                    if (from == to || !containsArtifacts(artifactTree, from, to)) {
                        toRemove.add(annotation);
                        toRemove.add(next);
                    }
                }
            }
            // An IF immediately closed again without enclosing any artifact.
            if (annotation.getKind() == Annotation.Kind.IF && next.getKind() == Annotation.Kind.END) {
                if (annotation.getAnnotationArtifact() == next.getAnnotationArtifact()
                        || AncestryService.isAncestor(annotation.getAnnotationArtifact(), next.getAnnotationArtifact())) {
                    int from = annotation.getPos();
                    int to = next.getPos();
                    // Unlike the END/reopen case, the pair is kept when the range crosses the end
                    // of a block or expression that started before it, even if it encloses no
                    // whole artifact.
                    if (from == to || (!containsArtifacts(artifactTree, from, to) && !goesOverEndOfBlock(artifactTree, from, to))) {
                        toRemove.add(annotation);
                        toRemove.add(next);
                    }
                }
            }
            // An END followed by an ELSE/ELSIF of the same conditional.
            if (annotation.getKind() == Annotation.Kind.END && (next.getKind() == Annotation.Kind.ELSE || next.getKind() == Annotation.Kind.ELSIF)) {
                // Only the END is dropped; the ELSE or ELSIF stays and continues the same
                // conditional.
                if (annotation.getAnnotationArtifact() == next.getAnnotationArtifact().getParent()) {
                    toRemove.add(annotation);
                }
            }
            // An ELSE/ELSIF that reopens an earlier branch of the chain the END just closed; the
            // chain goes on from the END's own branch.
            if (annotation.getKind() == Annotation.Kind.END && (next.getKind() == Annotation.Kind.ELSE || next.getKind() == Annotation.Kind.ELSIF)) {
                AnnotationArtifact branch = annotation.getAnnotationArtifact();
                // Climbs the else chain from the END's branch until it reaches the next
                // annotation's artifact or leaves the chain. Example: the END of else C (parent
                // else B, whose parent is A) followed by an ELSE of B climbs C to B, matches, and
                // since B is not C that ELSE is dropped.
                while (branch instanceof ElseAnnotationArtifact && branch != next.getAnnotationArtifact()) {
                    branch = branch.getParent();
                }
                if (branch == next.getAnnotationArtifact() && branch != annotation.getAnnotationArtifact()) {
                    toRemove.add(next);
                }
            }
            // The END of an else branch already closes its parent conditional.
            if (annotation.getKind() == Annotation.Kind.END && next.getKind() == Annotation.Kind.END) {
                // The second END is dropped when the first closes an else branch whose parent is
                // the second END's artifact.
                if (annotation.getAnnotationArtifact() instanceof ElseAnnotationArtifact
                        && annotation.getAnnotationArtifact().getParent() == next.getAnnotationArtifact()
                        && next.getAnnotationArtifact() == annotation.getAnnotationArtifact().getParent()) {
                    toRemove.add(next);
                }
            }
        }
        // Removal happens after the scan so the indices stay valid during the loop; an annotation
        // marked by several rules is still removed.
        annotations.removeAll(toRemove);
        // Repeat until no further annotations can be removed.
        if (!toRemove.isEmpty()) {
            // Every non-empty pass shortens the list, so the recursion ends.
            annotations = process(annotations);
        }
        return annotations;
    }

    /**
     * True at the first artifact whose whole span [pos, endPos] lies inside [from, to].
     */
    private static boolean containsArtifacts(Artifact artifactTree, int from, int to) {
        ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifactTree);
        while (it.hasNext()) {
            Artifact a = it.next();
            int pos = JDTArtifactPositions.getPos(a);
            int endPos = JDTArtifactPositions.getEndPos(a);
            if (from <= pos && to >= endPos) {
                return true;
            }
            if (endPos < from) {
                // Skips the subtree of an artifact that ends before the range starts.
                it.skipChildren();
            }
            if (pos > to) {
                return false;
            }
        }
        return false;
    }

    /**
     * True when a block or expression starts before from and ends inside the range. Example: for a
     * block spanning 10 to 50, the range 30 to 60 gives true, but 5 to 60 does not.
     */
    private static boolean goesOverEndOfBlock(Artifact artifactTree, int from, int to) {
        ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(artifactTree);
        while (it.hasNext()) {
            Artifact a = it.next();
            int pos = JDTArtifactPositions.getPos(a);
            int endPos = JDTArtifactPositions.getEndPos(a);
            // The strict from > pos and endPos > from require the block or expression to start
            // before the range and end inside it.
            if ((JDTArtifactTypes.isBlock(a) || JDTArtifactTypes.isExpression(a)) && from > pos && endPos > from && to >= endPos) {
                return true;
            }
            if (endPos < from) {
                it.skipChildren();
            }
            if (pos > to) {
                return false;
            }
        }
        return false;
    }

}
