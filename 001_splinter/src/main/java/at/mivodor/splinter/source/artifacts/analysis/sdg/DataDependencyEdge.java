/*
 * Connects two data usages with a typed, conditional data dependency. It registers the edge with
 * both usages and both of their statements, so each side can find it. Edges are made only through
 * createDataDependency. That method reuses an existing edge with the same source usage, target
 * usage and type, and widens its condition instead of adding a duplicate. The type is derived from
 * the two usage kinds.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.OrClause;
import at.mivodor.splinter.source.service.clause.simplification.ClauseSimplificationService;

public class DataDependencyEdge extends SystemDependencyGraphEdge {

    private DataDependencyType type;
    private DataUsage sourceUsage;
    private DataUsage targetUsage;

    /**
     * Being private, it runs only from createDataDependency after the duplicate check.
     * Constructing the edge adds it to the outgoing and incoming lists of both usages and of their
     * statements.
     */
    private DataDependencyEdge(DataDependencyType type, DataUsage sourceUsage, DataUsage targetUsage, Clause condition) {
        super(sourceUsage.getStatement(), targetUsage.getStatement(), condition);
        this.type = type;
        this.sourceUsage = sourceUsage;
        this.targetUsage = targetUsage;
        sourceUsage.addDependency(this);
        targetUsage.addIncomingDependency(this);
        sourceUsage.getStatement().addDependency(this);
        targetUsage.getStatement().addIncomingDependency(this);
    }

    /**
     * If an edge with condition C1 already exists and the new condition is C2, that edge's
     * condition becomes C1 or C2 after simplification, and the same edge is returned. An equal
     * condition returns the edge untouched. New edges store the simplified condition.
     */
    public static DataDependencyEdge createDataDependency(DataUsage sourceUsage, DataUsage targetUsage, Clause condition) {
        DataDependencyType type = determineDataDependencyType(sourceUsage, targetUsage);
        DataDependencyEdge equal = findEqualDependency(sourceUsage, targetUsage, type);
        if(equal != null) {
            if(equal.getCondition().equals(condition)) {
                return equal;
            } else {
                Clause newCondition = new OrClause(equal.getCondition(), condition);
                newCondition = ClauseSimplificationService.simlify(newCondition);
                equal.setCondition(newCondition);
                return equal;
            }
        }
        DataDependencyEdge dependency = new DataDependencyEdge(type, sourceUsage, targetUsage, ClauseSimplificationService.simlify(condition));
        return dependency;
    }

    /**
     * Searches only the source statement's outgoing data edges and compares usages by identity, so
     * distinct usage objects that look equal do not match.
     */
    private static DataDependencyEdge findEqualDependency(DataUsage sourceUsage, DataUsage targetUsage, DataDependencyType type) {
        for(DataDependencyEdge dependency : sourceUsage.getStatement().getOutgoingDataDependencies()) {
            if(dependency.getSourceUsage() == sourceUsage && dependency.getTargetUsage() == targetUsage) {
                if(dependency.getType() == type) {
                    return dependency;
                }
            }
        }
        return null;
    }

    /**
     * The name puts the target kind first and the source kind last, so a WRITE source feeding a
     * READ target yields RAW. The _REF kinds count as their plain forms, and CALL on either side
     * yields null.
     */
    public static DataDependencyType determineDataDependencyType(DataUsage sourceUsage, DataUsage targetUsage) {
        switch(sourceUsage.getType()) {
            case ACCESS:
                switch(targetUsage.getType()) {
                    case ACCESS:
                        return DataDependencyType.AAA;
                    case READ:
                    case READ_REF:
                        return DataDependencyType.RAA;
                    case WRITE:
                    case WRITE_REF:
                        return DataDependencyType.WAA;
                }
                return null;
            case READ:
            case READ_REF:
                switch(targetUsage.getType()) {
                    case ACCESS:
                        return DataDependencyType.AAR;
                    case READ:
                    case READ_REF:
                        return DataDependencyType.RAR;
                    case WRITE:
                    case WRITE_REF:
                        return DataDependencyType.WAR;
                }
                return null;
            case WRITE:
            case WRITE_REF:
                switch(targetUsage.getType()) {
                    case ACCESS:
                        return DataDependencyType.AAW;
                    case READ:
                    case READ_REF:
                        return DataDependencyType.RAW;
                    case WRITE:
                    case WRITE_REF:
                        return DataDependencyType.WAW;
                }
                return null;
            default:
                return null;
        }
    }

    public DataDependencyType getType() {
        return type;
    }

    public DataUsage getSourceUsage() {
        return sourceUsage;
    }

    public DataUsage getTargetUsage() {
        return targetUsage;
    }

    /**
     * Statements are told apart by identity hash, since usages print only the ids of the artifacts
     * they reference.
     */
    @Override
    public String toString() {
        return "(" + type + ") " + sourceUsage + " <" + System.identityHashCode(sourceUsage.getStatement()) + "> -> " + targetUsage + " <" + System.identityHashCode(targetUsage.getStatement()) + ">";
    }
}
