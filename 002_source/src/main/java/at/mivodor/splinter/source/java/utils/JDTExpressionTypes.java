/*
 * Infers a type name for an expression node in the artifact tree that mirrors a JDT DOM, and
 * decides whether an expression is numeric. getExpressionType dispatches on the node kind.
 * Literals map to fixed names, structural nodes recurse into a named child property, and simple
 * names or this expressions read the type from their cross-references. isNumberTypeExpression
 * follows the same dispatch but answers a boolean, calling getExpressionType for sub-parts and the
 * private prefix test isNumberType to classify a type id. Kinds whose branch has no body fall
 * through to null or false.
 */
package at.mivodor.splinter.source.java.utils;

import static at.mivodor.splinter.source.java.utils.JDTArtifactTypes.*;
import static at.mivodor.splinter.source.java.utils.JDTArtifactUtils.*;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.java.JDTArtifactCrossReference;
import at.mivodor.splinter.source.java.JDTArtifactCrossReference.Kind;

import java.util.List;

public class JDTExpressionTypes {

	/**
	 * Returns a type id or a fixed name such as boolean, char, String, null or double. It returns
	 * null when the node is not an expression or no rule yields a type, and kinds with an empty
	 * branch reach the final return null.
	 */
	public static String getExpressionType(Artifact expression) {
		if (!isExpression(expression) ) {
			return null;
		}
		if (isAnnotation(expression)) {
			
		} else if (isArrayAccess(expression)) {
			// Array access reuses the array operand's type unchanged, so for a[i] the answer is
			// whatever getExpressionType gives for a.
			Artifact array = getChildPropertyDescriptorContent(expression, "array");
			String arrayType = getExpressionType(array);
			return arrayType;
		} else if (isArrayCreation(expression)) {
			// For array creation, cast, class instance creation and variable declaration
			// expressions, the id of the type child is the answer; e.g. new Foo() yields the id of
			// the Foo type node.
			Artifact type = getChildPropertyDescriptorContent(expression, "type");
			return type.getId();
		} else if (isArrayInitializer(expression)) {
			
		} else if (isAssignment(expression)) {
			// An assignment takes its type from the left-hand side, and the right-hand side is
			// only evaluated when the left yields null; e.g. an unresolved target assigned a
			// string literal yields String.
			Artifact leftHandSide = getChildPropertyDescriptorContent(expression, "leftHandSide");
			String leftType = getExpressionType(leftHandSide);
			if (leftType == null) {
				Artifact rightHandSide = getChildPropertyDescriptorContent(expression, "rightHandSide");
				String rightType = getExpressionType(rightHandSide);
				return rightType;
			}
			return leftType;
		} else if (isBooleanLiteral(expression)) {
			return "boolean";
		} else if (isCastExpression(expression)) {
			Artifact type = getChildPropertyDescriptorContent(expression, "type");
			return type.getId();
		} else if (isCharacterLiteral(expression)) {
			return "char";
		} else if (isClassInstanceCreation(expression)) {
			Artifact type = getChildPropertyDescriptorContent(expression, "type");
			return type.getId();
		} else if (isConditionalExpression(expression)) {
			
		} else if (isFieldAccess(expression)) {
			// Field access and method invocation delegate to the name child, whose
			// cross-references carry the resolved field or method, ending in the simple-name
			// branch below.
			Artifact name = getChildPropertyDescriptorContent(expression, "name");
			String nameType = getExpressionType(name);
			return nameType;
		} else if (isInfixExpression(expression)) {
			Artifact leftOperand = getChildPropertyDescriptorContent(expression, "leftOperand");
			String leftType = getExpressionType(leftOperand);
			Artifact rightOperand = getChildPropertyDescriptorContent(expression, "rightOperand");
			String rightType = getExpressionType(rightOperand);
			List<Artifact> extendedOperands = getChildListPropertyDescriptorContent(expression, "extendedOperands");
			if (extendedOperands != null) {
				for (Artifact extendedOperand : extendedOperands) {
					String extendedType = getExpressionType(extendedOperand);
					//TODO compare types
				}
			}
			// Operand types merge like this: when only one is known, that one wins; otherwise the
			// left type is returned. So null-typed + int gives int, and double + int gives double,
			// because the two checks that follow both end in leftType.
			if (leftType == null && rightType != null) {
				return rightType;
			}
			if (leftType != null && rightType == null) {
				return leftType;
			}
			if (leftType != null && leftType.equals(rightType)) {
				return leftType;
			}
			return leftType;
		} else if (isInstanceofExpression(expression)) {
			return "boolean";
		} else if (isLambdaExpression(expression)) {
			
		} else if (isMethodInvocation(expression)) {
			Artifact name = getChildPropertyDescriptorContent(expression, "name");
			String nameType = getExpressionType(name);
			return nameType;
		} else if (isMethodReference(expression)) {
			
		} else if (isName(expression)) {
			if (isQualifiedName(expression)) {
				Artifact name = getChildPropertyDescriptorContent(expression, "name");
				String nameType = getExpressionType(name);
				return nameType;
			} else {
				// A simple name scans its cross-references in order and answers from the first JDT
				// reference that resolves. TYPE gives the target id directly, CALL gives the
				// method's type, and the read and write kinds give the field's type. When
				// getMethodType or getFieldType returns null, the scan moves on to the next
				// reference, and with no match the method returns null.
				for (ArtifactCrossReference ref: expression.getReferences()) {
					if (ref instanceof JDTArtifactCrossReference) {
						if (((JDTArtifactCrossReference) ref).getKind() == Kind.TYPE) {
							Artifact target = ref.getTarget();
							return target.getId();
						} else if (((JDTArtifactCrossReference) ref).getKind() == Kind.CALL) {
							Artifact target = ref.getTarget();
							Artifact type = getMethodType(target);
							if (type != null) {
								return type.getId();
							}
						} else if (((JDTArtifactCrossReference) ref).getKind() == Kind.READ
								|| ((JDTArtifactCrossReference) ref).getKind() == Kind.READ_REF
								|| ((JDTArtifactCrossReference) ref).getKind() == Kind.WRITE
								|| ((JDTArtifactCrossReference) ref).getKind() == Kind.WRITE_REF
								|| ((JDTArtifactCrossReference) ref).getKind() == Kind.READ_WRITE) {
							Artifact target = ref.getTarget();
							Artifact type = getFieldType(target);
							if (type != null) {
								return type.getId();
							}
						}
					}
				}
			}
		} else if (isNullLiteral(expression)) {
			// The null literal is reported as the name null rather than a Java null return, which
			// keeps it distinct from an unknown type.
			return "null";
		} else if (isNumberLiteral(expression)) {
			// Every number literal maps to double whatever its form, so 1, 1L and 2.5f all yield
			// double here.
			return "double";
		} else if (isParenthesizedExpression(expression)) {
			Artifact expr = getChildPropertyDescriptorContent(expression, "expression");
			return getExpressionType(expr);
		} else if (isPostfixExpression(expression)) {
			Artifact operand = getChildPropertyDescriptorContent(expression, "operand");
			String operandType = getExpressionType(operand);
			return operandType;
		} else if (isPrefixExpression(expression)) {
			Artifact operand = getChildPropertyDescriptorContent(expression, "operand");
			String operandType = getExpressionType(operand);
			return operandType;
		} else if (isStringLiteral(expression)) {
			return "String";
		} else if (isSuperFieldAccess(expression)) {
			
		} else if (isSuperMethodInvocation(expression)) {
			
		} else if (isThisExpression(expression)) {
			// A this expression is typed by the target of its first TYPE reference; with none, the
			// final null is returned.
			for (ArtifactCrossReference ref: expression.getReferences()) {
				if (ref instanceof JDTArtifactCrossReference) {
					if (((JDTArtifactCrossReference) ref).getKind() == Kind.TYPE) {
						Artifact target = ref.getTarget();
						return target.getId();
					}
				}
			}
		} else if (isTypeLiteral(expression)) {
			
		} else if (isVariableDeclarationExpression(expression)) {
			Artifact type = getChildPropertyDescriptorContent(expression, "type");
			return type.getId();
		}
		return null;
	}

