package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.parser.ClauseParser;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.plugin.SourcePlugin;
import at.mivodor.splinter.source.printer.SourcePrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds small artifact trees for the tests: nodes of type "t" (or a given type), annotations written as clause
 * text, references, and a sorted list of all references for comparison.
 */
public class ArtifactTrees {

	/**
	 * PLUGIN and TYPE refer to each other. This works because each reads the other only inside a
	 * method, after both fields are set.
	 */
	private static final SourcePlugin PLUGIN = new SourcePlugin() {
		public String getPluginId() { return "test"; }
		public String getName() { return "test"; }
		public String getDescription() { return "test"; }
		public SourceType getSourceType() { return TYPE; }
		// No parser or printer is provided. The trees here are built in memory only.
		public SourceParser createSourceParser(Project project) { return null; }
		public SourcePrinter createSourcePrinter(Project project) { return null; }
	};

	private static final SourceType TYPE = new SourceType() {
		public String[] getFileExtensions() { return new String[0]; }
		public SourcePlugin getSourcePlugin() { return PLUGIN; }
	};

	/**
	 * Tests look features up in this project's registry so they compare equal to the features in
	 * parsed clauses.
	 */
	public final Project project = new Project("test");
	private final ClauseParser parser = new ClauseParser(project);

	public Clause clause(String text) {
		return parser.parse(text);
	}

	/**
	 * The static builders add no annotation and need no parser, so tests can use them without an
	 * instance.
	 */
	public static Artifact root(String id) {
		return new Artifact(null, id, "t", TYPE);
	}

	public static Artifact node(Artifact parent, String id) {
		return new Artifact(parent, id, "t");
	}

	/** A node annotated with the given clause text (null for none). */
	public Artifact node(Artifact parent, String id, String type, String annotation) {
		// Only a root is given the source type. A child is built with the three-argument
		// constructor.
		Artifact a = parent == null ? new Artifact(null, id, type, TYPE) : new Artifact(parent, id, type);
		if (annotation != null) {
			// The annotation keeps the raw text and the clause parsed from the same text.
			a.setAnnotation(new AnnotationArtifact(new BaseAnnotation(), annotation, null, clause(annotation)));
		}
		return a;
	}

	/** A node with the given number of leaf children. */
	public static Artifact subtree(Artifact parent, String id, int leaves) {
		// Leaf ids are the parent id plus an index, e.g. "X0" to "X9" for 10 leaves.
		Artifact a = parent == null ? root(id) : node(parent, id);
		for (int i = 0; i < leaves; i++) {
			node(a, id + i);
		}
		return a;
	}

	public static void ref(Artifact source, Artifact target) {
		// The object is discarded. It has to enter both ends' lists, which refs() checks.
		new ArtifactCrossReference(source, target);
	}

	/** "source->target" for every reference of every node, sorted; with the same from the targets' side. */
	public static List<String> refs(Collection<Artifact> roots) {
		List<String> uses = new ArrayList<>();
		List<String> usedBy = new ArrayList<>();
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(roots);
		while (it.hasNext()) {
			Artifact a = it.next();
			for (ArtifactCrossReference r : a.getReferences()) {
				uses.add(r.getSource().getId() + "->" + r.getTarget().getId());
			}
			for (ArtifactCrossReference r : a.getReferencedBy()) {
				usedBy.add(r.getSource().getId() + "->" + r.getTarget().getId());
			}
		}
		Collections.sort(uses);
		Collections.sort(usedBy);
		// A difference means a reference is known to only one of its ends. Throwing AssertionError
		// fails the test like an assert.
		if (!uses.equals(usedBy)) {
			throw new AssertionError("references " + uses + " but referenced by " + usedBy);
		}
		return uses;
	}

	/** The node with the given id, searched in all trees. */
	public static Artifact find(Collection<Artifact> roots, String id) {
		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(roots);
		while (it.hasNext()) {
			Artifact a = it.next();
			if (a.getId().equals(id)) {
				return a;
			}
		}
		// Returns null when no node has the id. If ids repeat, the first in iteration order wins.
		return null;
	}
}
