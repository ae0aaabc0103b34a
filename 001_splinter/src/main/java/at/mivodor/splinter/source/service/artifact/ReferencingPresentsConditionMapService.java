/*
 * Maps each input artifact's root to the presents conditions of the targets that artifact
 * references, leaving out True; artifacts that share a root merge into one set.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ReferencingPresentsConditionMapService
		implements IService<Map<Artifact, Collection<Clause>>, Collection<Artifact>> {

	@Override
	public Map<Artifact, Collection<Clause>> process(Collection<Artifact> artifacts) {
		Map<Artifact, Collection<Clause>> presentsConditions = new HashMap<>();

		for (Artifact a : artifacts) {
			Artifact root = new RootService<Artifact>().process(a);
			Collection<Clause> conditions = presentsConditions.get(root);
			// Every root gets an entry, so a root whose artifacts have no references, or only True
			// targets, maps to an empty set.
			if (conditions == null) {
				conditions = new HashSet<>();
				presentsConditions.put(root, conditions);
			}

			for (ArtifactCrossReference ref : a.getReferences()) {
				Clause cl = ref.getTarget().getPresentsCondition();
				// Compared by identity with the True singleton, so only that instance is skipped.
				if (cl != True.getInstance()) {
					conditions.add(cl);
				}
			}
		}

		return presentsConditions;
	}

}
