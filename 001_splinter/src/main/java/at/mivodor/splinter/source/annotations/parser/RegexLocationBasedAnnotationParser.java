/*
 * Scans text files line by line with four regexes that subclasses supply, and builds a tree of
 * annotation artifacts per file. parse takes the markers of each line in column order from
 * getAnnotationsInLine and keeps a stack of open branches. An if marker pushes a child of the
 * innermost open branch, or of the file's BaseAnnotation. Else-if and else markers close the top
 * branch and push a new one under it, and an end marker closes the top branch.
 */
package at.mivodor.splinter.source.annotations.parser;

import at.mivodor.splinter.project.Project;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.parser.ClauseParser;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;
import at.mivodor.splinter.source.artifacts.annotations.ElseAnnotationArtifact;
import at.mivodor.utils.files.BufferedFileReader;
import at.mivodor.utils.files.Line;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RegexLocationBasedAnnotationParser extends LocationBasedAnnotationParser {

	/**
	 * Inside this class this nested enum hides the package-level AnnotationKind; it records which
	 * regex produced a match.
	 */
	enum AnnotationKind {
		IF, ELSEIF, ELSE, END
	}

	public class Annotation implements Comparable<Annotation> {
		private AnnotationKind kind;
		private String annotation;
		private int line;
		private int col;

		public Annotation(AnnotationKind kind, String annotation, int line, int col) {
			this.kind = kind;
			this.annotation = annotation;
			this.line = line;
			this.col = col;
		}

		/**
		 * Compares by column only, because every list that gets sorted holds the matches of a
		 * single line.
		 */
		@Override
		public int compareTo(Annotation o) {
			return this.col - o.col;
		}

		@Override
		public String toString() {
			return "Annotation [kind=" + kind + ", annotation=" + annotation + ", line=" + line + ", col=" + col + "]";
		}

		public AnnotationKind getKind() {
			return kind;
		}

		public String getAnnotation() {
			return annotation;
		}

		public int getLine() {
			return line;
		}

		public int getCol() {
			return col;
		}

	}

	public RegexLocationBasedAnnotationParser(Project project) {
		super(project);
	}

	public abstract String getIfRegex();

	public abstract String getElseIfRegex();

	public abstract String getElseRegex();

	public abstract String getEndRegex();

	/**
	 * The returned text goes to ClauseParser, which throws an Error on text it cannot parse.
	 */
	public abstract String getIfClause(String annotation);

	public abstract String getElseIfClause(String annotation);

	@Override
	public Map<File, BaseAnnotation> parse(File... files) {
		Map<File, BaseAnnotation> annotations = new HashMap<>();

		for (File file : files) {
			// storage for the parsed annotations
			BaseAnnotation base = new BaseAnnotation();

			try (BufferedFileReader in = new BufferedFileReader(file)) {
				// Branches still open in this file; the top is the innermost one, which the next
				// else-if, else or end marker closes.
				Stack<AnnotationArtifact> stack = new Stack<>();

				// iterate over all lines and search for annotations
				Line line = in.readLine();
				while (line != null) {
					List<Annotation> annos = getAnnotationsInLine(line);
					for (Annotation anno : annos) {

						switch (anno.kind) {
							case IF:
								// if definition found; create artifact to hold annotation attributes
								// get clause
								String cl = getIfClause(anno.annotation);
								Clause clause = parseClause(cl);

								// create annotation with defined feature
								AnnotationArtifact parent = base;
								if (!stack.isEmpty()) {
									parent = stack.peek();
								}

								AnnotationArtifact ifDef = new AnnotationArtifact(parent, anno.annotation, getAnnotationType(), clause);
								// POS adds the match column to the line's start position, e.g. 120
								// and 4 give 124. LENGTH covers the whole marker text, not only
								// the clause.
								ifDef.putProperty(POS, line.getStartPosition() + anno.col);
								ifDef.putProperty(LENGTH, anno.annotation.length());
								ifDef.putProperty(LINE, anno.line);
								ifDef.putProperty(COL, anno.col);

								// push annotation on the stack
								stack.push(ifDef);
								break;
							case ELSEIF:
								// get clause
								cl = getElseIfClause(anno.annotation);
								clause = parseClause(cl);

								// get parent
								parent = stack.pop();
								parent.putProperty(END_POS, line.getStartPosition() + anno.col);
								parent.putProperty(END_LINE, anno.line);
								parent.putProperty(END_COL, anno.col);
								parent.putProperty(END_LENGTH, 0);

								// add else definition to parent
								ElseAnnotationArtifact elseIfDef = new ElseAnnotationArtifact(parent, anno.annotation, getAnnotationType(), clause);
								elseIfDef.putProperty(POS, line.getStartPosition() + anno.col);
								elseIfDef.putProperty(LENGTH, anno.annotation.length());
								elseIfDef.putProperty(LINE, anno.line);
								elseIfDef.putProperty(COL, anno.col);

								// append on the stack
								stack.push(elseIfDef);
								break;
							case ELSE:
								// else definition found; get if def
								parent = stack.pop();
								parent.putProperty(END_POS, line.getStartPosition() + anno.col);
								parent.putProperty(END_LINE, anno.line);
								parent.putProperty(END_COL, anno.col);
								parent.putProperty(END_LENGTH, 0);

								// add else definition to parent
								ElseAnnotationArtifact elseDef = new ElseAnnotationArtifact(parent, anno.annotation, getAnnotationType());
								elseDef.putProperty(POS, line.getStartPosition() + anno.col);
								elseDef.putProperty(LENGTH, anno.annotation.length());
								elseDef.putProperty(LINE, anno.line);
								elseDef.putProperty(COL, anno.col);

								// append on the stack
								stack.push(elseDef);
								break;
							case END:
								try {
									// now extract endif definitions
									parent = stack.pop();
									parent.putProperty(END_POS, line.getStartPosition() + anno.col);
									parent.putProperty(END_LINE, anno.line);
									parent.putProperty(END_COL, anno.col);
									parent.putProperty(END_LENGTH, anno.annotation.length());
								} catch (EmptyStackException e) {
									throw new IllegalStateException(EmptyStackException.class.getName() + " at line: " + anno.line + " col: " + anno.col);
								}
						}
					}
					line = in.readLine();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}

			// Files with no top-level annotation are left out of the map, and the keys are
			// absolute File objects.
			if (!base.getChildren().isEmpty()) {
				annotations.put(file.getAbsoluteFile(), base);
			}
		}

		return annotations;
	}

	public List<Annotation> getAnnotationsInLine(Line line) {
		List<Annotation> annos = new LinkedList<Annotation>();
		Matcher m;
		String id;
		int col;

		// if defs
		m = Pattern.compile(getIfRegex()).matcher(line.getLine());
		while (m.find()) {
			// get annotation
			id = m.group();
			col = m.start();
			annos.add(new Annotation(AnnotationKind.IF, id, line.getLineNumber(), col));
		}

		// else-if defs
		m = Pattern.compile(getElseIfRegex()).matcher(line.getLine());
		while (m.find()) {
			// get annotation
			id = m.group();
			col = m.start();
			annos.add(new Annotation(AnnotationKind.ELSEIF, id, line.getLineNumber(), col));
		}

		// else defs
		m = Pattern.compile(getElseRegex()).matcher(line.getLine());
		while (m.find()) {
			// get annotation
			id = m.group();
			col = m.start();
			annos.add(new Annotation(AnnotationKind.ELSE, id, line.getLineNumber(), col));
		}

		// end defs
		m = Pattern.compile(getEndRegex()).matcher(line.getLine());
		while (m.find()) {
			// get annotation
			id = m.group();
			col = m.start();
			annos.add(new Annotation(AnnotationKind.END, id, line.getLineNumber(), col));
		}

		// The sort is stable, so matches at the same column stay in the order if, else-if, else,
		// end. That order decides which one survives removeRedundancies when two spans are
		// identical.
		Collections.sort(annos);

		annos = removeRedundancies(annos);

		return annos;
	}

	/**
	 * Removes redundant annotations like ifdef's which are also found by endif regex.
	 *
	 * @param annos the annotations found in a line
	 * @return the annotations not covered by another annotation
	 */
	private List<Annotation> removeRedundancies(List<Annotation> annos) {
		// Drops any match that lies completely inside another match, for example an end regex that
		// also matches part of an if marker. If two matches cover exactly the same span, only the
		// first is kept.
		List<Annotation> filtered = new LinkedList<>();

		filtered.addAll(annos);

		for (Annotation an1 : annos) {
			for (Annotation an2 : annos) {
				if (an1 == an2) continue;

				int col1 = an1.col;
				int col2 = an2.col;

				int length1 = an1.annotation.length();
				int length2 = an2.annotation.length();

				// Example: an if match at column 4 of length 10 ends at 14, and an end match at
				// column 6 of length 5 ends at 11. Since 4 <= 6 and 14 >= 11, the end match is
				// dropped. The contains check stops a match that was already dropped from dropping
				// others.
				if (filtered.contains(an1) && col1 <= col2 && col1 + length1 >= col2 + length2) {
					filtered.remove(an2);
				}
			}
		}

		return filtered;
	}

	private Clause parseClause(String cl) {
		return new ClauseParser(getProject()).parse(cl);
	}
}
