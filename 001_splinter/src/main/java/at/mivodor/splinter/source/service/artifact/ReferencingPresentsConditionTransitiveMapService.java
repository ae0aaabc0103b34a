/*
 * Starts from a copy of the map given to the constructor, keyed by root. It then repeatedly lets
 * each input artifact's root absorb the condition sets of the roots its referenced targets belong
 * to. References on any artifact that the tree iterator yields from that input count.
 */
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
 * Spreads conditions along references until no condition set grows any more.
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
		// The value collections are copied, so the caller's sets stay as they are.
		for (Map.Entry<Artifact, Collection<Clause>> entry : presentsConditions.entrySet()) {
			transtivePresentsConditions.put(entry.getKey(), new HashSet<>(entry.getValue()));
		}

		// Sets only grow and only take clauses already in the map, so the passes end, and the last
		// pass changes nothing. Example: A references B, B references C, and C holds {x}; if A
		// comes first, pass one gives B {x}, pass two gives A {x}, and pass three adds nothing and
		// stops.
		boolean changed = true;

		while (changed) {
			changed = false;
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
						// A target whose root has no entry yet contributes nothing in this pass.
						if (targetConditions != null) {
							changed |= conditions.addAll(targetConditions);
						}
					}
				}
			}
		}

		return transtivePresentsConditions;
	}

}
