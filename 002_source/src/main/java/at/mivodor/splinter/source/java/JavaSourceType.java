/*
 * Describes Java sources as files ending in .java and ties them to the Java plugin. One lazily
 * created instance is shared, while getSourcePlugin builds a new plugin on each call.
 */
package at.mivodor.splinter.source.java;

import at.mivodor.splinter.source.artifacts.SourceType;
import at.mivodor.splinter.source.plugin.SourcePlugin;

public class JavaSourceType implements SourceType {

	private JavaSourceType() {
		super();
	}

	public String[] getFileExtensions() {
		return new String[]{".java"};
	}

	private static JavaSourceType INSTANCE;

	public SourcePlugin getSourcePlugin() {
		return new JavaPlugin();
	}

	public static JavaSourceType getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new JavaSourceType();
		}
		return INSTANCE;
	}
}
