/*
 * Groups the given artifacts by source type, asks each type's plugin for its analysis, and lets
 * that analysis build a dependency graph for its own group only. The entry points and types of
 * every per-type graph are then merged into one fresh graph. Subclasses supply the per-type graph
 * building and a per-reference variability check; the overloads without a feature model pass null
 * for it.
 */
package at.mivodor.splinter.source.artifacts.analysis;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Interface for implementing a Source Code Analysis for a specific Source Type
 *
 */
public abstract class SourceAnalysis {

  /**
   * Delegates with a null feature model, so implementations must accept a missing model.
   */
  public SystemDependecyGraph computeSystemDependecyGraph(Collection<Artifact> artifacts) {
    return computeSystemDependecyGraph(artifacts, null);
  }

  public abstract SystemDependecyGraph computeSystemDependecyGraph(Collection<Artifact> artifacts,
      FeatureModel fm);

  public static SystemDependecyGraph computeSystemDependecies(Collection<Artifact> artifacts) {
    return computeSystemDependecies(artifacts, null);
  }

  public static SystemDependecyGraph computeSystemDependecies(Collection<Artifact> artifacts,
      FeatureModel fm) {
    SystemDependecyGraph systemDependecyGraph = new SystemDependecyGraph();

    // Sets per type keep each artifact instance once, since Artifact does not override equals.
    Map<SourceType, Collection<Artifact>> artifactsByType = new HashMap<SourceType, Collection<Artifact>>();
    
    for (Artifact a : artifacts) {
      Collection<Artifact> typeArtifacts = artifactsByType.get(a.getSourceType());
      if (typeArtifacts == null) {
        typeArtifacts = new HashSet<>();
        artifactsByType.put(a.getSourceType(), typeArtifacts);
      }
      typeArtifacts.add(a);
    }
    
    for (Map.Entry<SourceType, Collection<Artifact>> entry : artifactsByType.entrySet()) {
      SourceType type = entry.getKey();
      
      // Types whose plugin has no analysis are skipped, so their artifacts add nothing to the
      // result.
      if (type.getSourcePlugin().getSourceAnalysis() == null)
       continue;
      
      SystemDependecyGraph sdg = type.getSourcePlugin().getSourceAnalysis().computeSystemDependecyGraph(entry.getValue(), fm);
      
      // Only entry points and types are copied; any other content of the per-type graph is not
      // merged.
      systemDependecyGraph.addEntryPoints(sdg.getEntryPoints());
      systemDependecyGraph.addTypes(sdg.getTypes());
    }
    
    return systemDependecyGraph;
  }

  public abstract boolean checkReferenceForVariabilitySafety(ArtifactCrossReference acr);

}
