package at.mivodor.splinter.source.parser;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.plugin.SourcePlugin;
import at.mivodor.utils.files.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Abstract parser class for source files. It provides several utility methods.
 *
 */
public abstract class SourceParser {

    public static final boolean DEBUG = true;

    public static final String SOURCE_FILE = "sourceFile";

    private Project project;

    public SourceParser(Project project) {
        this.project = project;
    }

    /**
     * Parses a root directory to retrieve all artifacts. This method automatically detects all files.
     *
     * @param dir
     * @return
     */
    public Set<Artifact> parse(File dir) {
        return parse(getSourceFiles(dir));
    }

    /**
     * Returns the source type that can be handled.
     *
     * @return
     */
    public abstract SourceType getSourceType();

    /**
     * Parses the given source files to construct artifacts.
     *
     * @param files
     * @return
     */
    public abstract Set<Artifact> parse(File... files);

    /**
     * Collects all source files belonging to a specific source type recursively.
     *
     * @param dir root directory containing source files
     * @return all source files belonging to a specific source type
     */
    public File[] getSourceFiles(File dir) {
        // A set, so a file reached through two overlapping roots is listed once; the returned
        // order is not defined.
        Set<File> sourceFiles = new HashSet<>();
        getFilesRecursively(sourceFiles, dir);
        return sourceFiles.toArray(new File[sourceFiles.size()]);
    }

    private void getFilesRecursively(Set<File> files, File dir) {
        // A missing or null root yields no files rather than an error.
        if (dir == null || !dir.exists()) {
            return;
        }
        // A plain file given as the root is kept only if this parser accepts it.
        if (dir.isFile()) {
            if (isSourceFile(dir)) {
                files.add(dir);
            }
            return;
        }
        // listFiles returns null when the directory cannot be read; such a directory yields no files.
        File[] filelist = dir.listFiles();
        if (filelist == null) {
            return;
        }
        for (File f : filelist) {
            // Skips any directory whose name contains ".svn", so version control metadata is never
            // parsed.
            if (f.isDirectory() && f.getName().contains(".svn")) {
                continue;
            }
            getFilesRecursively(files, f);
        }
    }

    /**
     * Check if the file is a source file that can be handled by this source parser.
     *
     * @param f
     * @return
     */
    public abstract boolean isSourceFile(File f);

    public Project getProject() {
        return project;
    }

    /**
     * Parses a root directory to retrieve all artifacts recursively.
     *
     * @param dir
     * @return
     */
    public static final Set<Artifact> parseSources(File dir, Project project) {
        return parseSources(project, dir);
    }

    /**
     * Parses the given files and directories to retrieve all artifacts recursively.
     *
     * @param project
     * @param files
     * @return
     */
    public static final Set<Artifact> parseSources(Project project, File... files) {
        // Parsers run in the order of createSourceParsers, and each file goes to the first parser
        // that claims it.
        Set<Artifact> artifacts = new HashSet<>();
        Set<File> parsedFiles = new HashSet<>();
        List<SourceParser> parsers = createSourceParsers(project);
        AnnotationType annotationType = project.getAnnotationType();
        // Computed before parsing so a bad argument fails before any parser runs.
        File commonDir = findCommonAncestorDirectory(files);
        // There must be a common directory so that the names are still relative at the end.
        if (commonDir == null) {
            throw new IllegalArgumentException("All elements in files must have a common ancestor directory");
        }
        for (SourceParser parser : parsers) {
            Set<File> fileSet = new HashSet<>();
            for (File f : files) {
                File[] toParse = parser.getSourceFiles(f);
                fileSet.addAll(Arrays.asList(toParse));
            }
            // Remove all already parsed files
            fileSet.removeAll(parsedFiles);
            // Remember the parsed files
            parsedFiles.addAll(fileSet);
            // Sized after the removal, so it holds only files new to this parser.
            File[] remainingFiles = new File[fileSet.size()];
            // An empty set skips the parser, so parse is never called with no files.
            if (!fileSet.isEmpty()) {
                fileSet.toArray(remainingFiles);
                if (DEBUG) {
                    System.out.println(parser.getClass().getCanonicalName());
                    System.out.println("parse " + remainingFiles.length);
                    System.out.print("[");
                    boolean first = true;
                    for (File f : remainingFiles) {
                        if (!first) {
                            System.out.print(", ");
                        } else {
                            first = false;
                        }
                        System.out.print(f);
                    }
                    System.out.println("]");
                }
                // start the parsing
                artifacts.addAll(parser.parse(remainingFiles));
            }
        }
        // Post-processing sees the artifacts of every parser at once, after all parsing has
        // finished.
        if (annotationType != null) {
            annotationType.postProcess(artifacts);
        }

        // Only a directory root is stripped; with a single file the common ancestor is that file,
        // and its paths stay as they are.
        if (commonDir.isDirectory()) {
            makeSourceFileRelative(commonDir, artifacts);
        }
        return artifacts;
    }

    /**
     * Finds the first common parent common directory for all given files.
     *
     * @param files
     * @return 
     */
    private static File findCommonAncestorDirectory(File[] files) {
        return FileUtil.findCommonDirectory(Arrays.asList(files));
    }

    /**
     * Creates all source parsers.
     *
     * @return an instance of every registered source parser
     */
    public static List<SourceParser> createSourceParsers(Project project) {
        // Order follows project.getSourcePlugins(), which decides which parser gets a file first
        // in parseSources.
        List<SourceParser> sourceParsers = new LinkedList<>();
        List<SourceType> sourceTypes = project.getSourceTypesToHandle();
        for (SourcePlugin sourcePlugin : project.getSourcePlugins()) {
            // Plugins for source types the project does not handle are skipped; a null parser from
            // a plugin is dropped.
            if (sourceTypes.contains(sourcePlugin.getSourceType())) {
                SourceParser parser = sourcePlugin.createSourceParser(project);
                if (parser != null) {
                    sourceParsers.add(parser);
                }
            }
        }
        return sourceParsers;
    }

    /**
     * Helper method to make all source paths relative in the given artifacts.
     *
     * @param dir the root directory common to all artifacts
     * @param artifacts the artifacts
     */
    public static void makeSourceFileRelative(File dir, Artifact... artifacts) {
        String dirPath = dir.getAbsolutePath();
        for (Artifact a : artifacts) {
            Optional<String> opt = a.getProperty(SourceParser.SOURCE_FILE);
            // Every artifact must carry SOURCE_FILE; an empty Optional throws here.
            String sourcePath = opt.get();
            if (new File(sourcePath).isAbsolute()) {
                // Strips the directory prefix by length alone, keeping the leading separator: dir
                // "/a/b" and "/a/b/X.java" give "/X.java".
                String relativePath = sourcePath.substring(dirPath.length());
                a.putProperty(SourceParser.SOURCE_FILE, relativePath);
            }
        }
    }

    /**
     * Helper method to make all source paths relative in the given artifacts.
     *
     * @param dir the root directory common to all artifacts
     * @param artifacts the artifacts
     */
    public static void makeSourceFileRelative(File dir, Set<Artifact> artifacts) {
        String dirPath = dir.getAbsolutePath();
        for (Artifact a : artifacts) {
            Optional<String> opt = a.getProperty(SourceParser.SOURCE_FILE);
            String sourcePath = opt.get();
            // Paths that are already relative are left untouched, so calling this twice does no
            // further harm.
            if (new File(sourcePath).isAbsolute()) {
                String relativePath = sourcePath.substring(dirPath.length());
                a.putProperty(SourceParser.SOURCE_FILE, relativePath);
            }
        }
    }
}
