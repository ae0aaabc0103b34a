/*
 * Pairs two collections of artifact trees by id and returns MatchArtifact trees describing the
 * pairing. Top-level artifacts are paired first; processTree then pairs their children one level
 * at a time. A node whose id finds no partner becomes a one-sided entry, and addLeft or addRight
 * mirror its whole subtree as one-sided entries too. Left artifacts that were never paired are
 * added after all right ones are handled.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SimpleMatchService implements IMatchService {

    /**
     * Left-hand trees fixed at construction; each process call matches a right-hand collection
     * against them.
     */
    private Collection<Artifact> left;
    
    public SimpleMatchService(Collection<Artifact> left) {
        this.left = left;
    }
    
    public static Set<MatchArtifact<Artifact>> process(Artifact left, Artifact right) {
        
        List<Artifact> lList = new LinkedList<Artifact>();
        lList.add(left);
        List<Artifact> rList = new LinkedList<Artifact>();
        rList.add(right);
        return new SimpleMatchService(lList).process(rList);
    }
    
    public static Set<MatchArtifact<Artifact>> process(Collection<Artifact> left, Collection<Artifact> right) {
        return new SimpleMatchService(left).process(right);
    }
    
    @Override
    public Set<MatchArtifact<Artifact>> process(Collection<Artifact> right) {
        Set<MatchArtifact<Artifact>> matches = new HashSet<>();
        Set<Artifact> leftUnmatched = new HashSet<>();
        leftUnmatched.addAll(left);
        // For each right artifact, the first unused left artifact with an equal id wins. For
        // example, with left {A:x} and right {B:x, C:x}, B pairs with A; A is then already
        // matched, so C becomes right-only.
        for (Artifact ra : right) {
            MatchArtifact<Artifact> match = null;
            // Find the left side that has the same id
            for (Artifact la : left) {
                if (!isAlreadyMatched(matches, la) && la.getId().equals(ra.getId())) {
                    match = processTree(la, ra);
                    leftUnmatched.remove(la);
                    break;
                }
            }
            
            if (match == null) { // if nothing was found add as lonely right element
                match = new MatchArtifact<>(null, null, ra);
                addRight(ra, match);
            }
            matches.add(match);
        }
        
        for (Artifact la : leftUnmatched) { // each remaining left side unmatched was removed
            MatchArtifact<Artifact> match = new MatchArtifact<>(null, la, null);
            addLeft(la, match);
            matches.add(match);
        }
        return matches;
    }
    
    /**
     * Root pairs get a null parent, and their children are filled in recursively beneath them.
     */
    private MatchArtifact<Artifact> processTree(Artifact la, Artifact ra) {
        MatchArtifact<Artifact> match = new MatchArtifact<>(null, la, ra);
        processTree(la, ra, match);
        return match;
    }
    
    private void processTree(Artifact la, Artifact ra, MatchArtifact<Artifact> parent) {
        Set<Artifact> leftUnmatched = new HashSet<>();
        leftUnmatched.addAll(la.getChildren());
        
        for (Artifact rChild : ra.getChildren()) {
            MatchArtifact<Artifact> match = null;
            for(Artifact lChild : la.getChildren()) {
                // Child entries are linked only through their parent argument, so
                // parent.getChildren() holds this level's pairs so far. That keeps one left child
                // from pairing with two right children that share an id.
                if (!isAlreadyMatched(parent.getChildren(), lChild) &&  lChild.getId().equals(rChild.getId())) {
                    match = new MatchArtifact<>(parent, lChild, rChild);
                    leftUnmatched.remove(lChild); // remove a el that are already matched
                    processTree(lChild, rChild, match);
                    break;
                }
            }
            if (match == null) {
                // if nothing was found add as lonely right element
                match = new MatchArtifact<>(parent, null, rChild);
                addRight(rChild, match);
            }
        }
        
        for (Artifact lChild : leftUnmatched) { // each remaining left side unmatched was removed
            MatchArtifact<Artifact> match = new MatchArtifact<>(parent, lChild, null);
            addLeft(lChild, match);
        }
    }
    
    /**
     * Every descendant gets an entry with a null left side, so the whole subtree appears in the
     * match tree as right-only; addLeft does the same for the left side.
     */
    private void addRight(Artifact ra, MatchArtifact<Artifact> parent) {
        for (Artifact rChild : ra.getChildren()) {
            MatchArtifact<Artifact> match = new MatchArtifact<>(parent, null, rChild);
            addRight(rChild, match);
        }
    }
    
    private void addLeft(Artifact la, MatchArtifact<Artifact> parent) {
        for (Artifact lChild : la.getChildren()) {
            MatchArtifact<Artifact> match = new MatchArtifact<>(parent, lChild, null);
            addLeft(lChild, match);
        }
    }
    
    /**
     * Compares by reference, not equals, against both sides of each entry. The scan is linear and
     * runs inside the nested id loops, so long sibling lists make matching slow.
     */
    private boolean isAlreadyMatched(Collection<MatchArtifact<Artifact>> matches, Artifact a) {
        for (MatchArtifact<Artifact> match : matches) {
            if (match.getLeftArtifact() == a || match.getRightArtifact() == a)
                return true;
        }
        return false;
    }

}
