// Stand-in for SPLCATool's no.sintef.ict.splcatool.CNF (SPLCATool is served by no registry).
// Reads DIMACS files; also holds the CNF of an SXFM model (see SXFM).
package no.sintef.ict.splcatool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import splar.core.constraints.BooleanVariable;
import splar.core.constraints.BooleanVariableInterface;
import splar.core.constraints.CNFClause;
import splar.core.constraints.CNFFormula;
import splar.core.constraints.CNFLiteral;

/**
 * A CNF with numbered variables 1..n, each with an ID.
 */
public class CNF {

	/** Input formats. */
	public enum type {
		dimacs
	}

	/** "c &lt;nr&gt; &lt;name&gt;" (or "c &lt;nr&gt;$ &lt;name&gt;") names variable nr. */
	private static final Pattern NAME = Pattern.compile("c\\s+(\\d+)\\$?\\s+(\\S.*)");

	private CNFFormula cnf;
	private Map<String, Integer> nrs = new HashMap<>();

	/**
	 * Reads a DIMACS file: "c nr name" comments name variables (a variable without a name is
	 * called by its number), "p cnf vars clauses" is the header, clauses are signed numbers each
	 * ended by 0, a "%" line ends the input. Every variable 1..n exists, n being the larger of the
	 * header count and the highest number used.
	 *
	 * @throws IOException if the file cannot be read or has a bad line.
	 */
	public CNF(String file, type t) throws IOException {
		this(readDimacs(file));
	}

	CNF(CNFFormula cnf) {
		this.cnf = cnf;
		for (BooleanVariableInterface v : cnf.getVariables()) {
			nrs.put(v.getID(), nrs.size() + 1);
		}
	}

	private static CNFFormula readDimacs(String file) throws IOException {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(file));
		} catch (InvalidPathException e) {
			throw new IOException("cannot read " + file, e);
		}
		Map<Integer, String> names = new HashMap<>();
		List<List<Integer>> clauses = new ArrayList<>();
		List<Integer> clause = new ArrayList<>();
		int n = 0;
		for (String line : lines) {
			String l = line.trim();
			if (l.startsWith("%")) {
				break;
			}
			try {
				if (l.startsWith("c")) {
					Matcher m = NAME.matcher(l);
					if (m.matches()) {
						names.put(Integer.parseInt(m.group(1)), m.group(2).trim());
						n = Math.max(n, Integer.parseInt(m.group(1)));
					}
				} else if (l.startsWith("p")) {
					String[] header = l.split("\\s+");
					if (header.length != 4 || !header[1].equals("cnf")) {
						throw new IOException("bad header in " + file + ": " + line);
					}
					n = Math.max(n, Integer.parseInt(header[2]));
				} else if (!l.isEmpty()) {
					for (String token : l.split("\\s+")) {
						int literal = Integer.parseInt(token);
						if (literal == 0) {
							clauses.add(clause);
							clause = new ArrayList<>();
						} else {
							clause.add(literal);
							n = Math.max(n, Math.abs(literal));
						}
					}
				}
			} catch (NumberFormatException e) {
				throw new IOException("bad line in " + file + ": " + line, e);
			}
		}
		if (!clause.isEmpty()) {
			clauses.add(clause);
		}
		CNFFormula cnf = new CNFFormula();
		List<BooleanVariableInterface> variables = new ArrayList<>();
		for (int nr = 1; nr <= n; nr++) {
			BooleanVariableInterface v = new BooleanVariable(names.getOrDefault(nr, String.valueOf(nr)));
			if (!cnf.addVariable(v)) {
				throw new IOException("variable name '" + v.getID() + "' used twice in " + file);
			}
			variables.add(v);
		}
		for (List<Integer> c : clauses) {
			CNFClause cnfClause = new CNFClause();
			for (int literal : c) {
				cnfClause.addLiteral(new CNFLiteral(variables.get(Math.abs(literal) - 1), literal > 0));
			}
			cnf.addClause(cnfClause);
		}
		return cnf;
	}

	/**
	 * @return every variable 1..n, in number order.
	 */
	public Set<BooleanVariableInterface> getVariables() {
		return new LinkedHashSet<>(cnf.getVariables());
	}

	/**
	 * @return the number (1..n) of the variable with the given ID, or null if there is none.
	 */
	public Integer getNr(String id) {
		return nrs.get(id);
	}

	/**
	 * @return all clauses, in file order.
	 */
	public List<CNFClause> getClauses() {
		return cnf.getClauses();
	}

	public CNFFormula getCnf() {
		return cnf;
	}
}
