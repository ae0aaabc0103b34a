/*
 * Prints artifact trees depth-first, indenting each node by one tab per level of the iterator's
 * relative depth. The console variant picks a format by runtime type and colours each part: id and
 * type, cross-references, presence condition, annotation and properties. Match artifacts print
 * their left and right sides with a link marker and a similarity. The PrintStream variant writes
 * an uncoloured line with id, type, presence condition and, for an Artifact, the annotation.
 * Identity hash codes in brackets let a reader pair a reference with its target.
 */
package at.mivodor.splinter.source.artifacts.printer;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.IArtifact;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.service.artifact.diff.MatchArtifact;
import at.mivodor.utils.console.Console;
import at.mivodor.utils.console.ForegroundColor;
import at.mivodor.utils.iterator.IteratorType;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;

public class ArtifactPrinter {
	
	private static ArtifactPrinterStyle style;
	
	public static void print(IArtifact a) {
		ArtifactTreeIterator<IArtifact> it = new ArtifactTreeIterator<>(a, IteratorType.DFS);
		print(it);
	}
		
	public static void print(Collection<? extends IArtifact> artifacts) {
		ArtifactTreeIterator<? extends IArtifact> it = new ArtifactTreeIterator<>(artifacts, IteratorType.DFS);
		print(it);
	}
	
	private static void print(ArtifactTreeIterator<? extends IArtifact> it) {
		while (it.hasNext()) {
			// Resetting before and after each line keeps a colour left by one artifact out of the
			// indentation and the next line.
			Console.reset();
			
			IArtifact ia = it.next();
			int depth = it.getRelativeDepth();
			for (int i=0; i<depth; i++) {
				Console.print("\t");
			}
			
			printArtifact(ia);

			Console.println();
			Console.reset();
		}
	}
	
	private static void printArtifact(IArtifact ia) {
		
		// Branches are tried in order and the first match wins; an IArtifact matching none of them
		// prints only its indentation.
		if (ia instanceof PropertyArtifact) {
			PropertyArtifact a = (PropertyArtifact) ia;
			printPropertyArtifact(a);
		} else if (ia instanceof AnnotationArtifact) {
			AnnotationArtifact a = (AnnotationArtifact) ia;
			printAnnotationArtifact(a);
		} else if (ia instanceof MatchArtifact<?>) {
			MatchArtifact<?> a = (MatchArtifact<?>) ia;
			printMatchArtifact(a);
		} else if (ia instanceof Artifact) {
			Artifact a = (Artifact) ia;
			printArtifact(a);
		}
	}
	
	private static void printPropertyArtifact(PropertyArtifact a) {
		
		Console.setColor(ForegroundColor.BLUE);
		Console.print(a.getId() + " (" + a.getType() + ")");
		
		boolean first = true;
		String refs = "";
		for (ArtifactCrossReference ref : a.getReferences()) {
			if (!first)
				refs += "; ";
			// Targets are listed by id with their identity hash, matching the red marker printed
			// on artifacts that are referenced.
			refs += ref.getTarget().getId() + " [" + System.identityHashCode(ref.getTarget()) + "]";
			first = false;
		}
		
		// The red identity hash appears only on artifacts that some other artifact refers to.
		if (!a.getReferencedBy().isEmpty()) {
			Console.setColor(ForegroundColor.RED);
			Console.print(" [" + System.identityHashCode(a) + "]");
		}
		Console.setColor(ForegroundColor.GREEN);
		Console.print(" <" + refs + ">");
		
		Console.setColor(ForegroundColor.DARK_CYAN);
		Console.print(" <" + a.getPresentsCondition() + ">");
		
		if (a.getAnnotation() != null) {
			Console.setColor(ForegroundColor.CYAN);
			Console.print(" <" + a.getAnnotation() + ">");
		}
		
		Console.setColor(ForegroundColor.MAGENTA);
		String props = "";
		first = true;
		for (Map.Entry<String, Object> entry : a.getProperties().entrySet()) {
			if (!first)
				props += "; ";
			props += entry.getKey() + ": " + entry.getValue();
			first = false;
		}
		Console.print(" {" + props + "}");
	}
	
