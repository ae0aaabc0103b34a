/*
 * Models else and else-if branches, each chained as the child of the branch before it. Its
 * conditions negate the clauses of every earlier branch, found by walking up the parents until the
 * first non-else ancestor, which opens the chain. The presence condition also and-s in the
 * presence condition of that opening branch's own parent and this branch's clause when there is
 * one. The first non-else ancestor must exist and must have a parent of its own.
 */
package at.mivodor.splinter.source.artifacts.annotations;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.annotations.clauses.NotClause;
import at.mivodor.splinter.source.annotations.clauses.True;
import at.mivodor.splinter.source.annotations.parser.AnnotationType;
import at.mivodor.splinter.source.artifacts.IArtifact;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ElseAnnotationArtifact extends AnnotationArtifact {
	
	public ElseAnnotationArtifact(AnnotationArtifact parent, String id, AnnotationType type, Clause annotation) {
		super(parent, id, type, annotation);
	}
	
	public ElseAnnotationArtifact(AnnotationArtifact parent, String id, AnnotationType type) {
		// A plain else: the clause is null, so only the negated earlier branches count.
		super(parent, id, type, null);
	}
	
	/**
	 * The negated clauses of every preceding branch in the chain, then its own clause if any: for
	 * if A / else-if B / else-if C / else this gives NOT A AND NOT B AND NOT C. Needs a non-null
	 * parent.
	 */
	@Override
	public Clause getCondition() {
		
		List<Clause> clauses = new LinkedList<Clause>();
		AnnotationArtifact parent = getParent();
		while (parent instanceof ElseAnnotationArtifact) {
			clauses.add(0, new NotClause(parent.getClause()));
			parent = parent.getParent();
		}
		clauses.add(0, new NotClause(parent.getClause()));
		Clause thisClause = getClause();
		if (thisClause != null) {
			clauses.add(thisClause);
		}
		// A bare else directly after if A yields just NOT A, without wrapping it in an AndClause.
		if (clauses.size() == 1) {
			return clauses.get(0);
		}
		return new AndClause(clauses);
	}
	
	@Override
	public Clause getPresentsCondition() {
		
		// find the first parent that is not an else annotation
		AnnotationArtifact parent = getParent();		
		List<Clause> negParentClauses = new LinkedList<Clause>();
		while (parent instanceof ElseAnnotationArtifact) {
			negParentClauses.add(0, new NotClause(parent.getClause()));
			parent = parent.getParent();
		}
		negParentClauses.add(0, new NotClause(parent.getClause()));
		
		// create clause
		Clause notParentCondition;
		// Example: if A / else-if B / else gives [NOT A, NOT B], wrapped in an AndClause; directly
		// after if A it is just NOT A.
		if (negParentClauses.size() > 1) {
			notParentCondition = new AndClause(negParentClauses);
		} else {
			notParentCondition = negParentClauses.get(0);
		}
		
		// add parent's parents clause
		Clause parentparentCondition = parent.getParent().getPresentsCondition();
		
		// final clause
		Clause condition = getClause();
		
		// expand clause with conditions
		if (parentparentCondition instanceof True && condition == null) {
			// A plain else whose chain sits under a True context yields only the negations.
			return notParentCondition;
		} else {
			AndClause and = new AndClause();
			// A True context is skipped, so under the root, else-if B after if A gives NOT A AND
			// B.
			if (!(parentparentCondition instanceof True)) {
				and.add(parentparentCondition);
			}
			and.add(notParentCondition);
			if (condition != null) {
				and.add(condition);
			}
			return and;
		}
	}
	
	@Override
	public ElseAnnotationArtifact clone(IArtifact parent) {
		ElseAnnotationArtifact clone;
		
		if (parent != null && parent instanceof AnnotationArtifact) {
			clone = new ElseAnnotationArtifact((AnnotationArtifact) parent, getId(), getAnnotationType(), getClause());
		} else {
			clone = new ElseAnnotationArtifact(null, getId(), getAnnotationType(), getClause());
		}
		
		Map<String, Object> properties = getProperties();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			clone.putProperty(entry.getKey(), entry.getValue());
		}
		
		return clone;
	}
}
