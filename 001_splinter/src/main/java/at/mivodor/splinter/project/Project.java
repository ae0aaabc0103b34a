package at.mivodor.splinter.project;

import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.product.FeatureRegistry;
import at.mivodor.splinter.source.annotations.parser.AnnotationParser;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.plugin.SourcePlugin;

import java.util.LinkedList;
import java.util.List;

/**
 * A {@link Project} describes a product-line project.
 */
public class Project {
	
	private String name;
	private FeatureRegistry registry;

	private FeatureModel fm;

	private AnnotationType annotationType;
	
	private SourcePlugin[] sourcePlugins;
	private List<SourceType> sourceTypes;

	/**
	 * Creates an empty {@link Project} with a specific project name.
	 * 
	 * @param name is the project name.
	 */
	public Project(String name) {
		this.name = name;
		// The registry is created per project, so feature ids are only unique within one project.
		registry = new FeatureRegistry(this);
		init();
	}

	private void init() {
		// Plugins are fetched once at construction; later changes to the plugin list are not seen
		// by this project.
		sourcePlugins = SourcePlugin.getSourcePlugins();
	}
	
	/**
	 * @return an instance of the {@link AnnotationParser} that should be used in this project.
	 */
	public AnnotationParser getAnnotationParser() {
		// Without an annotation type no parser is created and callers get null.
		if (annotationType != null) {
			return AnnotationParser.createParser(annotationType, this);
		}
		return null;
	}
	
	/**
	 * @return the {@link AnnotationType} of this project.
	 */
	public AnnotationType getAnnotationType() {
		return annotationType;
	}
	
	/**
	 * Sets the {@link AnnotationType} of this project.
	 * 
	 * @param annotationType is the {@link AnnotationType} that should be used for this project.
	 */
	public void setAnnotationType(AnnotationType annotationType) {
		this.annotationType = annotationType;
	}
	
	/**
	 * @return the name of the project.
	 */
	public String getProjectName() {
		return name;
	}
	
	/**
	 * @return the {@link FeatureRegistry} of this project.
	 */
	public FeatureRegistry getFeatureRegistry() {
		return registry;
	}

	/**
	 * @return the {@link FeatureModel} of this project. The {@link FeatureModel} describes all valid
	 * {@link Product}s of the project.
	 */
	public FeatureModel getFeatureModel() {
		return fm;
	}
	
	/**
	 * Sets the {@link FeatureModel} of this project. The {@link FeatureModel} describes all valid
	 * {@link Product}s of the project.
	 * 
	 * @param fm is the new {@link FeatureModel} of this project.
	 */
	public void setFeatureModel(FeatureModel fm) {
		this.fm = fm;
	}
	
	/**
	 * @return the name of this project.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the {@link SourceType}s that should be handled in this project.
	 * 
	 * @param sourceTypes is an array of {@link SourceType}s.
	 */
	public void setSourceTypesToHandle(SourceType... sourceTypes) {
		// Replaces any earlier selection; calling with no arguments leaves an empty list, which
		// getSourceTypesToHandle treats as "use all plugins".
		this.sourceTypes = new LinkedList<SourceType>();
		for (SourceType sourceType : sourceTypes) {
			this.sourceTypes.add(sourceType);
		}
	}

	/**
	 * @return the {@link SourceType}s that should be handled by this project.
	 */
	public List<SourceType> getSourceTypesToHandle() {
		// Default: when nothing was selected, every plugin that reports a non-null source type is
		// used, rebuilt on each call.
		if (sourceTypes == null || sourceTypes.isEmpty()) {
			List<SourceType> types = new LinkedList<SourceType>();
			for (SourcePlugin sourcePlugin : sourcePlugins) {
				SourceType type = sourcePlugin.getSourceType();
				if (type != null) {
					types.add(type);
				}
			}
			return types;
		}
		return sourceTypes;
	}
	
	/**
	 * @return all plugins that are currently registered.
	 */
	public SourcePlugin[] getSourcePlugins() {
		return sourcePlugins;
	}
}
