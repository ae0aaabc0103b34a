package at.mivodor.splinter.source.artifacts.analysis.sdg;

/**
 * Names read target, A, source, for example WAR means a write target after a read source.
 */
public enum DataDependencyType {

    // data dependencies
    // 1st letter: target usage type, 3rd letter: source usage type (R = read, W = write)
    RAR, WAW, WAR, RAW,

    // dependencies involving an access usage (A = access)
    AAR, AAW, WAA, RAA, AAA

}
