/*
 * Runs the EvoSuite jar once for each distinct class found under the project's bin directory, with
 * at most two child JVMs at a time, and merges each child's output into a per-class log in the
 * target directory. Jar files found under src are joined into a classpath that is passed to
 * EvoSuite. A shared concurrent set tracks the running children. The slot-wait loop and the final
 * drain loop poll that set every second, destroying children past the timeout and dropping
 * finished ones. A shutdown hook destroys any listed child if the JVM exits early, and it is
 * removed only once the set is empty.
 */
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
 * Wraps the evosuite command line tool in order to generate tests automatically
 * for a given java project.
 */
public class EvosuiteJavaTestGenerator extends JavaTestGenerator {
	/**
	 * Milliseconds since each child's start: 3,000,000 ms is 50 minutes.
	 */
	private static final long TIME_OUT = 3000000l;
	/**
	 * Maximum number of children running at once; a new class waits below until fewer remain.
	 */
	private static final int N_PROCESSES = 2;
	private File evosuite;

	private class EvoProcess {
		Process p;
		long startTime;
		String className;

		private EvoProcess(final Process p, final long startTime, final String className) {
			this.p = p;
			this.startTime = startTime;
			this.className = className;
		}
	}

	public EvosuiteJavaTestGenerator(final File evosuite) {
		this.evosuite = evosuite;
	}

	@Override
	public void generateTests(final File baseDir, final File targetDir) {
		final File srcDir = new File(baseDir, "src");
		final File binDir = new File(baseDir, "bin");

		final List<File> jarFiles = new LinkedList<>();
		findJarFiles(srcDir, jarFiles);

		// Platform classpath separator, used to join the jar paths.
		String librarySeparator;
		if (OSValidator.isWindows()) {
			librarySeparator = ";";
		} else {
			librarySeparator = ":";
		}
		// For example, jars /p/a.jar and /p/b.jar give "/p/a.jar:/p/b.jar" on non-Windows systems;
		// the value stays empty when no jars are found.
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

		// Names already handled, so a name produced twice starts only one run.
		final Set<String> classNames = new HashSet<>();
		// A concurrent set, since the hook may iterate it while this thread adds or removes.
		final Set<EvoProcess> processes = ConcurrentHashMap.newKeySet();
		// The hook reads the shared set at JVM exit and destroys every child still listed, so
		// started processes must be added to it; it is removed again once every child is done.
		final Thread hook = new Thread() {
			@Override
			public void run() {
				for (final EvoProcess evoP : processes) {
					System.out.println("KILL processed: " + evoP.className);
					evoP.p.destroy();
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
					// Finished or timed-out children are collected here, then removed together to
					// free their slots.
					final Set<EvoProcess> toRemove = new HashSet<>();
					for (final EvoProcess evoP : processes) {
						if (System.currentTimeMillis() - evoP.startTime > TIME_OUT) {
							evoP.p.destroy();
							toRemove.add(evoP);
							System.out.println("evosuite ran into timeout when generating tests for " + evoP.className
									+ ".");
						} else if (!evoP.p.isAlive()) {
							toRemove.add(evoP);
						}
					}
					processes.removeAll(toRemove);
				}

				Process p;
				try {
					ProcessBuilder processBuilder;
					// -projectCP is added only when jars exist, so an empty classpath argument is
					// never passed.
					if (!libraryPath.isEmpty()) {
						processBuilder = new ProcessBuilder("java", "-jar", this.evosuite.getName(), "-target",
								binDir.getAbsolutePath(), "-class", className, "-base_dir", targetDir.getAbsolutePath(),
								"-projectCP", libraryPath);
					} else {
						processBuilder = new ProcessBuilder("java", "-jar", this.evosuite.getName(), "-target",
								binDir.getAbsolutePath(), "-class", className, "-base_dir", targetDir.getAbsolutePath());
					}
					// The command names the jar by file name only, so the jar's folder must be the
					// working directory.
					processBuilder.directory(this.evosuite.getParentFile());

					processBuilder.redirectErrorStream(true);
					if (log != null) {
						processBuilder.redirectOutput(Redirect.to(log));
					}
					// If start throws, the child never enters the set, but the name is still
					// marked as handled below and is not retried.
					p = processBuilder.start();
					final long starttime = System.currentTimeMillis();

					processes.add(new EvoProcess(p, starttime, className));
				} catch (final IOException e) {
					e.printStackTrace();
				}
				classNames.add(className);
			}
		}
		// Drains the remaining children with the same polling, so the method returns only after
		// every run has finished or timed out.
		while (!processes.isEmpty()) {
			try {
				Thread.sleep(1000l);
			} catch (final InterruptedException e1) {
				e1.printStackTrace();
			}
			final Set<EvoProcess> toRemove = new HashSet<>();
			for (final EvoProcess evoP : processes) {
				if (System.currentTimeMillis() - evoP.startTime > TIME_OUT) {
					evoP.p.destroy();
					toRemove.add(evoP);
					System.out.println("evosuite ran into timeout when generating tests for " + evoP.className + ".");
				} else if (!evoP.p.isAlive()) {
					toRemove.add(evoP);
				}
			}
			processes.removeAll(toRemove);
		}
		Runtime.getRuntime().removeShutdownHook(hook);
	}
}
