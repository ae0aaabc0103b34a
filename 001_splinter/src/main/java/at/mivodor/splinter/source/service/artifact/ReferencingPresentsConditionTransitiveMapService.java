package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Spreads conditions along references until no new root is added to the map.
 */
public class ReferencingPresentsConditionTransitiveMapService
		implements IService<Map<Artifact, Collection<Clause>>, Collection<Artifact>> {

	private Map<Artifact, Collection<Clause>> presentsConditions;

	public ReferencingPresentsConditionTransitiveMapService(Map<Artifact, Collection<Clause>> presentsConditions) {
		this.presentsConditions = presentsConditions;
	}

	@Override
	public Map<Artifact, Collection<Clause>> process(Collection<Artifact> artifacts) {

		Map<Artifact, Collection<Clause>> transtivePresentsConditions = new HashMap<>();
		// The copy shares the value collections of the given map, so the addAll below also grows
		// the caller's sets.
		transtivePresentsConditions.putAll(presentsConditions);

		int lastSize = 0;

		// The loop stops once a pass adds no new root key; growth of condition sets alone does not
		// trigger another pass, so chains longer than one pass can stay incomplete.
		while (lastSize != transtivePresentsConditions.size()) {
			lastSize = transtivePresentsConditions.size();
			for (Artifact a : artifacts) {
				Artifact root = new RootService<Artifact>().process(a);
				Collection<Clause> conditions = transtivePresentsConditions.get(root);
				if (conditions == null) {
					conditions = new HashSet<>();
					transtivePresentsConditions.put(root, conditions);
				}

				ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(a);
				while (it.hasNext()) {
					Artifact arti = it.next();
					for (ArtifactCrossReference ref : arti.getReferences()) {
						Artifact targetRoot = new RootService<Artifact>().process(ref.getTarget());
						Collection<Clause> targetConditions = transtivePresentsConditions.get(targetRoot);
						if (targetConditions != null) {
							conditions.addAll(targetConditions);
						}
					}
				}
			}
		}

		return transtivePresentsConditions;
	}

}
