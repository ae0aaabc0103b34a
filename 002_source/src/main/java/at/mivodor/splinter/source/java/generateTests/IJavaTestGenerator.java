package at.mivodor.splinter.source.java.generateTests;

import java.io.File;

/**
 * Interface for test generators.
 */
public interface IJavaTestGenerator {
	/**
	 * Generates tests for the targets (e.g. methods) of the given project.
	 * 
	 * @param projectDir
	 *            path to the project. The source code of the project is expected
	 *            to be located in the sub-path src/ and binaries in bin/.
	 * @param targetDir
	 *            path to the directory in which the tests should be stored.
	 */
	public void generateTests(File projectDir, File targetDir);
}
