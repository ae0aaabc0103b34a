/*
 * Compiles every .java file found recursively under a source directory into a target directory
 * using the system Java compiler. Optional settings are a compliance level applied to both -source
 * and -target, and a classpath built from the given jars. On failure, the compiler diagnostics are
 * converted into Message objects and appended to the caller's list. The static parseFromSource
 * overloads all delegate to the fullest one, which creates an instance and runs compile.
 * getJarsInSrc gathers jar files under a directory, for example to pass as the jars argument.
 * Subdirectories whose name contains ".svn" are skipped in both searches.
 */
package at.mivodor.splinter.source.java.compiler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Wrapper around the system java compiler
 */

public class JavaCompiler {
	/**
	 * Mirrors javax.tools.Diagnostic.Kind, so each compiler diagnostic kind maps to the constant
	 * with the same name.
	 */
	public enum MessageKind {
		ERROR, WARNING, MANDATORY_WARNING, NOTE, OTHER;
	}

	/**
	 * Inner, non-static class, so instances need an enclosing JavaCompiler; compile creates them
	 * from diagnostics.
	 */
	public class Message {
		private final MessageKind kind;
		private final String fileName;
		private final String message;
		private final String code;
		/**
		 * Positions, line and column come straight from Diagnostic, which reports Diagnostic.NOPOS
		 * (-1) when a value is unknown.
		 */
		private final long position;
		private final long startPosition;
		private final long endPosition;
		private final long line;
		private final long col;

		public Message(MessageKind kind, String fileName, String message, String code, long position, long startPosition,
				long endPosition, long line, long col) {
			super();
			this.kind = kind;
			this.fileName = fileName;
			this.message = message;
			this.code = code;
			this.position = position;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			this.line = line;
			this.col = col;
		}

		public MessageKind getKind() {
			return kind;
		}

		public String getMessage() {
			return message;
		}

		public String getCode() {
			return code;
		}

		public long getPosition() {
			return position;
		}

		public long getStartPosition() {
			return startPosition;
		}

		public long getEndPosition() {
			return endPosition;
		}

		public long getLine() {
			return line;
		}

		public long getCol() {
			return col;
		}

		@Override
		public String toString() {
			return kind + ": " + message + " @: " + fileName + ":" + line + ":" + col;
		}

	}

	/**
	 * Searches the whole tree below src, skipping ".svn" directories, and returns an empty array
	 * when nothing is found.
	 */
	public static File[] getJarsInSrc(File src) {
		List<File> jarFiles = new LinkedList<File>();
		getFilesRecursively(jarFiles, src, ".jar");
		return jarFiles.toArray(new File[jarFiles.size()]);
	}

	/**
	 * A null compliance level leaves the compiler's default source and target; null messages means
	 * diagnostics are discarded.
	 */
	public static void parseFromSource(File src, File target, File... jars) {
		parseFromSource(src, target, (String) null, jars);
	}

	public static void parseFromSource(File src, File target, List<Message> messages, File... jars) {
		parseFromSource(src, target, null, messages, jars);
	}

	public static void parseFromSource(File src, File target, String complianceLevel, File... jars) {
		parseFromSource(src, target, complianceLevel, null, jars);
	}

	public static void parseFromSource(File src, File target, String complianceLevel, List<Message> messages,
			File... jars) {
		new JavaCompiler().compile(src, target, complianceLevel, messages, jars);
	}

	/**
	 * Returns without loading the compiler when no .java files exist. Requires running on a JDK,
	 * since the system compiler comes from ToolProvider.
	 */
	private void compile(File src, File target, String complianceLevel, List<Message> messages, File... jars) {
		// Get all .java files to compile
		List<File> files = new ArrayList<>();
		getFilesRecursively(files, src, ".java");
		if (files.size() <= 0)
			return;

		// Get compiler
		javax.tools.JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);

		// Compute the .java files that are to be passed as input of the compilation
		Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(files);

