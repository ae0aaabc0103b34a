/*
 * Pairs the nodes of left and right artifact trees into trees of MatchArtifact nodes. It starts
 * from the pairing that SimpleMatchService makes. It then repeatedly pairs left-only and
 * right-only subtrees that share an id, are large enough and have similar enough children: first
 * inside each matched root, then across all roots. moveToRight turns each such pair into matched
 * nodes under the right side's parent. Between those passes, unmatched roots are paired by running
 * a full nested match on each left/right pair and keeping the best ratio, and a last pass re-pairs
 * leftover children of every matched node.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.artifact.CountArtifactService;
import at.mivodor.utils.iterator.IteratorType;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MatchService implements IMatchService {
    /**
     * Left-side artifacts, given to SimpleMatchService at the start of every process call;
     * together with options they are the only state kept, so one instance can process several
     * right collections.
     */
    private Collection<Artifact> left;
    /**
     * Thresholds for direct subtree matching (child count and child similarity) and for pairing
     * unmatched roots (match ratio).
     */
    private MatchServiceOptions options;

    /**
     * Uses MatchServiceOptions.DEFAUL_MATCH_OPTIONS, which sets a child count threshold of 10 and
     * child similarity and match ratio thresholds of 25.
     */
    public MatchService(final Collection<Artifact> left) {
        this(left, MatchServiceOptions.DEFAUL_MATCH_OPTIONS);
    }

    public MatchService(final Collection<Artifact> left, final MatchServiceOptions options) {
        this.left = left;
        this.options = options;
    }

    /**
     * Wraps each artifact in a one-element list and matches with the default options; the root
     * pairing step in process calls this for every left/right root pair, so that nested match uses
     * the defaults rather than this instance's options.
     */
    public static Set<MatchArtifact<Artifact>> process(final Artifact left, final Artifact right) {
        final List<Artifact> lList = new LinkedList<>();
        lList.add(left);
        final List<Artifact> rList = new LinkedList<>();
        rList.add(right);
        return new MatchService(lList).process(rList);
    }

    /**
     * Same single-artifact wrapping, with thresholds chosen by the caller.
     */
    public static Set<MatchArtifact<Artifact>> process(final Artifact left, final Artifact right,
            final MatchServiceOptions options) {
        final List<Artifact> lList = new LinkedList<>();
        lList.add(left);
        final List<Artifact> rList = new LinkedList<>();
        rList.add(right);
        return new MatchService(lList, options).process(rList);
    }

    public static Set<MatchArtifact<Artifact>> process(final Collection<Artifact> left,
            final Collection<Artifact> right) {
        return new MatchService(left).process(right);
    }

    public static Set<MatchArtifact<Artifact>> process(final Collection<Artifact> left,
            final Collection<Artifact> right, final MatchServiceOptions options) {
        return new MatchService(left, options).process(right);
    }

    @Override
    public Set<MatchArtifact<Artifact>> process(final Collection<Artifact> right) {
        final SimpleMatchService simpleMatchService = new SimpleMatchService(this.left);
        final Set<MatchArtifact<Artifact>> simpleMatches = simpleMatchService.process(right);
        // First pass: only roots that SimpleMatchService already paired are searched, and only
        // within their own subtree, so a left-only node here can only be paired with a right-only
        // node under the same root.
        for(final MatchArtifact<Artifact> simpleMatch : simpleMatches){
            if(!simpleMatch.isMatched()){
                continue;
            }
            boolean matchedSomthing = true;
            // getUnmatchedLeft stops descending at each unmatched node with a left artifact, so
            // these sets hold only the topmost left-only and right-only nodes; their descendants
            // are reached through the tree iterators below.
            Set<MatchArtifact<Artifact>> onlyLeft = this.getUnmatchedLeft(simpleMatch);
            Set<MatchArtifact<Artifact>> onlyRight = this.getUnmatchedRight(simpleMatch);
            // Repeats until a full pass over the left-only nodes pairs nothing, because each
            // pairing reshapes the tree and can expose new left-only or right-only nodes.
            while (matchedSomthing) {
                matchedSomthing = false;

                // Once either side has nothing unmatched left, this root is done.
                if (onlyLeft.isEmpty() || onlyRight.isEmpty()) {
                    break;
                }

                final ArtifactTreeIterator<MatchArtifact<Artifact>> leftIt = new ArtifactTreeIterator<>(onlyLeft,
                        IteratorType.BFS);
                while (leftIt.hasNext()) {
                    final MatchArtifact<Artifact> leftMatch = leftIt.next();
                    /*
                     * Only unmatched, non-property artifacts with enough children are matched directly.
                     */
                    final Artifact la = leftMatch.getLeftArtifact();
                    // CountArtifactService gives the size compared with the child count threshold;
                    // with the default of 10, a node counting 9 is skipped, but its children are
                    // still visited by the iterator.
                    final int lCount = new CountArtifactService<>().process(la);
                    if (la == null || leftMatch.isMatched()
                            || !(lCount >= this.options.getChildCountThreshold())
                            || la instanceof PropertyArtifact) {
                        continue;
                    }
                    // Every right-only node that passes the same filters, has an equal id and
                    // reaches the child similarity threshold becomes a candidate; a candidate
                    // wraps the left and right nodes and keeps the similarity for getBestMatch.
                    final Set<MatchArtifact<MatchArtifact<Artifact>>> candidates = new HashSet<>();
                    final ArtifactTreeIterator<MatchArtifact<Artifact>> rightIt = new ArtifactTreeIterator<>(onlyRight,
                            IteratorType.BFS);
                    while (rightIt.hasNext()) {
                        final MatchArtifact<Artifact> rigthMatch = rightIt.next();
                        final Artifact ra = rigthMatch.getRightArtifact();
                        final int rCount = new CountArtifactService<>().process(ra);
                        if (ra == null || rigthMatch.isMatched()
                                || !(rCount >= this.options.getChildCountThreshold())
                                || ra instanceof PropertyArtifact) {
                            continue;
                        }
                        /*
                         * Only artifacts with the same id are candidates.
                         */
                        if (!la.getId().equals(ra.getId())) {
                            continue;
                        }

                        // With the default threshold of 25, a child similarity of 30 makes a
                        // candidate and one of 20 does not.
                        final double childSimilarity = new ChildSimilarityService(la).process(ra);
                        if (childSimilarity >= this.options.getChildSimilarityThreshold()) {
                            candidates.add(new MatchArtifact<>(null, leftMatch, rigthMatch, childSimilarity));
                        }
                    }

                    if (!candidates.isEmpty()) {
                        /*
                         * There were some candidates -> find the one which is built out of the same
                         * children.
                         */
                        final MatchArtifact<Artifact> bestMatch = this.getBestMatch(candidates);
                        /*
                         * Match the nodes and all of their children.
                         */
                        this.moveToRight(leftMatch, bestMatch, simpleMatches);
                        /*
                         * This element was now matched to another element. -> we need to reset the
                         * iterator
                         */
                        matchedSomthing = true;
                        // The left node's subtree was consumed by moveToRight, so its children are
                        // not visited again.
                        leftIt.skipChildren();
                        // Refreshed at once so the right nodes just consumed are not offered to
                        // the next left node; onlyLeft is refreshed only after the pass.
                        onlyRight = this.getUnmatchedRight(simpleMatch);
                    }
                }

                /*
                 * Something has changes -> update the onlyLEft and onlyRight Matches.
                 */
                onlyLeft = this.getUnmatchedLeft(simpleMatch);
                onlyRight = this.getUnmatchedRight(simpleMatch);
            }
        }

        // Second pass: the roots that stayed wholly unmatched, taken from the top level of the
        // root set only.
        Set<MatchArtifact<Artifact>> unMatchedLeft = this.getUnmatchedLeftRoots(simpleMatches);
        Set<MatchArtifact<Artifact>> unMatchedRight = this.getUnmatchedRightRoots(simpleMatches);
        /*
         * If there is more than one root on either side, try to match the roots with each other.
         */
        if (unMatchedLeft.size() > 1 || unMatchedRight.size() > 1) {
            for (final MatchArtifact<Artifact> unLeft : unMatchedLeft) {
                Set<MatchArtifact<Artifact>> bestMatches = null;
                MatchArtifact<Artifact> bestRight = null;
                // Starts at 0 and the comparison below is strict, so a right root is only chosen
                // for a positive ratio, and among equal ratios the first in set iteration order
                // wins.
                double bestMatchRation = 0;
                final Artifact la = unLeft.getLeftArtifact();
                for (final MatchArtifact<Artifact> unRight : unMatchedRight) {
                    final Artifact ra = unRight.getRightArtifact();
                    // Runs a complete nested match of the two roots with the default options, then
                    // scores it with MatchRationService.
                    final Set<MatchArtifact<Artifact>> matches = MatchService.process(la, ra);
                    final double matchRation = new MatchRationService().process(matches);

                    if (bestMatchRation < matchRation) {
                        bestMatchRation = matchRation;
                        bestMatches = matches;
                        bestRight = unRight;
                    }
                }
                // With the default threshold of 25, ratios of 10, 40 and 30 for three right roots
                // pick the second, and since 40 >= 25 both unmatched roots are replaced by the
                // nested match's roots.
                if (bestMatchRation >= this.options.getMatchRatioThreshold()) {
                    /*
                     * To match the roots we compare them with each other and if they are within a
                     * specified match ration range, remove them from the root set and add the left match
                     * to it.
                     */
                    simpleMatches.remove(unLeft);
                    // A right root is paired only once.
                    simpleMatches.remove(bestRight);
                    // Removing the chosen right root here keeps later left roots from pairing with
                    // it again.
                    unMatchedRight.remove(bestRight);
                    /*
                     * A new possible root was added -> update the available roots.
                     */
                    simpleMatches.addAll(bestMatches);
                }
            }
        }

        // Third pass: the same subtree matching as the first, but over every root, matched or not,
        // so left-only and right-only subtrees under different roots can be paired.
        boolean matchedSomthing = true;
        Set<MatchArtifact<Artifact>> onlyLeft = this.getUnmatchedLeft(simpleMatches);
        Set<MatchArtifact<Artifact>> onlyRight = this.getUnmatchedRight(simpleMatches);
        while (matchedSomthing) {
            matchedSomthing = false;

            // Returning here when either side has no unmatched node also skips the child
            // re-pairing pass below.
            if (onlyLeft.isEmpty() || onlyRight.isEmpty()) {
                return simpleMatches;
            }

            final ArtifactTreeIterator<MatchArtifact<Artifact>> leftIt = new ArtifactTreeIterator<>(onlyLeft,
                    IteratorType.BFS);
            while (leftIt.hasNext()) {
                final MatchArtifact<Artifact> leftMatch = leftIt.next();
                /*
                 * Only unmatched, non-property artifacts with enough children are matched directly.
                 */
                final Artifact la = leftMatch.getLeftArtifact();
                final int lCount = new CountArtifactService<>().process(la);
                if (la == null || leftMatch.isMatched()
                        || !(lCount >= this.options.getChildCountThreshold()) || la instanceof PropertyArtifact) {
                    continue;
                }
                final Set<MatchArtifact<MatchArtifact<Artifact>>> candidates = new HashSet<>();
                final ArtifactTreeIterator<MatchArtifact<Artifact>> rightIt = new ArtifactTreeIterator<>(onlyRight,
                        IteratorType.BFS);
                while (rightIt.hasNext()) {
                    final MatchArtifact<Artifact> rigthMatch = rightIt.next();
                    final Artifact ra = rigthMatch.getRightArtifact();
                    final int rCount = new CountArtifactService<>().process(ra);
                    if (ra == null || rigthMatch.isMatched()
                            || !(rCount >= this.options.getChildCountThreshold()) || ra instanceof PropertyArtifact) {
                        continue;
                    }
                    if (!la.getId().equals(ra.getId())) {
                        continue;
                    }

                    final double childSimilarity = new ChildSimilarityService(la).process(ra);
                    if (childSimilarity >= this.options.getChildSimilarityThreshold()) {
                        candidates.add(new MatchArtifact<>(null, leftMatch, rigthMatch, childSimilarity));
                    }
                }

                if (!candidates.isEmpty()) {
                    /*
                     * There were some candidates -> find the one which is built out of the same children.
                     */
                    final MatchArtifact<Artifact> bestMatch = this.getBestMatch(candidates);
                    /*
                     * Match the nodes and all of their children.
                     */
                    final MatchArtifact<Artifact> moved = this.moveToRight(leftMatch, bestMatch, simpleMatches);
                    /*
                     * The moved match may be a root, so remove it from the root set.
                     */
                    simpleMatches.remove(moved);
                    /*
                     * This element was now matched to another element. -> we need to reset the iterator
                     */
                    matchedSomthing = true;
                    leftIt.skipChildren();

                    onlyRight = this.getUnmatchedRight(simpleMatches);
                }
            }

            /*
             * Something has changed -> update the onlyLeft and onlyRight matches.
             */
            onlyLeft = this.getUnmatchedLeft(simpleMatches);
            onlyRight = this.getUnmatchedRight(simpleMatches);
        }
        // Last pass: visits every node of every root tree, and for each matched node runs
        // SimpleMatchService again on just its direct children that are left-only and right-only.
        final ArtifactTreeIterator<MatchArtifact<Artifact>> matchIt = new ArtifactTreeIterator<>(simpleMatches);
        while (matchIt.hasNext()) {
            final MatchArtifact<Artifact> match = matchIt.next();
            if (!match.isMatched()) {
                continue;
            }
            final Set<Artifact> onLeft = this.getUnmatchedLeftArtifacts(match.getChildren());
            final Set<Artifact> onRight = this.getUnmatchedRightArtifacts(match.getChildren());
            final Set<MatchArtifact<Artifact>> subMatches = SimpleMatchService.process(onLeft, onRight);
            for (final MatchArtifact<Artifact> subMatch : subMatches) {
                if (!subMatch.isMatched()) {
                    continue;
                }
                // The sub match refers to artifacts, so the child nodes holding them are found by
                // identity; a pair is replaced only when both nodes are direct children of this
                // node.
                final MatchArtifact<Artifact> leftMatch = this.getLeftMatch(match.getChildren(),
                        subMatch.getLeftArtifact());
                final MatchArtifact<Artifact> rightMatch = this.getRightMatch(match.getChildren(),
                        subMatch.getRightArtifact());

                /*
                 * Both a left-only and a right-only child are needed to replace them by the sub match.
                 */
                if (leftMatch == null || rightMatch == null) {
                    continue;
                }
                // The new sub match takes the position the right-only child held, then both old
                // children are removed.
                final int index = match.getChildren().indexOf(rightMatch);
                match.addChild(subMatch, index);
                subMatch.setParent(match);
                match.removeChild(leftMatch);
                match.removeChild(rightMatch);
            }
        }
        return simpleMatches;
    }

    /**
     * Picks the right node among the candidates: highest child similarity first, then the shortest
     * walk until the two nodes' ancestors meet, then the highest path similarity. The comparisons
     * are strict, so on a full tie the candidate met first in the HashSet's order is kept.
     * Example: (40, path 2) and (40, path 1) give the second; (40, 1, path similarity 50) and (40,
     * 1, 80) give the latter.
     */
    private MatchArtifact<Artifact> getBestMatch(final Set<MatchArtifact<MatchArtifact<Artifact>>> candidates) {
        MatchArtifact<Artifact> bestMatch = null;
        double bestChildSimilarity = 0;
        int bestPath = Integer.MAX_VALUE;
        double bestPathSimilarity = 0;

        for (final MatchArtifact<MatchArtifact<Artifact>> candidate : candidates) {
            final int path = this.pathTillParentsMatch(candidate.getLeftArtifact(), candidate.getRightArtifact());

            final double pathSimilarity = new PathSimilarityService(candidate.getLeftArtifact().getLeftArtifact())
                    .process(candidate.getRightArtifact().getRightArtifact());

            if (bestChildSimilarity < candidate.getSimilarity() || (bestChildSimilarity == candidate.getSimilarity()
                    && (bestPath > path || (bestPath == path && bestPathSimilarity < pathSimilarity)))) {
                bestChildSimilarity = candidate.getSimilarity();
                bestPath = path;
                bestPathSimilarity = pathSimilarity;
                bestMatch = candidate.getRightArtifact();
            }
        }
        return bestMatch;
    }

    /**
     * Counts steps up both parent chains in lockstep until they reach the same node, and returns 0
     * when the parents already are the same, including both null. Example: different parents
     * sharing one grandparent give 2. If one chain ends first, the count reached so far is
     * returned.
     */
    private int pathTillParentsMatch(final MatchArtifact<Artifact> left, final MatchArtifact<Artifact> right) {
        MatchArtifact<Artifact> leftParent = left.getParent();
        MatchArtifact<Artifact> rightParent = right.getParent();

        if (leftParent == rightParent) {
            return 0;
        }

        int path = 1;
        while (leftParent != null && rightParent != null && rightParent != leftParent) {
            leftParent = leftParent.getParent();
            rightParent = rightParent.getParent();
            path++;
        }

        return path;
    }

    /**
     * Turns the left-only node leftMatch and the right-only node rightMatch into matched nodes
     * placed where rightMatch was, and detaches leftMatch from its left parent. It then climbs
     * both parent chains while the parents can be merged, and returns the topmost left node
     * consumed.
     */
    private MatchArtifact<Artifact> moveToRight(MatchArtifact<Artifact> leftMatch,
            MatchArtifact<Artifact> rightMatch, final Set<MatchArtifact<Artifact>> roots) {
        /*
         * The move of leftMatch is to rightMatch to match leftMatch i.e. the leftMatch is "saved".
         */
        MatchArtifact<Artifact> parent = rightMatch.getParent();
        MatchArtifact<Artifact> leftParent = leftMatch.getParent();

        /*
         * the tree needs to be deep copied, therefor the simple match service is executed.
         */
        final Set<MatchArtifact<Artifact>> simpleMatches = SimpleMatchService.process(leftMatch.getLeftArtifact(),
                rightMatch.getRightArtifact());
        /*
         * We deep copied the tree -> update similarity values.
         */
        final ArtifactTreeIterator<MatchArtifact<Artifact>> it = new ArtifactTreeIterator<>(simpleMatches);
        while (it.hasNext()) {
            final MatchArtifact<Artifact> match = it.next();
            if (!match.isMatched()) {
                continue;
            }
            final double similarity = new SimilarityService(match.getLeftArtifact()).process(match.getRightArtifact());
            match.setSimilarity(similarity);
        }
        // A right root has no parent: the new matches take its place in the root set.
        if (parent == null) {
            roots.remove(rightMatch);
            roots.addAll(simpleMatches);
            // For a right root, the left node is still detached from its parent, but no upward
            // merge is attempted.
            if (leftParent != null) {
                leftParent.removeChild(leftMatch);
            }
            return leftMatch;
        }
        // Each new match is inserted at the index rightMatch held, and rightMatch is removed only
        // afterwards, so the new nodes take its place among its siblings.
        int index = parent.getChildren().indexOf(rightMatch);
        /*
         * Add the leftMatches to the right side.
         */
        for (final MatchArtifact<Artifact> match : simpleMatches) {
            parent.addChild(match, index);
            match.setParent(parent);
        }

        /*
         * Remove the old matches.
         */
        if (parent != null) {
            parent.removeChild(rightMatch);
        }
        if (leftParent != null) {
            leftParent.removeChild(leftMatch);
        }
        /*
         * Move list of blocks/method declarations etc. down in the hierarchy unsing the parent.
         */
        while (parent != null && leftParent != null && !leftParent.isMatched() && leftParent.getLeftArtifact() != null
                && !parent.isMatched() && (parent.getRightArtifact() != null)
                && parent.getRightArtifact().getClass() == leftParent.getLeftArtifact().getClass()
                        && ((parent.getRightArtifact() instanceof PropertyArtifact
                                && parent.getRightArtifact().getId().equals(leftParent.getLeftArtifact().getId())
                                && parent.getRightArtifact().getType().equals(leftParent.getLeftArtifact().getType()))
                                || (!(parent.getRightArtifact() instanceof PropertyArtifact)
                                        && parent.getRightArtifact().getType().equals(leftParent.getLeftArtifact().getType())))) {
            // The loop merges only while both parents are unmatched, the left one has a left
            // artifact and the right one a right artifact, both of the same class and type, and
            // for PropertyArtifact also of the same id. The right parent then takes the left
            // artifact, gets its similarity recomputed and receives the left parent's children.
            parent.setLeftArtifact(leftParent.getLeftArtifact());
            final double similarity = new SimilarityService(parent.getLeftArtifact())
                    .process(parent.getRightArtifact());
            parent.setSimilarity(similarity);

            final List<MatchArtifact<Artifact>> leftChildren = leftParent.getChildren();
            // The children are taken from last to first and each is inserted at the same position,
            // index + 1, so they keep their order relative to each other.
            for (int i = leftChildren.size() - 1; i >= 0; i--) {
                final MatchArtifact<Artifact> leftChild = leftChildren.get(i);
                parent.addChild(leftChild, index + 1);
                leftChild.setParent(parent);
            }

            // Steps one level up on both sides; the new left node is detached from its own parent,
            // as leftMatch was before the loop.
            leftMatch = leftParent;
            leftParent = leftParent.getParent();
            rightMatch = parent;
            parent = parent.getParent();

            if (parent != null) {
                index = parent.getChildren().indexOf(rightMatch);
            }
            if (leftParent != null) {
                leftParent.removeChild(leftMatch);
            }
        }
        /*
         * Test if the found right parent is contained in the leftParent hierarchy. If yes swap them to
         * restore the found right match path.
         */
        if (leftParent != null && parent != null) {
            // If the left chain holds a node that is a direct child of the right parent, that node
            // and the merged child swap places: the child standing for leftMatch and rightMatch
            // moves under leftParent, and the left-chain node takes its index under parent.
            MatchArtifact<Artifact> fromLeft = leftParent;
            while (fromLeft != null && fromLeft.getParent() != parent) {
                fromLeft = fromLeft.getParent();
            }
            if (fromLeft != null) {
                MatchArtifact<Artifact> childToReplace = null;
                for (final MatchArtifact<Artifact> child : parent.getChildren()) {
                    // Identity on both artifacts finds the node that now stands for the pair just
                    // merged.
                    if (child.getLeftArtifact() == leftMatch.getLeftArtifact()
                            && child.getRightArtifact() == rightMatch.getRightArtifact()) {
                        childToReplace = child;
                        break;
                    }
                }
                index = parent.getChildren().indexOf(childToReplace);
                parent.removeChild(childToReplace);
                parent.removeChild(fromLeft);
                leftParent.addChild(childToReplace);
                childToReplace.setParent(leftParent);
                // Two children were removed, so the saved index may lie beyond the list; in that
                // case the node is appended.
                if (parent.getChildren().size() >= index) {
                    parent.addChild(fromLeft, index);
                } else {
                    parent.addChild(fromLeft);
                }
                fromLeft.setParent(parent);
                return leftMatch;
            }
        }
        return leftMatch;
    }

    /**
     * Union over all given roots of their topmost left-only nodes.
     */
    private Set<MatchArtifact<Artifact>> getUnmatchedLeft(final Collection<MatchArtifact<Artifact>> simpleMatches) {
        final Set<MatchArtifact<Artifact>> onlyLeft = new HashSet<>();
        for (final MatchArtifact<Artifact> simpleMatch : simpleMatches) {
            onlyLeft.addAll(this.getUnmatchedLeft(simpleMatch));
        }
        return onlyLeft;
    }

    /**
     * Collects each unmatched node that has a left artifact and skips its children, so no node is
     * listed together with one of its descendants.
     */
    private Set<MatchArtifact<Artifact>> getUnmatchedLeft(final MatchArtifact<Artifact> simpleMatch) {
        final Set<MatchArtifact<Artifact>> onlyLeft = new HashSet<>();
        final ArtifactTreeIterator<MatchArtifact<Artifact>> it = new ArtifactTreeIterator<>(simpleMatch);
        while (it.hasNext()) {
            final MatchArtifact<Artifact> match = it.next();
            if (!match.isMatched() && match.getLeftArtifact() != null) {
                it.skipChildren();
                onlyLeft.add(match);
            }
        }
        return onlyLeft;
    }

    /**
     * Checks only the given nodes themselves, not their descendants.
     */
    private Set<MatchArtifact<Artifact>> getUnmatchedLeftRoots(final Collection<MatchArtifact<Artifact>> simpleMatches) {
        final Set<MatchArtifact<Artifact>> onlyLeft = new HashSet<>();
        for (final MatchArtifact<Artifact> simpleMatch : simpleMatches) {
            if (!simpleMatch.isMatched() && simpleMatch.getLeftArtifact() != null) {
                onlyLeft.add(simpleMatch);
            }
        }
        return onlyLeft;
    }

    /**
     * Left artifacts of the unmatched given nodes, collected as a set for SimpleMatchService.
     */
    private Set<Artifact> getUnmatchedLeftArtifacts(final Collection<MatchArtifact<Artifact>> matches) {
        final Set<MatchArtifact<Artifact>> onlyLeft = this.getUnmatchedLeftRoots(matches);
        final Set<Artifact> left = new HashSet<>();
        for (final MatchArtifact<Artifact> match : onlyLeft) {
            left.add(match.getLeftArtifact());
        }
        return left;
    }

    /**
     * Returns the first node whose left artifact is the same object, or null if none is found.
     */
    private MatchArtifact<Artifact> getLeftMatch(final List<MatchArtifact<Artifact>> matches, final Artifact leftArtifact) {
        for (final MatchArtifact<Artifact> match : matches) {
            if (match.getLeftArtifact() == leftArtifact) {
                return match;
            }
        }
        return null;
    }

    private Set<MatchArtifact<Artifact>> getUnmatchedRight(final Collection<MatchArtifact<Artifact>> simpleMatches) {
        final Set<MatchArtifact<Artifact>> onlyRight = new HashSet<>();
        for (final MatchArtifact<Artifact> simpleMatch : simpleMatches) {
            onlyRight.addAll(this.getUnmatchedRight(simpleMatch));
        }
        return onlyRight;
    }

    /**
     * Mirror of the left version, keyed on the right artifact.
     */
    private Set<MatchArtifact<Artifact>> getUnmatchedRight(final MatchArtifact<Artifact> simpleMatch) {
        final Set<MatchArtifact<Artifact>> onlyRight = new HashSet<>();
        final ArtifactTreeIterator<MatchArtifact<Artifact>> it = new ArtifactTreeIterator<>(simpleMatch);
        while (it.hasNext()) {
            final MatchArtifact<Artifact> match = it.next();
            if (!match.isMatched() && match.getRightArtifact() != null) {
                it.skipChildren();
                onlyRight.add(match);
            }
        }
        return onlyRight;
    }

    private Set<MatchArtifact<Artifact>> getUnmatchedRightRoots(final Collection<MatchArtifact<Artifact>> simpleMatches) {
        final Set<MatchArtifact<Artifact>> onlyRight = new HashSet<>();
        for (final MatchArtifact<Artifact> simpleMatch : simpleMatches) {
            if (!simpleMatch.isMatched() && simpleMatch.getRightArtifact() != null) {
                onlyRight.add(simpleMatch);
            }
        }
        return onlyRight;
    }

    private Set<Artifact> getUnmatchedRightArtifacts(final Collection<MatchArtifact<Artifact>> matches) {
        final Set<MatchArtifact<Artifact>> onlyRight = this.getUnmatchedRightRoots(matches);
        final Set<Artifact> right = new HashSet<>();
        for (final MatchArtifact<Artifact> match : onlyRight) {
            right.add(match.getRightArtifact());
        }
        return right;
    }

    /**
     * Returns the first node whose right artifact is the same object, or null if none is found.
     */
    private MatchArtifact<Artifact> getRightMatch(final List<MatchArtifact<Artifact>> matches, final Artifact rightArtifact) {
        for (final MatchArtifact<Artifact> match : matches) {
            if (match.getRightArtifact() == rightArtifact) {
                return match;
            }
        }
        return null;
    }
}
