import at.mivodor.splinter.featuremodel.FeatureModel;
import at.mivodor.splinter.featuremodel.factory.FeatureModelFactory;
import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.parser.AnnotationPlugin;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.printer.SourcePrinter;
import at.mivodor.splinter.source.service.artifact.PreProcessor;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * Loads the feature model and the annotated sources beside this file, prints how many valid
 * products the model has, and prints the variant of one valid product into the directory given as
 * the first argument.
 */
public class Example {

	public static void main(String[] args) {
		// The paths are relative, so the program must be run from the directory that holds
		// example.
		File here = new File("example");
		Project project = new Project("Stack");
		FeatureModel fm = FeatureModelFactory.create(project, new File(here, "model.xml"));
		project.setFeatureModel(fm);
		// The first source plugin decides the annotation type, so the order of getSourcePlugins
		// matters.
		project.setAnnotationType(AnnotationPlugin.getSourcePlugins()[0].getAnnotationType());

		Set<Artifact> artifacts = SourceParser.parseSources(new File(here, "src"), project);
		System.out.println("valid products: " + (long) fm.countProducts());

		Product product = fm.getProduct();
		Collection<Artifact> variant = PreProcessor.process(product, artifacts);
		// Without a first argument this throws ArrayIndexOutOfBoundsException, but only after the
		// parsing and counting have run.
		SourcePrinter.printSources(new File(args[0]), project, variant);
		System.out.println("variant of " + product + " written to " + args[0]);
	}
}
