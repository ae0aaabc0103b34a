// Stand-in for the EvoSuite command line program (org.evosuite.EvoSuite, the Main-Class of the
// EvoSuite jar; the build a registry serves needs a Java 8 JDK). It answers only
// "-target <class dir> -class <class> -base_dir <dir> [-projectCP <class path>]" and generates no
// real tests: it loads the given class from the target and the project class path and writes one
// JUnit test source <base_dir>/evosuite-tests/<package path>/<Class>_ESTest.java that loads that
// class.
package org.evosuite;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class EvoSuite {

	public static void main(String[] args) throws IOException {
		String target = null;
		String className = null;
		String baseDir = ".";
		String projectCP = "";
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-target")) {
				target = args[++i];
			} else if (args[i].equals("-class")) {
				className = args[++i];
			} else if (args[i].equals("-base_dir")) {
				baseDir = args[++i];
			} else if (args[i].equals("-projectCP")) {
				projectCP = args[++i];
			}
		}
		if (target == null || className == null) {
			System.out.println("evosuite stand-in: expected -target <dir> -class <class> ...");
			System.exit(1);
		}
		List<URL> urls = new ArrayList<>();
		urls.add(new File(target).toURI().toURL());
		for (String entry : projectCP.split(File.pathSeparator)) {
			if (!entry.isEmpty()) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
				ClassLoader.getPlatformClassLoader())) {
			Class.forName(className, false, loader);
		} catch (ClassNotFoundException | LinkageError e) {
			System.out.println("evosuite stand-in: cannot load " + className + ": " + e);
			System.exit(1);
		}
		int dot = className.lastIndexOf('.');
		String simpleName = className.substring(dot + 1) + "_ESTest";
		File testFile = new File(new File(baseDir, "evosuite-tests"),
				className.replace('.', File.separatorChar) + "_ESTest.java");
		testFile.getParentFile().mkdirs();
		// EvoSuite also writes a <Class>_ESTest_scaffolding.java and runs its tests with its own
		// runner; this stub writes only this plain JUnit file.
		Files.write(testFile.toPath(), ((dot >= 0 ? "package " + className.substring(0, dot) + ";\n\n" : "")
				+ "import org.junit.Test;\n\n"
				+ "public class " + simpleName + " {\n"
				+ "\t@Test\n"
				+ "\tpublic void loadsClass() throws Exception {\n"
				+ "\t\tClass.forName(\"" + className + "\");\n"
				+ "\t}\n"
				+ "}\n").getBytes("UTF-8"));
		System.out.println("evosuite stand-in: loaded " + className + ", wrote " + testFile.getAbsolutePath());
	}
}
