package at.mivodor.splinter.source.artifacts;

import at.mivodor.splinter.source.plugin.SourcePlugin;

/**
 * Interface for implementing a source type. Source types define the type of a source artifact.
 * (Java, Javascript, C, PHP, HTML, ...)
 * 
 *
 */
public interface SourceType {

  /**
   * The file extensions for this source type (e. g. java, php, class, ...).
   * 
   * @return an array with the file extensions including the dot (e.g. ".class")
   */
  public String[] getFileExtensions();
  
  /**
   * Gets plugin instance for source type
   * 
   * @return the plugin instance
   */
  public SourcePlugin getSourcePlugin();
  
}
