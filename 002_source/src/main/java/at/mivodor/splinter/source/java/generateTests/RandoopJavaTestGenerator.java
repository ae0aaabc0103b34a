package at.mivodor.splinter.source.java.generateTests;

import at.mivodor.utils.os.OSValidator;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps the randoop command line tool in order to generate tests automatically
 * for a given java project.
 */
public class RandoopJavaTestGenerator extends JavaTestGenerator {
	/**
	 * Upper bound on the wall-clock run of one child process, in milliseconds: 3000000 ms is 50
	 * minutes.
	 */
	private static final long TIME_OUT = 3000000l;
	/**
	 * At most this many randoop processes run at once; the loop below polls until a slot frees.
	 */
	private static final int N_PROCESSES = 2;
	private File randoop;

	private class RandoopProcess {
		Process p;
		long startTime;
		String className;

		private RandoopProcess(final Process p, final long startTime, final String className) {
			this.p = p;
			this.startTime = startTime;
			this.className = className;
		}
	}

	/**
	 * The jar is put on the classpath by file name only, with its parent directory as working
	 * directory, so both parts of this path matter.
	 */
	public RandoopJavaTestGenerator(final File randoop) {
		this.randoop = randoop;
	}

	@Override
	public void generateTests(final File baseDir, final File targetDir) {
		final File srcDir = new File(baseDir, "src");
		final File binDir = new File(baseDir, "bin");

		final List<File> jarFiles = new LinkedList<>();
		findJarFiles(srcDir, jarFiles);

		String librarySeparator;
		if (OSValidator.isWindows()) {
			librarySeparator = ";";
		} else {
			librarySeparator = ":";
		}
		// Jar paths are joined with the platform separator, e.g. "/a/x.jar:/a/y.jar" on Unix;
		// empty when the source tree holds no jars.
		String libraryPath = "";
		boolean first = true;
		for (final File jarFile : jarFiles) {
			if (!first) {
				libraryPath += librarySeparator;
			}
			libraryPath += jarFile.getAbsolutePath();
			first = false;
		}

		final List<File> classFiles = new LinkedList<>();
		findClassFiles(binDir, classFiles);

		// Class files that map to the same class name launch only one process.
		final Set<String> classNames = new HashSet<>();
		// A concurrent set, since the hook may iterate it while this thread adds or removes.
		final Set<RandoopProcess> processes = ConcurrentHashMap.newKeySet();
		// The hook reads the shared set at JVM exit and destroys every child still listed, so
		// started processes must be added to it; it is removed again once every child is done.
		final Thread hook = new Thread() {
			@Override
			public void run() {
				for (final RandoopProcess randoopP : processes) {
					System.out.println("KILL processed: " + randoopP.className);
					randoopP.p.destroy();
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(hook);
		for (final File classFile : classFiles) {
			final String className = getClassName(classFile, binDir);
			if (!classNames.contains(className)) {
				final File log = new File(targetDir, className + ".log.txt");

				// Wait until a process slot is free.
				while (processes.size() >= N_PROCESSES) {
					try {
						Thread.sleep(1000l);
					} catch (final InterruptedException e1) {
						e1.printStackTrace();
					}
					final Set<RandoopProcess> toRemove = new HashSet<>();
					for (final RandoopProcess randoopP : processes) {
						// A timed-out process is destroyed and dropped; a finished one is only
						// dropped, freeing its slot.
						if (System.currentTimeMillis() - randoopP.startTime > TIME_OUT) {
							randoopP.p.destroy();
							toRemove.add(randoopP);
							System.out.println("Randoop ran into timeout when generating tests for " + randoopP.className
									+ ".");
						} else if (!randoopP.p.isAlive()) {
							toRemove.add(randoopP);
						}
					}
					processes.removeAll(toRemove);
				}

				Process p;
				try {
					ProcessBuilder processBuilder;
					// The classpath is randoop, then the jars, then the project binaries; with no
					// jars the middle part and its separator are left out so no empty entry
					// appears.
					if (!libraryPath.isEmpty()) {
						// Output file base names carry the class name, keeping tests of different
						// classes apart in the shared target directory; a base name is a test class
						// name, so the dots of the package are replaced by underscores.
						processBuilder = new ProcessBuilder("java", "-Xmx3000m", "-classpath", this.randoop.getName()
								+ librarySeparator + libraryPath + librarySeparator + binDir.getAbsolutePath(),
								"randoop.main.Main", "gentests",
								"--testclass=" + className, "--junit-output-dir=" + targetDir.getAbsolutePath(),
								"--error-test-basename=" + className.replace('.', '_') + "ErrorTest",
								"--regression-test-basename=" + className.replace('.', '_') + "RegressionTest");
					} else {
						processBuilder = new ProcessBuilder("java", "-Xmx3000m", "-classpath", this.randoop.getName()
								+ librarySeparator + binDir.getAbsolutePath(), "randoop.main.Main", "gentests",
								"--testclass=" + className, "--junit-output-dir=" + targetDir.getAbsolutePath(),
								"--error-test-basename=" + className.replace('.', '_') + "ErrorTest",
								"--regression-test-basename=" + className.replace('.', '_') + "RegressionTest");
					}
					processBuilder.directory(this.randoop.getParentFile());

					processBuilder.redirectErrorStream(true);
					// Output and errors share one log file per class inside the target directory.
					if (log != null) {
						processBuilder.redirectOutput(Redirect.to(log));
					}
					p = processBuilder.start();
					final long starttime = System.currentTimeMillis();

					processes.add(new RandoopProcess(p, starttime, className));
				} catch (final IOException e) {
					e.printStackTrace();
				}
				// The name is recorded even when start failed, so a failing class is not retried.
				classNames.add(className);
			}
		}
		// Blocks until every child has exited or timed out, so tests are complete when this method
		// returns.
		while (!processes.isEmpty()) {
			try {
				Thread.sleep(1000l);
			} catch (final InterruptedException e1) {
				e1.printStackTrace();
			}
			final Set<RandoopProcess> toRemove = new HashSet<>();
			for (final RandoopProcess randoopP : processes) {
				if (System.currentTimeMillis() - randoopP.startTime > TIME_OUT) {
					randoopP.p.destroy();
					toRemove.add(randoopP);
					System.out.println("Randoop ran into timeout when generating tests for " + randoopP.className + ".");
				} else if (!randoopP.p.isAlive()) {
					toRemove.add(randoopP);
				}
			}
			processes.removeAll(toRemove);
		}
		Runtime.getRuntime().removeShutdownHook(hook);
	}
}
