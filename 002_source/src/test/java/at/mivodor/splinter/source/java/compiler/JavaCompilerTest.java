/*
 * Checks JavaCompiler.parseFromSource on small source trees written into a temporary folder. In
 * one case a class in a subpackage calls a class in another package, and the test expects no
 * messages and class files in directories that mirror the packages. In the other case one file has
 * a type error, and the test expects a single error message that names that file and line, and no
 * class file for it.
 */
package at.mivodor.splinter.source.java.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaCompilerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates the missing parent directories first, so nested package paths such as pkg/sub can be
	 * written in one call.
	 */
	private File write(File src, String path, String code) throws IOException {
		File f = new File(src, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), code.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void compilesSourceTreeIntoClassFiles() throws IOException {
		File src = folder.newFolder("src");
		File bin = folder.newFolder("bin");
		write(src, "pkg/A.java", "package pkg;\npublic class A { public int x() { return 1; } }\n");
		// B calls pkg.A across packages, so the compile has to resolve A from the same source
		// tree.
		write(src, "pkg/sub/B.java", "package pkg.sub;\npublic class B { int y() { return new pkg.A().x(); } }\n");
		List<JavaCompiler.Message> messages = new ArrayList<>();

		JavaCompiler.parseFromSource(src, bin, messages);

		assertTrue(messages.isEmpty());
		assertTrue(new File(bin, "pkg/A.class").isFile());
		assertTrue(new File(bin, "pkg/sub/B.class").isFile());
	}

	@Test
	public void reportsErrorOfFileThatDoesNotCompile() throws IOException {
		File src = folder.newFolder("src");
		File bin = folder.newFolder("bin");
		write(src, "pkg/A.java", "package pkg;\npublic class A { }\n");
		write(src, "pkg/C.java", "package pkg;\npublic class C {\n\tint x = \"text\";\n}\n");
		List<JavaCompiler.Message> messages = new ArrayList<>();

		JavaCompiler.parseFromSource(src, bin, messages);

		// Exactly one message is expected, so the valid file A.java must add nothing to the list.
		assertEquals(1, messages.size());
		JavaCompiler.Message m = messages.get(0);
		assertEquals(JavaCompiler.MessageKind.ERROR, m.getKind());
		assertEquals(3, m.getLine());
		assertTrue(m.toString(), m.toString().contains("C.java"));
		assertFalse(new File(bin, "pkg/C.class").exists());
	}
}