	private static void printAnnotationArtifact(AnnotationArtifact a) {
		Console.setColor(ForegroundColor.CYAN);
		Console.print(a.getId() + " (" + a.getType() + ")");
		Console.print(" <" + a.getClause() + ">");
		Console.setColor(ForegroundColor.DARK_CYAN);
		Console.print(" <" + a.getPresentsCondition() + ">");
		
		Console.setColor(ForegroundColor.MAGENTA);
		String props = "";
		boolean first = true;
		for (Map.Entry<String, Object> entry : a.getProperties().entrySet()) {
			if (!first)
				props += "; ";
			props += entry.getKey() + ": " + entry.getValue();
			first = false;
		}
		Console.print(" {" + props + "}");
	}
	
	private static void printMatchArtifact(MatchArtifact<?> a) {
		// Output shape: left [hash] <---> right [hash] (similarity%), with <-/-> in place of the
		// arrow when unmatched.
		printArtifact(a.getLeftArtifact());
		
		Console.print(" [" + System.identityHashCode(a.getLeftArtifact()) + "]");
		
		Console.setColor(ForegroundColor.DARK_GRAY);
		if (a.isMatched()) {
			Console.print(" <---> ");
		} else {
			Console.print(" <-/-> ");
		}

		printArtifact(a.getRightArtifact());
		
		Console.print(" [" + System.identityHashCode(a.getRightArtifact()) + "]");
		
		Console.print(" (" + (a.getSimilarity()) + "%)");
	}
	
	private static void printArtifact(Artifact a) {
		
		// Plain artifacts are printed in black, property artifacts in blue and annotations in
		// cyan.
		Console.setColor(ForegroundColor.BLACK);
		Console.print(a.getId() + " (" + a.getType() + ")");
		
		boolean first = true;
		String refs = "";
		for (ArtifactCrossReference ref : a.getReferences()) {
			if (!first)
				refs += "; ";
			// Unlike property artifacts, references here print getTargetString rather than the
			// target's id.
			refs += ref.getTargetString() + " [" + System.identityHashCode(ref.getTarget()) + "]";
			first = false;
		}
		
		if (!a.getReferencedBy().isEmpty()) {
			Console.setColor(ForegroundColor.RED);
			Console.print(" [" + System.identityHashCode(a) + "]");
		}
		Console.setColor(ForegroundColor.GREEN);
		Console.print(" <" + refs + ">");
		
		Console.setColor(ForegroundColor.DARK_CYAN);
		Console.print(" <" + a.getPresentsCondition() + ">");
		
		if (a.getAnnotation() != null) {
			Console.setColor(ForegroundColor.CYAN);
			Console.print(" <" + a.getAnnotation() + ">");
		}
		
		Console.setColor(ForegroundColor.MAGENTA);
		String props = "";
		first = true;
		for (Map.Entry<String, Object> entry : a.getProperties().entrySet()) {
			if (!first)
				props += "; ";
			props += entry.getKey() + ": " + entry.getValue();
			first = false;
		}
		Console.print(" {" + props + "}");
	}
	
	public static void print(IArtifact a, PrintStream out) {
		ArtifactTreeIterator<IArtifact> it = new ArtifactTreeIterator<>(a, IteratorType.DFS);
		print(it, out);
	}
	
	/**
	 * Writes only to the given stream and never touches Console.
	 */
	private static void print(ArtifactTreeIterator<? extends IArtifact> it, PrintStream out) {
		while (it.hasNext()) {
			IArtifact ia = it.next();
			int depth = it.getRelativeDepth();
			for (int i=0; i<depth; i++) {
				out.print("\t");
			}
			
			out.print(ia.getId());
			out.print(" (" + ia.getType() + ")");
			
			out.print(" <" + ia.getPresentsCondition() + ">");
			if (ia instanceof Artifact) {
				// A null annotation prints as <null> here, whereas the console variant leaves it
				// out.
				out.print(" <" + ((Artifact) ia).getAnnotation() + ">");
			}
			
			out.println();
		}
	}
}
