/*
 * Java specialization of the source analysis. The system dependency graph is built by JavaBuidSDG
 * with the given feature model. A reference is exempt from the variability-safety check when any
 * ancestor of its source, walking parent links up to the root, is Javadoc. It is also exempt when
 * its target has the package declaration type string shown.
 */
package at.mivodor.splinter.source.java.analysis;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.analysis.SourceAnalysis;
import at.mivodor.splinter.source.artifacts.analysis.sdg.SystemDependecyGraph;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;

import java.util.Collection;

/**
 * A Java-specific source analysis, defining JDT-specific handling of e.g., dependencies.
 */
public class JavaSourceAnalysis extends SourceAnalysis {

	@Override
	public SystemDependecyGraph computeSystemDependecyGraph(Collection<Artifact> artifacts, FeatureModel fm) {
		return JavaBuidSDG.buildSystemDependecyGraph(artifacts, fm);
	}

	@Override
	public boolean checkReferenceForVariabilitySafety(ArtifactCrossReference ref) {
		Artifact parent = ref.getSource();
		while (parent != null) {
			// References from within Javadoc are not checked
			if (JDTArtifactTypes.isJavadoc(parent)) {
				return false;
			}
			parent = parent.getParent();
		}
		// The exact type string must match; any other target type is checked.
		if (ref.getTarget().getType().equals("org.eclipse.jdt.core.dom.PackageDeclaration:35")) {
			return false;
		}
		return true;
	}

}
