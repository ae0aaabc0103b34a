/*
 * Keeps the artifacts whose tree root names a source file starting with any of the given relative
 * paths; with no paths the input collection is returned unchanged.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.parser.SourceParser;
import at.mivodor.splinter.source.service.IFilter;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * A filter that selects artifacts associated to a certain sourcefile.
 */
public class FileFilter implements IFilter<Collection<Artifact>> {

	private String[] relativePaths;
	
	public FileFilter(String... relativePaths) {
		this.relativePaths = relativePaths;
	}
	
	@Override
	public Collection<Artifact> process(Collection<Artifact> artifacts) {
		
		if (relativePaths.length == 0) {
			return artifacts;
		}
		
		Set<Artifact> filtered = new HashSet<>();
		
		for (Artifact artifact : artifacts) {
			String sourceFile = getRootSourceFile(artifact);		
			// Both sides go through File.getPath and lose one leading separator, so with / as
			// separator "/src/a/B.java" becomes "src/a/B.java" and matches the path "src/a".
			File srcFile = new File(sourceFile);
			sourceFile = srcFile.getPath();
			if (sourceFile.startsWith(File.separator)) {
				sourceFile = sourceFile.substring(1);
			}
			
			for (String retPath : relativePaths) {
				File relFile = new File(retPath);
				retPath = relFile.getPath();
				if (retPath.startsWith(File.separator)) {
					retPath = retPath.substring(1);
				}
				
				if (sourceFile.startsWith(retPath)) {
					filtered.add(artifact);
					break;
				}
			}
		}
		
		return filtered;
	}
	
	private String getRootSourceFile(Artifact artifact) {
		Artifact root = new RootService<Artifact>().process(artifact);
		
		Optional<String> sourceFileProp = root.getProperty(SourceParser.SOURCE_FILE);
		// Optional.get throws NoSuchElementException when the root has no source file property.
		String sourceFile = sourceFileProp.get();
		
		return sourceFile;
	}

}
