/*
 * Kinds of data usage; DataDependencyEdge treats each _REF like its plain form.
 */
package at.mivodor.splinter.source.artifacts.analysis.sdg;

public enum DataUsageType {
    READ,
    READ_REF,
    WRITE,
    WRITE_REF,
    CALL,
    ACCESS
}
