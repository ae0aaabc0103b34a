/*
 * The three kinds an AnnotationType reports through getAnnotationKind.
 */
package at.mivodor.splinter.source.annotations.parser;

public enum AnnotationKind {
	LOCATION, PATH, FILE
}
