/*
 * Routes a list of parsed annotations to the matching annotator for an artifact tree.
 * LOCATION-kind lists go to AnnotateJDTLocationService and PATH-kind lists go to
 * AnnotateJDTPathService. Each annotator is built with this service's project, source file and the
 * list, then run on the same input. A null list does nothing.
 */
package at.mivodor.splinter.source.parser.java;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.parser.AnnotationKind;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.service.IUnaryService;
import at.mivodor.splinter.source.service.artifact.RootService;

import java.io.File;
import java.util.List;

/**
 * 
 * class service for setting annotations to a java-code
 *
 */

public class AnnotateJDTService implements IUnaryService<Artifact> {

	private Project project;
	private File sourcefile;
	private List<AnnotationArtifact> annotations;

	public AnnotateJDTService(Project project, File sourcefile, List<AnnotationArtifact> annotations) {
		this.project = project;
		this.sourcefile = sourcefile;
		this.annotations = annotations;
	}

	@Override
	public void process(Artifact input) {
		insertAnnotations(input, this.annotations);
	}

	private void insertAnnotations(Artifact a, List<AnnotationArtifact> annotations) {
		if (annotations == null) {
			return;
		}
		// A list holding only a FILE-kind annotation is treated as a wrapper: it is set on the
		// root of the tree containing a, and only its children are dispatched by kind.
		if (annotations.size() == 1) {
			AnnotationArtifact annotationArtifact = annotations.iterator().next();
			if (annotationArtifact.getAnnotationType().getAnnotationKind() == AnnotationKind.FILE) {
				Artifact root = RootService.root(a);
				root.setAnnotation(annotationArtifact);
				AnnotationKind kind = getAnnotationKind(annotationArtifact.getChildren());
				if (kind == AnnotationKind.LOCATION) {
					AnnotateJDTLocationService annotateJDTLocationService = new AnnotateJDTLocationService(project,
							sourcefile, annotationArtifact.getChildren());
					annotateJDTLocationService.process(a);
				} else if (kind == AnnotationKind.PATH) {
					AnnotateJDTPathService annotateJDTPathService = new AnnotateJDTPathService(project, sourcefile,
							annotationArtifact.getChildren());
					annotateJDTPathService.process(a);
				}
				return;
			}
		}
		// The kind of the whole list is read from its first element. An empty list gives null, and
		// kinds other than LOCATION and PATH dispatch nothing.
		AnnotationKind kind = getAnnotationKind(annotations);
		if (kind == AnnotationKind.LOCATION) {
			AnnotateJDTLocationService annotateJDTLocationService = new AnnotateJDTLocationService(project, sourcefile,
					annotations);
			annotateJDTLocationService.process(a);
		} else if (kind == AnnotationKind.PATH) {
			AnnotateJDTPathService annotateJDTPathService = new AnnotateJDTPathService(project, sourcefile,
					annotations);
			annotateJDTPathService.process(a);
		}
	}

	private AnnotationKind getAnnotationKind(List<AnnotationArtifact> annotations) {
		if (annotations.isEmpty()) {
			return null;
		}
		return annotations.get(0).getAnnotationType().getAnnotationKind();
	}
}
