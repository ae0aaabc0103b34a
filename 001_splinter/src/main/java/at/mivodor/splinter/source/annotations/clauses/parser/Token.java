/*
 * Token of the clause grammar, with its kind, line and column, and the text of feature tokens in
 * str. Kind labels print as the operator symbols, so parser errors show "&&" rather than "and".
 */
package at.mivodor.splinter.source.annotations.clauses.parser;

public class Token {

	public enum Kind {
		none("none"),
		feature("feature"),
		and("&&"), or("||"), imp("=>"), not("!"), lpar("("), rpar(")"), eof("EOF");

		private String label;

		private Kind(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return this.label;
		}
	}

	public Kind kind;
	public final int line;
	public final int col;
	public String str;
	public int val;

	public Token(Kind kind, int line, int col) {
		this.kind = kind;
		this.line = line;
		this.col = col;
	}

	@Override
	public String toString() {
		return "Token [kind=" + kind + ", line=" + line + ", col=" + col + ", str=" + str + ", val=" + val + "]";
	}
}
