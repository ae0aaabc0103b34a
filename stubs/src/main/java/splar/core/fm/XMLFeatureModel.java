// Stand-in for SPLAR's splar.core.fm.XMLFeatureModel (SPLAR is served by no registry).
// Reads a SPLOT SXFM file into a CNF; only the id strategy "id in parentheses, else the name" exists.
package splar.core.fm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import splar.core.constraints.BooleanVariable;
import splar.core.constraints.BooleanVariableInterface;
import splar.core.constraints.CNFClause;
import splar.core.constraints.CNFLiteral;
import splar.core.constraints.CNFFormula;
import splar.core.constraints.PropositionalFormula;

/**
 * A feature model read from a SPLOT SXFM file:
 * <pre>
 * &lt;feature_tree&gt;
 * :r Root (root)
 * 	:o Optional (opt)
 * 	:m Mandatory (man)
 * 		:g (g1) [1,1]
 * 			: A (a)
 * 			: B (b)
 * &lt;/feature_tree&gt;
 * &lt;constraints&gt;
 * c1: ~a or opt
 * &lt;/constraints&gt;
 * </pre>
 * Indentation gives the tree. Groups [1,1], [1,*], [0,1] and [0,*] (or an upper bound of at least
 * the group size) are supported.
 */
public class XMLFeatureModel extends FeatureModel {

	private static final Pattern CARDINALITY = Pattern.compile("\\[\\s*(\\d+)\\s*,\\s*(\\d+|\\*)\\s*\\]$");
	private static final Pattern ID = Pattern.compile("\\(([^()]*)\\)$");

	private String file;

	private static class Node {
		int indent;
		char type;
		Node parent;
		List<Node> children = new ArrayList<>();
		BooleanVariableInterface variable;
		int min;
		int max;
	}

	/**
	 * @param idStrategy ignored: the ID is the one in parentheses, or the name when none is given.
	 */
	public XMLFeatureModel(String file, int idStrategy) {
		this.file = file;
	}

	@Override
	public void loadModel() throws FeatureModelException {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(file));
		} catch (IOException | InvalidPathException e) {
			throw new FeatureModelException("cannot read " + file, e);
		}
		cnf = new CNFFormula();
		List<Node> nodes = new ArrayList<>();
		List<String[]> constraints = new ArrayList<>();
		Deque<Node> path = new LinkedList<>();
		String section = "";
		for (String line : lines) {
			String t = line.trim();
			if (t.startsWith("<")) {
				section = t.startsWith("<feature_tree") ? "tree" : t.startsWith("<constraints") ? "constraints" : "";
				continue;
			}
			if (t.isEmpty() || section.isEmpty()) {
				continue;
			}
			if (section.equals("constraints")) {
				int colon = t.indexOf(':');
				constraints.add(new String[] { colon < 0 ? "" : t.substring(0, colon).trim(), t.substring(colon + 1) });
				continue;
			}
			Node node = parseNode(line, t);
			while (!path.isEmpty() && path.peek().indent >= node.indent) {
				path.pop();
			}
			node.parent = path.peek();
			checkPlace(node, nodes.isEmpty(), line);
			if (node.parent != null) {
				node.parent.children.add(node);
			}
			path.push(node);
			nodes.add(node);
		}
		if (nodes.isEmpty()) {
			throw new FeatureModelException("no feature tree in " + file);
		}
		for (Node node : nodes) {
			addClauses(node);
		}
		for (String[] c : constraints) {
			try {
				addConstraint(new PropositionalFormula(c[0], c[1]));
			} catch (IllegalArgumentException e) {
				throw new FeatureModelException(e.getMessage() + " in " + file, e);
			}
		}
	}

	private Node parseNode(String line, String t) throws FeatureModelException {
		if (!t.startsWith(":")) {
			throw new FeatureModelException("bad line in feature tree: " + line);
		}
		Node node = new Node();
		node.indent = line.indexOf(':');
		boolean typed = t.length() > 1 && !Character.isWhitespace(t.charAt(1));
		node.type = typed ? t.charAt(1) : ' ';
		String rest = t.substring(typed ? 2 : 1).trim();
		if ("rmog ".indexOf(node.type) < 0) {
			throw new FeatureModelException("unknown node type in line: " + line);
		}
		if (node.type == 'g') {
			Matcher m = CARDINALITY.matcher(rest);
			if (!m.find()) {
				throw new FeatureModelException("group without cardinality: " + line);
			}
			node.min = Integer.parseInt(m.group(1));
			node.max = m.group(2).equals("*") ? -1 : Integer.parseInt(m.group(2));
			return node;
		}
		Matcher m = ID.matcher(rest);
		String id = m.find() ? m.group(1).trim() : rest;
		if (id.isEmpty()) {
			throw new FeatureModelException("feature without name or id: " + line);
		}
		node.variable = new BooleanVariable(id);
		if (!cnf.addVariable(node.variable)) {
			throw new FeatureModelException("duplicate feature id '" + id + "': " + line);
		}
		return node;
	}

	private void checkPlace(Node node, boolean first, String line) throws FeatureModelException {
		boolean ok;
		if (node.parent == null) {
			ok = node.type == 'r' && first;
		} else if (node.parent.type == 'g') {
			ok = node.type == ' ';
		} else {
			ok = node.type == 'o' || node.type == 'm' || node.type == 'g';
		}
		if (!ok) {
			throw new FeatureModelException("misplaced node in feature tree: " + line);
		}
	}

	private void addClauses(Node node) throws FeatureModelException {
		if (node.parent == null) {
			addClause(literal(node.variable, true));
		} else if (node.type != 'g') {
			BooleanVariableInterface parent = parentFeature(node);
			// child implies parent
			addClause(literal(node.variable, false), literal(parent, true));
			if (node.type == 'm') {
				addClause(literal(parent, false), literal(node.variable, true));
			}
		} else {
			BooleanVariableInterface parent = node.parent.variable;
			int size = node.children.size();
			if (node.min > 1 || node.max == 0 || (node.max > 1 && node.max < size)) {
				throw new FeatureModelException("unsupported group cardinality [" + node.min + "," + node.max + "]");
			}
			if (node.min == 1) {
				CNFLiteral[] clause = new CNFLiteral[size + 1];
				clause[0] = literal(parent, false);
				for (int i = 0; i < size; i++) {
					clause[i + 1] = literal(node.children.get(i).variable, true);
				}
				addClause(clause);
			}
			if (node.max == 1) {
				for (int i = 0; i < size; i++) {
					for (int j = i + 1; j < size; j++) {
						addClause(literal(node.children.get(i).variable, false), literal(node.children.get(j).variable, false));
					}
				}
			}
		}
	}

	private BooleanVariableInterface parentFeature(Node node) {
		return node.parent.type == 'g' ? node.parent.parent.variable : node.parent.variable;
	}

	private static CNFLiteral literal(BooleanVariableInterface variable, boolean positive) {
		return new CNFLiteral(variable, positive);
	}

	private void addClause(CNFLiteral... literals) {
		CNFClause clause = new CNFClause();
		for (CNFLiteral l : literals) {
			clause.addLiteral(l);
		}
		cnf.addClause(clause);
	}
}
