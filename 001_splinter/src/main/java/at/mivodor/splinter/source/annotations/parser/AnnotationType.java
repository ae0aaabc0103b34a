/*
 * Links an annotation type to its plugin and kind, and adds one hook that takes input paths and
 * one that takes artifacts.
 */
package at.mivodor.splinter.source.annotations.parser;

import at.mivodor.splinter.source.artifacts.Artifact;

import java.io.File;
import java.util.Collection;

public interface AnnotationType {

	String getName();

	AnnotationPlugin getAnnotationPlugin();

	AnnotationKind getAnnotationKind();

	void preProcess(File... path);

	void postProcess(Collection<Artifact> artifacts);
}
