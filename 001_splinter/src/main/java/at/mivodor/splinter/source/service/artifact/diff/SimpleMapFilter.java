/*
 * Pairs mapTo trees with input trees by id and returns copies of the mapTo side that contain only
 * the matched nodes. Each copy keeps its source's annotation and stores the matched input node
 * under OTHER_PROP. SimpleMapAnnotationsService reads that property to transfer annotations.
 * Unmatched nodes, together with everything beneath them, are left out of the copies.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SimpleMapFilter implements IFilter<Set<Artifact>> {

    /**
     * Property key under which each clone references its matched right-hand artifact.
     */
    public static final String OTHER_PROP = "otherArtifact";
    private Set<Artifact> mapTo;
    
    public SimpleMapFilter(Set<Artifact> mapTo) {
        this.mapTo = mapTo;
    }
    
    public static Set<Artifact> process(Collection<Artifact> mapTo, Set<Artifact> map) {
        Set<Artifact> mapToset = new HashSet<>();
        mapToset.addAll(mapTo);
        SimpleMapFilter mapFilter = new SimpleMapFilter(mapToset);
        return mapFilter.process(map);
    }
    
    /**
     * A single input root yields at most one matched top-level entry. The result is that root's
     * clone, or null when no mapTo root has its id.
     */
    public static Artifact process(Collection<Artifact> mapTo, Artifact map) {
        Set<Artifact> mapset = new HashSet<>();
        mapset.add(map);
        Set<Artifact> mapped = process(mapTo, mapset);
        if (mapped.isEmpty())
            return null;
        else
            return mapped.iterator().next();
    }

    @Override
    public Set<Artifact> process(Set<Artifact> input) {
        Set<Artifact> mapped = new HashSet<>();
        SimpleMatchService matchService = new SimpleMatchService(mapTo);
        Set<MatchArtifact<Artifact>> matches = matchService.process(input);
        for (MatchArtifact<Artifact> match : matches) {
            if (match.isMatched()) {
                mapped.add(processTree(match));
            }
        }
        return mapped;
    }

    private Artifact processTree(MatchArtifact<Artifact> match) {
        Artifact a = match.getLeftArtifact();
        @SuppressWarnings("unchecked")
        Artifact clone = a.cloneArtifact();
        clone.setAnnotation(a.getAnnotation());
        clone.putProperty(OTHER_PROP, match.getRightArtifact());
        processTree(match, clone);
        return clone;
    }
    
    private void processTree(MatchArtifact<Artifact> match, Artifact parent) {
        for (MatchArtifact<Artifact> childMAtch : match.getChildren()) {
            if (childMAtch.isMatched()) {
                // Only matched children are cloned and recursed into, so an unmatched child drops
                // its whole subtree from the copy.
                Artifact clone = childMAtch.getLeftArtifact().clone(parent);
                clone.setAnnotation(childMAtch.getLeftArtifact().getAnnotation());
                clone.putProperty(OTHER_PROP, childMAtch.getRightArtifact());
                processTree(childMAtch, clone);
            }
        }
    }

}