	/**
	 * Combines direct answers per node kind with isNumberType applied to types from
	 * getExpressionType. Non-expressions and kinds without a rule give false, while character
	 * literals count as numeric.
	 */
	public static boolean isNumberTypeExpression(Artifact expression) {
		if (!isExpression(expression) ) {
			return false;
		}
		if (isAnnotation(expression)) {
			return false;
		} else if (isArrayAccess(expression)) {
			Artifact array = getChildPropertyDescriptorContent(expression, "array");
			String arrayType = getExpressionType(array);
			return isNumberType(arrayType);
		} else if (isArrayCreation(expression)) {
			return false;
		} else if (isArrayInitializer(expression)) {
			return false;
		} else if (isAssignment(expression)) {
			Artifact leftHandSide = getChildPropertyDescriptorContent(expression, "leftHandSide");
			// An assignment is numeric if either side is, so both sides are evaluated recursively
			// every time.
			boolean leftType = isNumberTypeExpression(leftHandSide);
			Artifact rightHandSide = getChildPropertyDescriptorContent(expression, "rightHandSide");
			boolean rightType = isNumberTypeExpression(rightHandSide);
			return leftType || rightType;
		} else if (isBooleanLiteral(expression)) {
			return false;
		} else if (isCastExpression(expression)) {
			Artifact type = getChildPropertyDescriptorContent(expression, "type");
			return isNumberType(type.getId());
		} else if (isCharacterLiteral(expression)) {
			return true;
		} else if (isClassInstanceCreation(expression)) {
			return false;
		} else if (isConditionalExpression(expression)) {
			
		} else if (isFieldAccess(expression)) {
			Artifact name = getChildPropertyDescriptorContent(expression, "name");
			String nameType = getExpressionType(name);
			return isNumberType(nameType);
		} else if (isInfixExpression(expression)) {
			Artifact leftOperand = getChildPropertyDescriptorContent(expression, "leftOperand");
			String leftType = getExpressionType(leftOperand);
			Artifact rightOperand = getChildPropertyDescriptorContent(expression, "rightOperand");
			String rightType = getExpressionType(rightOperand);
			// A String operand marks the infix expression as concatenation, so "a" + 1 gives false
			// before the operands are tested for being numeric.
			if ((leftType != null && leftType.equals("String")) || (rightType != null && rightType.equals("String"))) {
				return false;
			}
			// Extended operands, as in a + b + c, are only checked for String. The final answer
			// depends on the left and right operands alone.
			List<Artifact> extendedOperands = getChildListPropertyDescriptorContent(expression, "extendedOperands");
			if (extendedOperands != null) {
				for (Artifact extendedOperand : extendedOperands) {
					String extendedType = getExpressionType(extendedOperand);
					if (extendedType != null && extendedType.equals("String")) {
						return false;
					}
				}
			}
			// Both main operands must be numeric; e.g. 1 + 2 is true, while 1 + flag is false when
			// flag resolves to boolean.
			return isNumberTypeExpression(leftOperand) && isNumberTypeExpression(rightOperand);
		} else if (isInstanceofExpression(expression)) {
			return false;
		} else if (isLambdaExpression(expression)) {
			
		} else if (isMethodInvocation(expression)) {
			Artifact name = getChildPropertyDescriptorContent(expression, "name");
			String nameType = getExpressionType(name);
			return isNumberType(nameType);
		} else if (isMethodReference(expression)) {
			
		} else if (isName(expression)) {
			if (isQualifiedName(expression)) {
				Artifact name = getChildPropertyDescriptorContent(expression, "name");
				String nameType = getExpressionType(name);
				return isNumberType(nameType);
			} else {
				// Uses the same reference scan as getExpressionType, but the first resolved type
				// is passed to isNumberType, and an unresolved name ends in false.
				for (ArtifactCrossReference ref: expression.getReferences()) {
					if (ref instanceof JDTArtifactCrossReference) {
						if (((JDTArtifactCrossReference) ref).getKind() == Kind.TYPE) {
							Artifact target = ref.getTarget();
							return isNumberType(target.getId());
						} else if (((JDTArtifactCrossReference) ref).getKind() == Kind.CALL) {
							Artifact target = ref.getTarget();
							Artifact type = getMethodType(target);
							if (type != null) {
								return isNumberType(type.getId());
							}
						} else if (((JDTArtifactCrossReference) ref).getKind() == Kind.READ
								|| ((JDTArtifactCrossReference) ref).getKind() == Kind.READ_REF
								|| ((JDTArtifactCrossReference) ref).getKind() == Kind.WRITE
								|| ((JDTArtifactCrossReference) ref).getKind() == Kind.WRITE_REF
								|| ((JDTArtifactCrossReference) ref).getKind() == Kind.READ_WRITE) {
							Artifact target = ref.getTarget();
							Artifact type = getFieldType(target);
							if (type != null) {
								return isNumberType(type.getId());
							}
						}
					}
				}
			}
		} else if (isNullLiteral(expression)) {
			return false;
		} else if (isNumberLiteral(expression)) {
			return true;
		} else if (isParenthesizedExpression(expression)) {
			Artifact expr = getChildPropertyDescriptorContent(expression, "expression");
			return isNumberTypeExpression(expr);
		} else if (isPostfixExpression(expression)) {
			Artifact operand = getChildPropertyDescriptorContent(expression, "operand");
			return isNumberTypeExpression(operand);
		} else if (isPrefixExpression(expression)) {
			Artifact operand = getChildPropertyDescriptorContent(expression, "operand");
			return isNumberTypeExpression(operand);
		} else if (isStringLiteral(expression)) {
			return false;
		} else if (isSuperFieldAccess(expression)) {
			
		} else if (isSuperMethodInvocation(expression)) {
			
		} else if (isThisExpression(expression)) {
			for (ArtifactCrossReference ref: expression.getReferences()) {
				if (ref instanceof JDTArtifactCrossReference) {
					if (((JDTArtifactCrossReference) ref).getKind() == Kind.TYPE) {
						Artifact target = ref.getTarget();
						// Unlike the other branches, this passes the referenced type artifact
						// itself back into isNumberTypeExpression instead of giving its id to
						// isNumberType.
						return isNumberTypeExpression(target);
					}
				}
			}
		} else if (isTypeLiteral(expression)) {
			
		} else if (isVariableDeclarationExpression(expression)) {
			Artifact type = getChildPropertyDescriptorContent(expression, "type");
			return isNumberType(type.getId());
		}
		return false;
	}
	
	/**
	 * Classifies a type id by prefix, so array forms such as int[] or double[][] also count as
	 * numeric. A null type, as returned for unknown expressions, gives false. Examples: long gives
	 * true, while String and boolean give false.
	 */
	private static boolean isNumberType(String type) {
		if (type == null) {
			return false;
		}
		return type.startsWith("byte") ||
				type.startsWith("short") ||
				type.startsWith("char") ||
				type.startsWith("int") ||
				type.startsWith("long") ||
				type.startsWith("float") ||
				type.startsWith("double");
	}
}
