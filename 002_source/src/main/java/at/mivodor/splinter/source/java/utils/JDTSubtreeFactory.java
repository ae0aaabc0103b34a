/*
 * Builds small detached artifact subtrees that imitate JDT DOM nodes for postfix, prefix, boolean
 * literal and parenthesized expressions. Each factory creates a root Artifact with no parent, an
 * id equal to the rendered source text and a JDT node class name, then hangs PropertyArtifact
 * children named after the JDT structural properties under it. Given operands are placed under the
 * new node's property, giving the shapes that JDTExpressionTypes reads through
 * getChildPropertyDescriptorContent.
 */
package at.mivodor.splinter.source.java.utils;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.java.JavaSourceType;

public class JDTSubtreeFactory {

	public static Artifact createPostfixExpression(Artifact operand, String operator) {
		// The id joins operand text and operator, so operand i with ++ gives i++. The operand
		// property is created before the operator property, matching source order.
		Artifact postfixExpression = new Artifact(null, operand.getId() + operator,
				"org.eclipse.jdt.core.dom.PostfixExpression:37", JavaSourceType.getInstance());
		PropertyArtifact operandPorperty = new PropertyArtifact(postfixExpression, "operand",
				"org.eclipse.jdt.core.dom.ChildPropertyDescriptor", true);
		// Both links are set so the property lists the operand and the operand's parent points
		// back at the property. The caller's operand object is reused, not copied.
		operandPorperty.addChild(operand);
		operand.setParent(operandPorperty);
		PropertyArtifact operatorPorperty = new PropertyArtifact(postfixExpression, "operator",
				"org.eclipse.jdt.core.dom.SimplePropertyDescriptor", true);
		new Artifact(operatorPorperty, operator, "org.eclipse.jdt.core.dom.PostfixExpression$Operator");
		return postfixExpression;
	}

	public static Artifact createPrefixExpression(Artifact operand, String operator) {
		Artifact prefixExpression = new Artifact(null, operator + operand.getId(),
				"org.eclipse.jdt.core.dom.PrefixExpression:38", JavaSourceType.getInstance());
		// Here the operator property comes first, mirroring prefix order; e.g. ! with operand x
		// gives the id !x.
		PropertyArtifact operatorPorperty = new PropertyArtifact(prefixExpression, "operator",
				"org.eclipse.jdt.core.dom.SimplePropertyDescriptor", true);
		new Artifact(operatorPorperty, operator, "org.eclipse.jdt.core.dom.PrefixExpression$Operator");
		PropertyArtifact operandPorperty = new PropertyArtifact(prefixExpression, "operand",
				"org.eclipse.jdt.core.dom.ChildPropertyDescriptor", true);
		operandPorperty.addChild(operand);
		operand.setParent(operandPorperty);
		return prefixExpression;
	}

	public static Artifact createBooleanLiteral(boolean b) {
		// String concatenation turns b into true or false, and that text serves as both the node
		// id and the value stored under the booleanValue property.
		String id = "" + b;
		Artifact booleanLiteral = new Artifact(null, id, "org.eclipse.jdt.core.dom.BooleanLiteral:9",
				JavaSourceType.getInstance());
		PropertyArtifact booleanValuePorperty = new PropertyArtifact(booleanLiteral, "booleanValue",
				"org.eclipse.jdt.core.dom.SimplePropertyDescriptor", true);
		new Artifact(booleanValuePorperty, id, "java.lang.Boolean");
		return booleanLiteral;
	}

	public static Artifact createParenthesizedExpression(Artifact expression) {
		// The id wraps the inner id in parentheses, so an expression with id a + b yields (a + b).
		Artifact parenthesizedExpression = new Artifact(null, "(" + expression.getId() + ")",
				"org.eclipse.jdt.core.dom.ParenthesizedExpression:36", JavaSourceType.getInstance());
		PropertyArtifact expressionPorperty = new PropertyArtifact(parenthesizedExpression, "expression",
				"org.eclipse.jdt.core.dom.ChildPropertyDescriptor", true);
		expressionPorperty.addChild(expression);
		expression.setParent(expressionPorperty);
		return parenthesizedExpression;
	}
}
