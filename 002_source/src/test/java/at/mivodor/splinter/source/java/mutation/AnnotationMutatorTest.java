package at.mivodor.splinter.source.java.mutation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import at.mivodor.splinter.product.Feature;
import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.parser.ClauseParser;
import at.mivodor.splinter.source.annotations.parser.IfdefAnnotationPlugin;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.service.artifact.RootService;
import at.mivodor.splinter.source.service.artifact.mutation.Mutant;
import at.mivodor.splinter.source.service.artifact.mutation.annotation.AFIC;
import at.mivodor.splinter.source.service.artifact.mutation.annotation.AnnotationMutator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Derives annotation mutants of a parsed, annotated Java file with the six operators.
 */
public class AnnotationMutatorTest {

	/**
	 * "A && !B" names two features and "B" names one; the expected mutants below are derived from
	 * these two clauses.
	 */
	private static final String C = String.join("\n",
			"package p;",
			"",
			"class C {",
			"	int m() {",
			"		int r = 0;",
			"		//#if A && !B",
			"		r = 1;",
			"		//#endif",
			"		//#if B",
			"		r = 2;",
			"		//#endif",
			"		return r;",
			"	}",
			"}", "");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Project project;
	private List<Artifact> roots;

	@Before
	public void setUp() throws IOException {
		project = new Project("test");
		project.setAnnotationType(new IfdefAnnotationPlugin());
		File f = new File(tmp.getRoot(), "src/p/C.java");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), C.getBytes(StandardCharsets.UTF_8));
		// Runs before each test, so every test starts from a freshly parsed tree.
		roots = new ArrayList<>(SourceParser.parseSources(project, new File(tmp.getRoot(), "src")));
	}

	@Test
	public void mutateAllAndIteratorGiveEachOperatorsMutantsAndKeepTheTree() {
		// The snapshot taken before mutating shows that neither mutateAll nor the iterator changes
		// the original tree.
		String before = snapshot();
		Collection<Mutant> mutants = new AnnotationMutator(project).mutateAll(roots);

		List<String> expected = new ArrayList<>();
		// AICC: every unannotated artifact, each feature missing from its presence condition in both polarities
		for (Artifact a : artifacts()) {
			for (String f : new String[] { "A", "B" }) {
				// AICC mutants are derived from the parsed tree rather than listed, because their
				// number depends on how many unannotated artifacts the parser creates.
				if (a.getAnnotation() == null && !a.getPresentsCondition().getFeatures().contains(feature(f))) {
					expected.add("AICC " + a.getId() + ": " + f);
					expected.add("AICC " + a.getId() + ": !" + f);
				}
			}
		}
		expected.addAll(Arrays.asList(
				// AFIC: only "B" misses a feature (A), extended by and/or in both polarities
				"AFIC r=2;: B && A", "AFIC r=2;: B || A", "AFIC r=2;: B && !A", "AFIC r=2;: B || !A",
				// RIDC: every annotation with a clause, the base one (True) included
				"RIDC p.C: True", "RIDC r=1;: True", "RIDC r=2;: True",
				// RFIC: only "A && !B" names more than one feature; one mutant per removed feature
				"RFIC r=1;: !B", "RFIC r=1;: A",
				// RIND: every non-base annotation negated
				"RIND r=1;: !(A && !B)", "RIND r=2;: !B",
				// RCIB: every non-base annotation set to False
				"RCIB r=1;: False", "RCIB r=2;: False"));
		// Both sides go through sorted, so neither the mutant order nor the clause spelling
		// affects the comparison.
		assertEquals(sorted(expected), sorted(describe(mutants)));
		assertEquals(before, snapshot());

		Iterator<Mutant> it = new AnnotationMutator(project).getAllMutantIterator(roots);
		List<Mutant> iterated = new ArrayList<>();
		while (it.hasNext()) {
			iterated.add(it.next());
		}
		// The lists are compared unsorted, so the iterator must give the same mutants in the same
		// order as mutateAll.
		assertEquals(describe(mutants), describe(iterated));
		assertEquals(before, snapshot());
	}

	@Test
	public void explicitlyChosenOperatorIsBound() {
		// Given an operator, the mutator produces that operator's mutants only.
		Collection<Mutant> mutants = new AnnotationMutator(project, new AFIC()).mutateAll(roots);
		assertEquals(sorted(Arrays.asList("AFIC r=2;: B && A", "AFIC r=2;: B || A", "AFIC r=2;: B && !A",
				"AFIC r=2;: B || !A")), sorted(describe(mutants)));
	}

	/**
	 * The timeout fails the test if mutateRandom keeps trying when no mutant exists; empty roots
	 * must give null.
	 */
	@Test(timeout = 5000)
	public void mutateRandomGivesNullWhenNothingCanBeMutated() {
		assertNull(new AnnotationMutator(project).mutateRandom(Collections.emptyList()));
	}

	// ---------------------------------------------------------------------------------------

	/** "operator id: clause" of each mutant's after-state, which must lie in the mutant's cloned tree and end its path. */
	private List<String> describe(Collection<Mutant> mutants) {
		List<String> out = new ArrayList<>();
		for (Mutant m : mutants) {
			Artifact after = m.getAfter();
			// The after-state must lie in a cloned tree whose root is the mutated artifact, and it
			// must be the last step of the path.
			assertSame(m.getMutatedArtifact(), RootService.root(after));
			assertSame(after, m.getPath().get(m.getPath().size() - 1));
			out.add(m.getMutator().getClass().getSimpleName() + " " + after.getId() + ": "
					+ after.getAnnotation().getClause());
		}
		return out;
	}

	/** The lines sorted, each clause text normalised by parsing and printing it. */
	private List<String> sorted(List<String> lines) {
		List<String> out = new ArrayList<>();
		for (String line : lines) {
			// The +2 skips the first ": "; the ids used here contain none, so the clause starts
			// right after it.
			int i = line.indexOf(": ") + 2;
			String clause = line.substring(i);
			// True and False are kept as written; only other clauses are normalised by parsing
			// them and printing them again.
			if (!clause.equals("True") && !clause.equals("False")) {
				Clause c = new ClauseParser(project).parse(clause);
				clause = c.toString();
			}
			out.add(line.substring(0, i) + clause);
		}
		Collections.sort(out);
		return out;
	}

	/** Id, annotation clause and presence condition of every artifact of the original tree. */
	private String snapshot() {
		StringBuilder sb = new StringBuilder();
		for (Artifact a : artifacts()) {
			// "-" marks an artifact without an annotation.
			sb.append(a.getId()).append(' ').append(a.getAnnotation() == null ? "-" : a.getAnnotation().getClause())
					.append(' ').append(a.getPresentsCondition()).append('\n');
		}
		return sb.toString();
	}

	private List<Artifact> artifacts() {
		List<Artifact> all = new ArrayList<>();
		for (Artifact root : roots) {
			ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<>(root);
			while (it.hasNext()) {
				all.add(it.next());
			}
		}
		return all;
	}

	private Feature feature(String name) {
		return project.getFeatureRegistry().getFeature(name);
	}
}
