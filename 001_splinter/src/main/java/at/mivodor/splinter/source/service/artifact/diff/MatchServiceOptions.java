package at.mivodor.splinter.source.service.artifact.diff;

/**
 * Provides configuration for matching services.
 */
public class MatchServiceOptions {
    /**
     * Default match options.
     */
    public static final MatchServiceOptions DEFAUL_MATCH_OPTIONS = new MatchServiceOptions(10, 25, 25);

    /* Options passed to the services. */
    private final double childCountThreshold;
    private final double childSimilarityThreshold;
    private final double matchRatioThreshold;

    /**
     * Creates a new MatchServiceOptions instance with the specified configuration values.
     *
     * @param childCountThreshold
     *            Minimum number of child artifacts an artifact needs to be matched directly.
     * @param childSimilarityThreshold
     *            Value indicating the percentage of matching child values.
     * @param matchRatioThreshold
     *            Value indicating the percentage of matching ASTs.
     */
    public MatchServiceOptions(final double childCountThreshold, final double childSimilarityThreshold,
            final double matchRatioThreshold) {
        this.childCountThreshold = childCountThreshold;
        this.childSimilarityThreshold = childSimilarityThreshold;
        this.matchRatioThreshold = matchRatioThreshold;

    }

    /**
     * Returns the minimum number of child artifacts an artifact needs to be matched directly.
     *
     * @return The child count threshold.
     */
    public double getChildCountThreshold() {
        return this.childCountThreshold;
    }

    /**
     * Returns the value indicating the percentage of matching child values.
     *
     * @return The child similarity threshold.
     */
    public double getChildSimilarityThreshold() {
        return this.childSimilarityThreshold;
    }

    /**
     * Returns the value indicating the percentage of matching ASTs.
     *
     * @return The match ration threshold.
     */
    public double getMatchRatioThreshold() {
        return this.matchRatioThreshold;
    }
}
