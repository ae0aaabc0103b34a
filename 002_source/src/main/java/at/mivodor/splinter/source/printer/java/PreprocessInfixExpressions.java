package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.artifacts.iterator.ArtifactTreeIterator;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;
import at.mivodor.splinter.source.service.IUnaryService;

import java.util.Optional;

import org.eclipse.jdt.core.dom.InfixExpression;

/**
 * Restructures the infix expression artifacts so that their operands and
 * operators are placed where the JDT AST expects them.
 */
public class PreprocessInfixExpressions implements IUnaryService<Artifact> {

	@Override
	public void process(Artifact input) {

		ArtifactTreeIterator<Artifact> it = new ArtifactTreeIterator<Artifact>(input);

		while (it.hasNext()) {
			Artifact current = it.next();

			// Children are skipped because processInfixExpression recurses into operands itself,
			// so nested infix expressions are not visited twice.
			if (current.getType().equals("org.eclipse.jdt.core.dom.InfixExpression:27")) {
				processInfixExpression(current);
				it.skipChildren();
			}
		}
	}

	/**
	 * Repairs incomplete infix expressions: moves misplaced operators, collapses an expression
	 * with a single operand into that operand, and shifts extended operands into missing slots.
	 */
	private void processInfixExpression(Artifact infix) {

		Artifact leftOperand = getChild(infix, InfixExpression.LEFT_OPERAND_PROPERTY.getId());
		Artifact operator = getChild(infix, InfixExpression.OPERATOR_PROPERTY.getId());
		Artifact rightOperand = getChild(infix, InfixExpression.RIGHT_OPERAND_PROPERTY.getId());
		Artifact extendedOperands = getChild(infix, InfixExpression.EXTENDED_OPERANDS_PROPERTY.getId());

		if (leftOperand != null && !leftOperand.getChildren().isEmpty() && rightOperand != null
				&& !rightOperand.getChildren().isEmpty()) {

			// here left and right operand are both set,
			// find the operator and link it
			process(leftOperand);
			process(rightOperand);
			// A missing operator property artifact is created, so a found operator has a place.
			if (operator == null || operator.getChildren().isEmpty()) {
				if (operator == null) {
					operator = new PropertyArtifact(infix, InfixExpression.OPERATOR_PROPERTY.getId(),
							"org.eclipse.jdt.core.dom.SimplePropertyDescriptor", true);
					infix.removeChild(operator);
					infix.addChild(operator, 1);
				}
				Artifact op = findOperator(leftOperand);
				if (op != null) {
					leftOperand.removeChild(op);
					operator.addChild(op);
					op.setParent(operator);
				} else {
					op = findOperator(rightOperand);
					if (op != null) {
						rightOperand.removeChild(op);
						operator.addChild(op);
						op.setParent(operator);
					}
				}
			}

		} else if ((leftOperand != null && !leftOperand.getChildren().isEmpty()) || rightOperand == null
				|| rightOperand.getChildren().isEmpty()) {
			if (leftOperand != null && !leftOperand.getChildren().isEmpty()) {

				// here only the left operand is set

				if (operator != null && !operator.getChildren().isEmpty()) {
					// handle the operator child

					// try to restructure the infix expression, as we will
					// have more intermediary issues
					//
					// look for the parent of this infix expression
					Artifact parent = infix.getParent().getParent();
					if (parent.getType().equals("org.eclipse.jdt.core.dom.InfixExpression:27")) {
						// this should be the typical case
						Artifact parentLeftOperand = getChild(parent,
								InfixExpression.LEFT_OPERAND_PROPERTY.getId());
						Artifact parentOperator = getChild(parent, InfixExpression.OPERATOR_PROPERTY.getId());
						Artifact parentRightOperand = getChild(parent,
								InfixExpression.RIGHT_OPERAND_PROPERTY.getId());

						if (parentLeftOperand == infix.getParent()) {
							if (parentOperator == null || parentOperator.getChildren().isEmpty()) {
								parent.addChild(operator);
								operator.setParent(parent);
							}
							Artifact leftExpr = leftOperand.getChildren().get(0);
							parentLeftOperand.clearChildren();
							parentLeftOperand.addChild(leftExpr);
							leftExpr.setParent(parentLeftOperand);
						} else if (parentRightOperand == infix.getParent()) {
							if (parentOperator == null || parentOperator.getChildren().isEmpty()) {
								parent.addChild(operator);
								operator.setParent(parent);
							}
							Artifact leftExpr = leftOperand.getChildren().get(0);
							parentRightOperand.clearChildren();
							parentRightOperand.addChild(leftExpr);
							leftExpr.setParent(parentRightOperand);
						}
					}
					process(leftOperand);
				} else {
					if (extendedOperands == null || extendedOperands.getChildren().isEmpty()) {

						// remove infix and replace by left expression
						Artifact leftExpr = leftOperand.getChildren().get(0);
						changeChild(infix, leftExpr);
						process(leftExpr);
					} else {
						// the operator is taken from the extendedOperands and
						// their first child becomes the right operand
						Optional<String> op = extendedOperands.getProperty("operator");
						infix.removeChild(operator);
						operator = new PropertyArtifact(infix, InfixExpression.OPERATOR_PROPERTY.getId(),
								"org.eclipse.jdt.core.dom.SimplePropertyDescriptor", true);
						infix.removeChild(operator);
						infix.addChild(operator, 1);

						new Artifact(operator, op.get(), "org.eclipse.jdt.core.dom.InfixExpression$Operator");

						infix.removeChild(rightOperand);
						rightOperand = new PropertyArtifact(infix, InfixExpression.RIGHT_OPERAND_PROPERTY.getId(),
								"org.eclipse.jdt.core.dom.ChildPropertyDescriptor", true);
						Artifact firstOperand = extendedOperands.getChildren().get(0);
						rightOperand.addChild(firstOperand);
						firstOperand.setParent(rightOperand);
						extendedOperands.removeChild(firstOperand);

						process(leftOperand);
					}
				}
			}
		} else if (operator != null && !operator.getChildren().isEmpty()) {
			// here only the right operand is set

			// try to restructure the infix expression, as we will
			// have more intermediary issues
			//
			// look for the parent of this infix expression
			Artifact parent = infix.getParent().getParent();
			if (parent.getType().equals("org.eclipse.jdt.core.dom.InfixExpression:27")) {
				Artifact parentLeftOperand = getChild(parent, InfixExpression.LEFT_OPERAND_PROPERTY.getId());
				Artifact parentOperator = getChild(parent, InfixExpression.OPERATOR_PROPERTY.getId());
				Artifact parentRightOperand = getChild(parent, InfixExpression.RIGHT_OPERAND_PROPERTY.getId());

				if (parentLeftOperand == infix.getParent()) {
					if (parentOperator == null || parentOperator.getChildren().isEmpty()) {
						parent.addChild(operator);
						operator.setParent(parent);
						Artifact rightExpr = rightOperand.getChildren().get(0);
						parentLeftOperand.clearChildren();
						parentLeftOperand.addChild(rightExpr);
						rightExpr.setParent(parentLeftOperand);
					}
				} else if (parentRightOperand == infix.getParent()) {
					if (parentOperator == null || parentOperator.getChildren().isEmpty()) {
						parent.addChild(operator);
						operator.setParent(parent);
						Artifact rightExpr = rightOperand.getChildren().get(0);
						parentRightOperand.clearChildren();
						parentRightOperand.addChild(rightExpr);
						rightExpr.setParent(parentRightOperand);
					}
				}
			}
			process(rightOperand);
		} else {
			// only the right operand is set and there is no operator
			if (extendedOperands == null || extendedOperands.getChildren().isEmpty()) {
				// remove infix and replace by right expression
				Artifact rightExpr = rightOperand.getChildren().get(0);
				changeChild(infix, rightExpr);
				process(rightExpr);
			} else {
				// the right operand becomes the left operand, the operator is
				// taken from the extendedOperands and their first child
				// becomes the right operand
				
				Optional<String> op = extendedOperands.getProperty("operator");

				infix.removeChild(operator);
				operator = new PropertyArtifact(infix, InfixExpression.OPERATOR_PROPERTY.getId(),
						"org.eclipse.jdt.core.dom.SimplePropertyDescriptor", true);

				infix.removeChild(operator);
				infix.addChild(operator, 0);

				new Artifact(operator, op.get(), "org.eclipse.jdt.core.dom.InfixExpression$Operator");

				infix.removeChild(leftOperand);
				leftOperand = new PropertyArtifact(infix, InfixExpression.LEFT_OPERAND_PROPERTY.getId(),
						"org.eclipse.jdt.core.dom.ChildPropertyDescriptor", true);
				infix.removeChild(leftOperand);
				infix.addChild(leftOperand, 0);

				for (Artifact child : rightOperand.getChildren()) {
					leftOperand.addChild(child);
					child.setParent(leftOperand);
				}

				rightOperand.clearChildren();

				// Consumes the first extended operand, for example a + b + c becomes left a, right
				// b, extended c.
				Artifact firstOperand = extendedOperands.getChildren().get(0);
				rightOperand.addChild(firstOperand);
				firstOperand.setParent(rightOperand);
				extendedOperands.removeChild(firstOperand);

				process(rightOperand);
			}

		}
		if (extendedOperands != null) {
			process(extendedOperands);
		}
	}

	private Artifact findOperator(Artifact parent) {
		for (Artifact child : parent.getChildren()) {
			if (JDTArtifactTypes.isInfixOperator(child)) {
				return child;
			}
		}
		return null;
	}

	private Artifact getChild(Artifact a, String id) {

		for (Artifact child : a.getChildren()) {
			if (child.getId().equals(id)) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Replaces a in its parent at the same index with toChange and detaches a; a must have a
	 * parent.
	 */
	private void changeChild(Artifact a, Artifact toChange) {

		int index = a.getParent().getChildren().indexOf(a);

		a.getParent().removeChild(a);
		a.getParent().addChild(toChange, index);
		toChange.setParent(a.getParent());

		a.setParent(null);

	}
}
