package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IService;

/**
 * Similarity of the id of a fixed left artifact to the id of a given right artifact, as a
 * percentage from 0 to 100: 100 for equal ids, otherwise 100 * (1 - edit distance / longer length).
 */
public class IDSimilarityService implements IService<Double, Artifact> {

	private Artifact left;

	public IDSimilarityService(final Artifact left) {
		this.left = left;
	}

	@Override
	public Double process(final Artifact right) {
		// A null id counts as the empty string, so two null ids give 100.
		final String l = this.left.getId() == null ? "" : this.left.getId();
		final String r = right.getId() == null ? "" : right.getId();
		if (l.equals(r)) {
			return 100.0;
		}
		// Levenshtein distance, one row at a time
		int[] row = new int[r.length() + 1];
		for (int j = 0; j <= r.length(); j++) {
			row[j] = j;
		}
		for (int i = 1; i <= l.length(); i++) {
			int diagonal = row[0];
			row[0] = i;
			for (int j = 1; j <= r.length(); j++) {
				int above = row[j];
				int cost = l.charAt(i - 1) == r.charAt(j - 1) ? 0 : 1;
				// row[j] + 1 is a deletion, row[j - 1] + 1 an insertion, diagonal + cost a
				// substitution or match; above keeps the old row[j] as the next diagonal.
				row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + cost);
				diagonal = above;
			}
		}
		// For "abc" and "abd": distance 1, longer length 3, so 66.67. Both empty returned 100
		// above, so the divisor is at least 1.
		return (100.0 * (1 - (double) row[r.length()] / Math.max(l.length(), r.length())));
	}
}
