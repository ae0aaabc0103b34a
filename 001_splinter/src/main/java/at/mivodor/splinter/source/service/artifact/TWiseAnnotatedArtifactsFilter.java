/*
 * Collects, from what an ArtifactTreeIterator yields over the input, the artifacts whose presents
 * condition has a minimal strength of at least t, measured as the size of its smallest solution.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TWiseAnnotatedArtifactsFilter implements IFilter<Collection<Artifact>> {
	private int t;

	public TWiseAnnotatedArtifactsFilter(int t) {
		// Because t is at least 1, artifacts with True, False or unsolvable conditions (strength
		// 0) never pass.
		if (t < 1) {
			throw new IllegalArgumentException();
		}

		this.t = t;
	}

	@Override
	public Collection<Artifact> process(Collection<Artifact> input) {
		Set<Artifact> tWiseAnnotated = new HashSet<>();
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(input);
		while (it.hasNext()) {
			Artifact a = it.next();
			Clause pc = a.getPresentsCondition();
			if (getMinimalTStrength(pc) >= t) {
				tWiseAnnotated.add(a);
				// Once an artifact qualifies, its children are skipped so they are not added on
				// their own. Example: t = 2 and solutions of sizes 2 and 3 give strength 2, which
				// qualifies.
				it.skipChildren();
			}
		}
		return tWiseAnnotated;
	}

	private int getMinimalTStrength(Clause clause) {
		if (clause == True.getInstance() || clause == False.getInstance()) {
			return 0;
		}
		Set<Product> solutions = clause.getSolutions();
		if (solutions.isEmpty()) {
			return 0;
		}

		int min = Integer.MAX_VALUE;
		for (Product p : solutions) {
			if (p.size() < min) {
				min = p.size();
			}
		}

		return min;
	}

}
