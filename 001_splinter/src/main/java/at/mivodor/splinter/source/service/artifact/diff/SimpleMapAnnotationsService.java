/*
 * Copies annotations from the mapTo artifact trees onto the id-matched nodes of the input trees.
 * SimpleMapFilter builds pruned clones of mapTo in which OTHER_PROP points at the matching input
 * node. Walking those clones and setting each referenced node's annotation transfers the
 * annotations. Input nodes under an unmatched ancestor are never reached and keep their own
 * annotations.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IUnaryService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class SimpleMapAnnotationsService implements IUnaryService<Set<Artifact>>{

    private Set<Artifact> mapTo;

    
    public SimpleMapAnnotationsService(Set<Artifact> mapTo) {
        this.mapTo = mapTo;
    }
    
    /**
     * mapTo is copied into a HashSet, so artifacts equal by equals collapse into one. The other
     * static overloads wrap single artifacts and end up here.
     */
    public static void process(Collection<Artifact> mapTo, Set<Artifact> map) {
        Set<Artifact> mapToset = new HashSet<>();
        mapToset.addAll(mapTo);
        SimpleMapAnnotationsService mapAnnotationsService = new SimpleMapAnnotationsService(mapToset);
        mapAnnotationsService.process(map);
    }
    
    public static void process(Collection<Artifact> mapTo, Artifact map) {
        Set<Artifact> mapset = new HashSet<>();
        mapset.add(map);
        process(mapTo, mapset);
    }
    
    public static void process(Artifact mapTo, Artifact map) {
        Set<Artifact> mapToSet = new HashSet<>();
        mapToSet.add(mapTo);
        process(mapToSet, map);
    }
    
    @Override
    public void process(Set<Artifact> input) {
        Set<Artifact> mapped = SimpleMapFilter.process(mapTo, input);
        ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(mapped);
        while(it.hasNext()) {
            Artifact a = it.next();
            Optional<Artifact> opt = a.getProperty(SimpleMapFilter.OTHER_PROP);
            if (opt.isPresent()) {
                Artifact otherArtifact = opt.get();
                // The clone's annotation was taken from the mapTo node, so the input node receives
                // exactly that annotation, and a null one clears it.
                otherArtifact.setAnnotation(a.getAnnotation());
            }
        }
        
    }

    
}
