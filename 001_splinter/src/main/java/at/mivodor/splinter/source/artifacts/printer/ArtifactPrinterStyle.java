/*
 * Holds text style settings, namely bold, italic, underline and colours, for artifacts, property
 * artifacts, annotations, properties and cross-references.
 */
package at.mivodor.splinter.source.artifacts.printer;

import at.mivodor.utils.console.BackgroundColor;
import at.mivodor.utils.console.ForegroundColor;

public class ArtifactPrinterStyle {

	private Style artifact;
	private Style propertyArtifact;
	private Style annotationArtifact;
	private Style property;
	private Style artifactCrossReference;
	
	/**
	 * An inner, non-static class, so each Style belongs to an enclosing ArtifactPrinterStyle
	 * instance.
	 */
	public class Style {
		
		private boolean bold;
		private boolean italic;
		private boolean underline;
		private ForegroundColor color;
		private BackgroundColor backgroundColor;
		
	}
	
}
