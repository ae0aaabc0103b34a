// Stand-in for Randoop's command line entry point randoop.main.Main (the Randoop unit test
// generator, which no package registry serves). It answers only
// "gentests --testclass=... --junit-output-dir=... --error-test-basename=... --regression-test-basename=..."
// and generates no real tests: it loads the given class from its class path and writes one JUnit
// test source <regression-test-basename>.java that loads that class.
package randoop.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.lang.model.SourceVersion;

public class Main {

	public static void main(String[] args) throws IOException {
		String testClass = null;
		String outputDir = ".";
		String regressionBaseName = "RegressionTest";
		for (String arg : args) {
			if (arg.startsWith("--testclass=")) {
				testClass = arg.substring("--testclass=".length());
			} else if (arg.startsWith("--junit-output-dir=")) {
				outputDir = arg.substring("--junit-output-dir=".length());
			} else if (arg.startsWith("--regression-test-basename=")) {
				regressionBaseName = arg.substring("--regression-test-basename=".length());
			}
		}
		if (args.length == 0 || !args[0].equals("gentests") || testClass == null) {
			System.out.println("randoop stand-in: expected gentests --testclass=<class> ...");
			System.exit(1);
		}
		// The base name becomes the name of the test class, so it must be a plain identifier.
		if (!SourceVersion.isIdentifier(regressionBaseName) || SourceVersion.isKeyword(regressionBaseName)) {
			System.out.println("randoop stand-in: --regression-test-basename is not a class name: " + regressionBaseName);
			System.exit(1);
		}
		try {
			Class.forName(testClass, false, Main.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			System.out.println("randoop stand-in: cannot load " + testClass + ": " + e);
			System.exit(1);
		}
		// Randoop writes numbered test files and a suite named <basename>, plus any error tests;
		// this stub writes only this file.
		File testFile = new File(outputDir, regressionBaseName + ".java");
		testFile.getParentFile().mkdirs();
		Files.write(testFile.toPath(), ("import org.junit.Test;\n\n"
				+ "public class " + regressionBaseName + " {\n"
				+ "\t@Test\n"
				+ "\tpublic void loadsClass() throws Exception {\n"
				+ "\t\tClass.forName(\"" + testClass + "\");\n"
				+ "\t}\n"
				+ "}\n").getBytes("UTF-8"));
		System.out.println("randoop stand-in: loaded " + testClass + ", wrote " + testFile.getAbsolutePath());
	}
}
