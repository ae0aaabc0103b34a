/*
 * Selects an artifact when the smallest solution of its presents condition has exactly t members;
 * True, False and clauses with no solutions count as strength 0.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.False;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.artifacts.Artifact;

import java.util.Set;

public class TWiseAnnotatedArtifactService extends IArtifactSelectionService {
	private final int t;

	/**
	 * t is not checked here, so with 0 exactly the strength-0 artifacts are selected.
	 */
	public TWiseAnnotatedArtifactService(int t) {
		this.t = t;
	}

	public int getT() {
		return t;
	}

	@Override
	public boolean selectArtifact(Artifact a) {
		Clause pc = a.getPresentsCondition();
		if (getMinimalTStrength(pc) == t) {
			return true;
		}

		return false;
	}

	private int getMinimalTStrength(Clause clause) {
		if (clause == True.getInstance() || clause == False.getInstance()) {
			return 0;
		}
		Set<Product> solutions = clause.getSolutions();
		if (solutions.isEmpty()) {
			return 0;
		}

		// Example: solutions of sizes 3 and 2 give 2, so the artifact is selected only when t is
		// 2.
		int min = Integer.MAX_VALUE;
		for (Product p : solutions) {
			if (p.size() < min) {
				min = p.size();
			}
		}

		return min;
	}

}
