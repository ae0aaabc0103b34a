/*
 * Walks every artifact in the given trees and collects each cross reference whose source can be
 * present while its target is absent. References are first filtered by the source plugin's
 * variability-safety check, and all of them are kept when the plugin has no analysis. For each
 * remaining reference the code builds "source condition AND NOT target condition", simplifies it,
 * and reports the reference if that formula has any solution, counted within the feature model
 * when one was given.
 */
package at.mivodor.splinter.source.service.artifact.analysis;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.analysis.SourceAnalysis;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IService;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Retrieves all references lying dead in case the program is configured with
 * features not contained in the feature model.
 * 
 */
public class FaultyReferenceService implements IService<Set<ArtifactCrossReference>, Collection<Artifact>> {

	/**
	 * Optional; when null, solutions are sought over all feature combinations instead of only
	 * those the model allows.
	 */
	private FeatureModel fm;

	public FaultyReferenceService() {
		this(null);
	}

	public FaultyReferenceService(FeatureModel fm) {
		this.fm = fm;
	}

	@Override
	public Set<ArtifactCrossReference> process(Collection<Artifact> input) {
		final Set<ArtifactCrossReference> problemArtifacts = new HashSet<>();
		ArtifactTreeIterator<Artifact> iterator = new ArtifactTreeIterator<Artifact>(input);
		while (iterator.hasNext()) {
			final Artifact artifact = iterator.next();
			final SourceAnalysis analysis = artifact.getSourceType().getSourcePlugin().getSourceAnalysis();
			for (ArtifactCrossReference ref : artifact.getReferences()) {
				if (analysis == null || analysis.checkReferenceForVariabilitySafety(ref)) {
					Artifact target = ref.getTarget();
					Clause presentsCondition = artifact.getPresentsCondition();
					Clause targetPresentsCondition = target.getPresentsCondition();
					// Skipping here avoids solving a formula whose negated half is always false
					// and so could never report the reference.
					if(targetPresentsCondition.equals(True.getInstance())) {
						// an unconditional target is always present
						continue;
					}
					if(hasFaultySolution(presentsCondition, targetPresentsCondition)) {
						problemArtifacts.add(ref);
					}
				}
			}
		}
		return problemArtifacts;
	}
	
	
	/**
	 * For example, source condition A and target condition A AND B give A AND NOT(A AND B), which
	 * is solved by A true and B false, so the reference is faulty; with target condition A alone
	 * there is no solution.
	 */
	private boolean hasFaultySolution(Clause presentsCondition, Clause targetPresentsCondition) {
		// source present while target absent
		Clause conjunction = new AndClause(presentsCondition, new NotClause(targetPresentsCondition));
		conjunction =ClauseSimplificationService.simlify(conjunction);
		if(fm==null) {
			return !conjunction.getSolutions().isEmpty();
		}else {
			return !conjunction.getSolutions(fm).isEmpty();
		}
		
		
	}
}
