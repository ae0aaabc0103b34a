/*
 * Records one assignment in the dependency graph: a written data usage, the usages read to produce
 * it, and an optional clause under which it happens. The two-argument constructor leaves the
 * condition null.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.Clause;

import java.util.List;

public class Assignment {

    private DataUsage target;
    private List<DataUsage> source;
    private Clause condition;

    public Assignment(DataUsage target, List<DataUsage> source) {
        this.target = target;
        this.source = source;
    }

    public Assignment(DataUsage target, List<DataUsage> source, Clause condition) {
        this.target = target;
        this.source = source;
        this.condition = condition;
    }

    public DataUsage getTarget() {
        return target;
    }

    public List<DataUsage> getSource() {
        return source;
    }

    public Clause getCondition() {
        return condition;
    }

    /**
     * True only when the usage copies a single reference: the target is WRITE_REF and the sole
     * source is READ_REF or CALL. For example, one READ_REF source gives true, but two sources
     * give false.
     */
    public boolean isTransferingReference() {
        if(source.size() != 1) {
            return false;
        }
        return target.getType() == DataUsageType.WRITE_REF && (source.get(0).getType() == DataUsageType.READ_REF || source.get(0).getType() == DataUsageType.CALL);
    }
}
