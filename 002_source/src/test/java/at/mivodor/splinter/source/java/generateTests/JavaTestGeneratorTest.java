/*
 * Builds a small compiled project in a temporary folder, then runs the Randoop and EvoSuite test
 * generators on it and checks which file names appear in the target directory. The project keeps a
 * library class only inside a jar in src, and has pkg.A, which extends that class and has a nested
 * class, plus pkg.C. The expected names show one run per top-level class, A and C, and none for
 * the nested A$B.
 */
package at.mivodor.splinter.source.java.generateTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import at.mivodor.splinter.source.java.compiler.JavaCompiler;

/**
 * Runs the generators with the Randoop and EvoSuite stand-ins of the stubs jar (system property
 * stubs.jar, else the jar the stubs module builds).
 */
public class JavaTestGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static File stubsJar() {
		// Uses the stubs.jar system property if it is set, else a relative default, and makes the
		// result absolute against the current working directory.
		return new File(System.getProperty("stubs.jar", "../stubs/target/stubs-1.0.0-SNAPSHOT.jar"))
				.getAbsoluteFile();
	}

	private void write(File dir, String path, String code) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), code.getBytes("UTF-8"));
	}

	/**
	 * A project whose src holds a library jar (lib.L) and two top-level classes, pkg.A (extends
	 * lib.L, with a nested class) and pkg.C, compiled into bin.
	 */
	private File compiledProject() throws IOException {
		File libSrc = folder.newFolder("libsrc");
		File libBin = folder.newFolder("libbin");
		write(libSrc, "lib/L.java", "package lib;\npublic class L { }\n");
		// The library is compiled into its own directory so that its class file can be packed into
		// a jar below; the project sources never contain lib/L.java.
		JavaCompiler.parseFromSource(libSrc, libBin);
		File project = folder.newFolder("project");
		File src = new File(project, "src");
		new File(src, "lib").mkdirs();
		// The jar is placed inside src under lib, where getJarsInSrc on the compile call below
		// finds it.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(src, "lib/l.jar")))) {
			jar.putNextEntry(new JarEntry("lib/L.class"));
			jar.write(Files.readAllBytes(new File(libBin, "lib/L.class").toPath()));
		}
		write(src, "pkg/A.java", "package pkg;\npublic class A extends lib.L { static class B { } }\n");
		write(src, "pkg/C.java", "package pkg;\npublic class C { A a = new A(); }\n");
		File bin = new File(project, "bin");
		bin.mkdirs();
		// The jars found in src form the class path here, since the jar is the only place lib.L
		// exists for pkg.A to extend.
		JavaCompiler.parseFromSource(src, bin, JavaCompiler.getJarsInSrc(src));
		// Confirms that a nested class file exists, so the generator tests really face a class
		// that must not get a run of its own.
		assertTrue(new File(bin, "pkg/A$B.class").isFile());
		return project;
	}

	private static TreeSet<String> names(File dir) {
		// A sorted set makes the comparisons ignore the order in which the file system lists
		// entries.
		return new TreeSet<>(Arrays.asList(dir.list()));
	}

	@Test
	public void randoopRunsOncePerTopLevelClass() throws IOException {
		File project = compiledProject();
		File target = folder.newFolder("target");

		new RandoopJavaTestGenerator(stubsJar()).generateTests(project, target);

		// Each class gets a log named by its qualified name, and a regression test named by its
		// package and simple name joined with an underscore.
		assertEquals(new TreeSet<>(Arrays.asList("pkg.A.log.txt", "pkg.C.log.txt", "pkg_ARegressionTest.java",
				"pkg_CRegressionTest.java")), names(target));
	}

	@Test
	public void evosuiteRunsOncePerTopLevelClass() throws IOException {
		File project = compiledProject();
		File target = folder.newFolder("target");

		new EvosuiteJavaTestGenerator(stubsJar()).generateTests(project, target);

		// EvoSuite output sits under evosuite-tests in package directories, with one _ESTest
		// source for each top-level class.
		assertEquals(new TreeSet<>(Arrays.asList("evosuite-tests", "pkg.A.log.txt", "pkg.C.log.txt")), names(target));
		assertEquals(new TreeSet<>(Arrays.asList("A_ESTest.java", "C_ESTest.java")),
				names(new File(target, "evosuite-tests/pkg")));
	}
}
