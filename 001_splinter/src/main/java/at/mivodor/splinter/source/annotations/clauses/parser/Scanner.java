package at.mivodor.splinter.source.annotations.clauses.parser;

import static at.mivodor.splinter.source.annotations.clauses.parser.Token.Kind.*;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Splits clause text into {@link Token}s. A feature name is any run of characters other than
 * white space and ()!&|=. Lines and columns start at 1.
 */
public class Scanner {
	private static final int EOF = -1;

	private Reader in;
	private int ch;
	/**
	 * col is 0 before the first read, and nextCh makes it 1 for the first character.
	 */
	private int line = 1, col = 0;

	public Scanner(Reader in) {
		this.in = in;
		// Reads one character ahead, so ch always holds the next unconsumed character.
		nextCh();
	}

	private void nextCh() {
		try {
			ch = in.read();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// A newline resets col to 0, so the following character is in column 1.
		if (ch == '\n') {
			line++;
			col = 0;
		} else {
			col++;
		}
	}

	/**
	 * @return the next token; at the end of input an eof token on every call. A character that
	 *         starts no token gives a none token.
	 */
	public Token next() {
		while (ch != EOF && Character.isWhitespace(ch)) {
			nextCh();
		}
		// The token takes the position of its first character.
		Token t = new Token(none, line, col);
		switch (ch) {
		case EOF:
			t.kind = eof;
			break;
		case '&':
			// A lone &, | or = is consumed and leaves the token as none.
			nextCh();
			if (ch == '&') {
				t.kind = and;
				nextCh();
			}
			break;
		case '|':
			nextCh();
			if (ch == '|') {
				t.kind = or;
				nextCh();
			}
			break;
		case '=':
			nextCh();
			if (ch == '>') {
				t.kind = imp;
				nextCh();
			}
			break;
		case '!':
			t.kind = not;
			nextCh();
			break;
		case '(':
			t.kind = lpar;
			nextCh();
			break;
		case ')':
			t.kind = rpar;
			nextCh();
			break;
		default:
			StringBuilder name = new StringBuilder();
			// Stops at white space or an operator character, so A&&B scans as A, &&, B. A name
			// here is never empty.
			while (ch != EOF && !Character.isWhitespace(ch) && "()!&|=".indexOf(ch) < 0) {
				name.append((char) ch);
				nextCh();
			}
			t.kind = feature;
			t.str = name.toString();
		}
		return t;
	}
}
