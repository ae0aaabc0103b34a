package at.mivodor.splinter.source.java.generateTests;

import java.io.File;
import java.util.List;

/**
 * Base class of the test generators: finds the libraries and class files of a project and maps
 * class files to class names.
 */
public abstract class JavaTestGenerator implements IJavaTestGenerator {

	/**
	 * Appends every .jar file below dir to jarFiles; a missing directory adds nothing.
	 */
	protected void findJarFiles(File dir, List<File> jarFiles) {
		findFiles(dir, ".jar", jarFiles);
	}

	/**
	 * Appends every .class file below dir to classFiles; a missing directory adds nothing.
	 */
	protected void findClassFiles(File dir, List<File> classFiles) {
		findFiles(dir, ".class", classFiles);
	}

	/**
	 * Binary name of the top-level class of a class file below binDir, e.g. bin/pkg/A.class and
	 * bin/pkg/A$B.class both give pkg.A.
	 */
	protected String getClassName(File classFile, File binDir) {
		// Both paths are made absolute because Path.relativize rejects mixing a relative and an
		// absolute path.
		String path = binDir.getAbsoluteFile().toPath().relativize(classFile.getAbsoluteFile().toPath()).toString();
		path = path.substring(0, path.length() - ".class".length());
		// Cut at the first '$', so pkg/A$B$C.class also gives pkg.A.
		int nested = path.indexOf('$');
		if (nested >= 0) {
			path = path.substring(0, nested);
		}
		return path.replace(File.separatorChar, '.');
	}

	private void findFiles(File dir, String ext, List<File> files) {
		// listFiles gives null for a missing or unreadable directory or for a plain file, so the
		// walk ends there.
		File[] filelist = dir.listFiles();
		if (filelist == null)
			return;
		for (File f : filelist) {
			// Subversion metadata directories are skipped.
			if (f.isDirectory() && !f.getName().contains(".svn")) {
				findFiles(f, ext, files);
			} else if (f.isFile() && f.getName().endsWith(ext)) {
				files.add(f);
			}
		}
	}
}