		// Create option list
		ArrayList<String> options = new ArrayList<String>();
		if (complianceLevel != null) {
			options.add("-target");
			options.add(complianceLevel);
			options.add("-source");
			options.add(complianceLevel);
		}
		// Jars are joined with the platform path separator, e.g. /x/a.jar and /x/b.jar give
		// "/x/a.jar:/x/b.jar" on Unix; with no jars no -cp option is passed.
		if (jars.length > 0) {
			options.add("-cp");
			String cp = "";
			boolean first = true;
			for (File jar : jars) {
				if (!first) {
					cp += File.pathSeparator;
				}
				cp += jar.getAbsolutePath();
				first = false;
			}
			options.add(cp);
		}
		options.add("-d");
		options.add(target.getAbsolutePath());
		options.add("-g:none"); // dont compile debug information
		options.add("-nowarn"); // no warnings
		options.add("-Xlint:none"); // no warnings
		options.add("-Xmaxerrs");
		options.add("100"); // maximum numbers of errors
		options.add("-Xmaxwarns");
		options.add("1"); // maximum numbers of warn

		// Create a diagnostic controller, which holds the compilation problems
		DiagnosticCollector<JavaFileObject> diagnosticsCollector = new DiagnosticCollector<>();

		try {
			// Create the task and invoke it
			javax.tools.JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnosticsCollector,
					options, null, compilationUnits);
			// Returns true only when compilation produced no errors.
			boolean success = task.call();

			// If compilation failed collect the diagnostics
			if (!success && messages != null) {
				List<Diagnostic<? extends JavaFileObject>> diagnostics = diagnosticsCollector.getDiagnostics();
				for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics) {
					JavaFileObject file = diagnostic.getSource();
					String fileName = "UNKNOWN";
					if (file != null)
						fileName = file.getName();
					// getMessage(null) renders the text in the default locale.
					switch (diagnostic.getKind()) {
					case ERROR:
						messages.add(new Message(MessageKind.ERROR, fileName, diagnostic.getMessage(null),
								diagnostic.getCode(), diagnostic.getPosition(), diagnostic.getStartPosition(),
								diagnostic.getEndPosition(), diagnostic.getLineNumber(), diagnostic.getColumnNumber()));
						break;
					case MANDATORY_WARNING:
						messages.add(new Message(MessageKind.MANDATORY_WARNING, fileName, diagnostic.getMessage(null),
								diagnostic.getCode(), diagnostic.getPosition(), diagnostic.getStartPosition(),
								diagnostic.getEndPosition(), diagnostic.getLineNumber(), diagnostic.getColumnNumber()));
						break;
					case NOTE:
						messages.add(new Message(MessageKind.NOTE, fileName, diagnostic.getMessage(null),
								diagnostic.getCode(), diagnostic.getPosition(), diagnostic.getStartPosition(),
								diagnostic.getEndPosition(), diagnostic.getLineNumber(), diagnostic.getColumnNumber()));
						break;
					case OTHER:
						messages.add(new Message(MessageKind.OTHER, fileName, diagnostic.getMessage(null),
								diagnostic.getCode(), diagnostic.getPosition(), diagnostic.getStartPosition(),
								diagnostic.getEndPosition(), diagnostic.getLineNumber(), diagnostic.getColumnNumber()));
						break;
					case WARNING:
						messages.add(new Message(MessageKind.WARNING, fileName, diagnostic.getMessage(null),
								diagnostic.getCode(), diagnostic.getPosition(), diagnostic.getStartPosition(),
								diagnostic.getEndPosition(), diagnostic.getLineNumber(), diagnostic.getColumnNumber()));
						break;
					}
				}
			}
		} finally {
			// The file manager is closed even when compilation fails or throws; an error while
			// closing is only printed.
			try {
				fileManager.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends matches to files in depth-first order; order within a directory follows listFiles,
	 * which does not guarantee any order.
	 */
	private static void getFilesRecursively(List<File> files, File dir, String ext) {
		// listFiles returns null when dir is not a readable directory, which then adds nothing.
		File[] filelist = dir.listFiles();
		if (filelist == null)
			return;
		for (File f : filelist) {
			// Matches any directory whose name merely contains ".svn", not only one named exactly
			// that.
			if (f.isDirectory() && !f.getName().contains(".svn")) {
				getFilesRecursively(files, f, ext);
			} else if (f.isFile() && f.getName().endsWith(ext)) {
				files.add(f);
			}
		}
	}
}
