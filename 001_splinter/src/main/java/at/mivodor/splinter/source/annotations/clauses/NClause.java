package at.mivodor.splinter.source.annotations.clauses;

import at.mivodor.splinter.product.IFeature;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Base of the n-ary {@link AndClause} and {@link OrClause}. The children form a set in insertion
 * order; a child of the same class is flattened into it and null children are skipped.
 */
abstract class NClause extends Clause {

	/**
	 * A LinkedHashSet drops duplicate children and keeps their order for toString. Set equality
	 * still ignores that order.
	 */
	private LinkedHashSet<Clause> children = new LinkedHashSet<>();

	NClause(Collection<? extends Clause> clauses) {
		for (Clause c : clauses) {
			add(c);
		}
	}

	protected abstract String getOperator();

	protected abstract NClause create(List<Clause> clauses);

	public void add(Clause clause) {
		if (clause == null) {
			return;
		}
		// Compares exact classes, not instanceof, so an And is flattened only into an And and
		// never into an Or.
		if (clause.getClass() == getClass()) {
			// One level suffices, because the child was already flattened when it was built.
			children.addAll(((NClause) clause).children);
		} else {
			children.add(clause);
		}
	}

	/**
	 * Returns the live set, so a change to it changes this clause.
	 */
	public LinkedHashSet<Clause> getChildClauses() {
		return children;
	}

	@Override
	protected void collectFeatures(Set<IFeature> features, boolean negated) {
		for (Clause c : children) {
			c.collectFeatures(features, negated);
		}
	}

	@Override
	protected Clause removeClause(Clause c) {
		if (equals(c)) {
			return null;
		}
		// An And removed from an And removes each of its children (the And is flat).
		boolean removeChildren = this instanceof AndClause && c instanceof AndClause;
		List<Clause> rest = new LinkedList<>();
		for (Clause child : children) {
			// E.g. removing A && B from A && B && C leaves C.
			if (removeChildren && ((AndClause) c).getChildClauses().contains(child)) {
				continue;
			}
			Clause r = child.removeClause(c);
			if (r != null) {
				rest.add(r);
			}
		}
		if (rest.isEmpty()) {
			return null;
		}
		if (rest.size() == 1) {
			return rest.get(0);
		}
		return create(rest);
	}

	@Override
	public Clause clone() {
		List<Clause> clones = new LinkedList<>();
		for (Clause c : children) {
			clones.add(c.clone());
		}
		return create(clones);
	}

	@Override
	public boolean equals(Object obj) {
		// Exact class match: an And never equals an Or with the same children.
		return obj != null && obj.getClass() == getClass() && ((NClause) obj).children.equals(children);
	}

	@Override
	public int hashCode() {
		// The operator enters the hash, so an And and an Or over the same children hash
		// differently.
		return getOperator().hashCode() * 31 + children.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Clause c : children) {
			if (sb.length() > 0) {
				sb.append(" ").append(getOperator()).append(" ");
			}
			sb.append(operandToString(c));
		}
		return sb.toString();
	}
}
