/*
 * Static helpers that answer questions about a Java syntax tree stored as Artifact nodes. Each
 * node's properties are PropertyArtifact children whose id is the property name and whose type
 * names the JDT descriptor kind, and each property's children hold its value. The property lookups
 * near the end underpin the rest: the type, modifier and operator queries read a node through
 * them. Variable fragments are lifted to their declaration by going up two levels, past the
 * property artifact in between. Type inference follows cross references from names to declarations
 * and recurses through expressions, with getSimpleTypeName, isStringConcatenation and
 * resultsInPrimitiveNumberType calling each other until names and literals are reached.
 */
package at.mivodor.splinter.source.java.utils;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;
import at.mivodor.splinter.source.service.artifact.ArtifactTypeFilter;
import at.mivodor.splinter.source.service.artifact.RootService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public class JDTArtifactUtils {

	/**
	 * Tag that getSimpleTypeName returns for literals and expressions judged numeric, in place of
	 * a concrete type such as int or double.
	 */
	public static String TYPE_NUMBER_LITERAL = "NumberLiteral";

	/**
	 * Starts at the parent, so an expression artifact on its own does not count as within an
	 * expression.
	 */
	public static boolean isWithinExpression(Artifact a) {
		Artifact parent = a.getParent();
		while (parent != null) {
			if (JDTArtifactTypes.isExpression(parent)) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Tests the artifact itself first, so a statement counts as within a statement.
	 */
	public static boolean isWithinStatement(Artifact a) {
		Artifact parent = a;
		while (parent != null) {
			if (JDTArtifactTypes.isStatement(parent)) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * The flag is read as text: the simple property "constructor" holds an artifact whose id is
	 * "true" for constructors.
	 */
	public static boolean isConstructor(Artifact a) {
		ASTNode astNode = JDTArtifactTypes.generateASTNode(a);
		if (astNode instanceof MethodDeclaration) {
			Artifact constructor = getSimplePropertyDescriptorContent(a, "constructor");
			return constructor.getId().equals("true");
		}
		return false;
	}

	/**
	 * Conservative check: true only when the expression is known to yield a number. Arithmetic
	 * operators always do, except + with a String operand, which concatenates. For & | ^, at least
	 * one operand must be numeric, since on booleans they are logical.
	 */
	public static boolean resultsInPrimitiveNumberType(Artifact a) {
		// A name counts as numeric when any of its cross references leads to a declaration of
		// primitive number type; a name with no such reference gives false.
		if (JDTArtifactTypes.isSimpleName(a)) {
			for (ArtifactCrossReference ref : a.getReferences()) {
				Artifact target = ref.getTarget();
				if (isPrimitiveNumberTypeField(target)) {
					return true;
				}
			}
		} else {
			if (JDTArtifactTypes.isNumberLiteral(a)) {
				return true;
			} else if (JDTArtifactTypes.isInfixExpression(a)) {
				Artifact operator = getSimplePropertyDescriptorContent(a, "operator");
				// Example: for x + 1 with int x, isStringConcatenation sees int and the numeric
				// tag, neither of them String, so the result is true; for s + 1 with String s it
				// is false here, and getSimpleTypeName reports String instead.
				if ((operator.getId().equals("+") && !isStringConcatenation(a)) || operator.getId().equals("-") || operator.getId().equals("*")
						|| operator.getId().equals("/") || operator.getId().equals("%")) {
					return true;
				} else if (operator.getId().equals("&") || operator.getId().equals("|") || operator.getId().equals("^")) {
					Artifact leftOperand = getChildPropertyDescriptorContent(a, "leftOperand");
					Artifact rightOperand = getChildPropertyDescriptorContent(a, "rightOperand");
					// One numeric side is enough, because a bitwise operator on booleans has
					// boolean operands on both sides.
					return resultsInPrimitiveNumberType(leftOperand) || resultsInPrimitiveNumberType(rightOperand);
				}
			} else if (JDTArtifactTypes.isParenthesizedExpression(a)) {
				Artifact exp = getChildPropertyDescriptorContent(a, "expression");
				return resultsInPrimitiveNumberType(exp);
			} else if (JDTArtifactTypes.isPrefixExpression(a)) {
				// Unary minus, ~ and prefix ++ or -- keep the operand's kind, so the operand
				// decides; for !b the operand is boolean and the result is false.
				Artifact operand = getChildPropertyDescriptorContent(a, "operand");
				return resultsInPrimitiveNumberType(operand);
			}
		}
		return false;
	}

	/**
	 * True for an infix + with at least one String operand; such a + concatenates strings.
	 */
	private static boolean isStringConcatenation(Artifact a) {
		// Gathers every operand, including extendedOperands for chains such as a + b + c, because
		// the String can sit at any position.
		List<Artifact> operands = new LinkedList<Artifact>();
		operands.add(getChildPropertyDescriptorContent(a, "leftOperand"));
		operands.add(getChildPropertyDescriptorContent(a, "rightOperand"));
		List<Artifact> extendedOperands = getChildListPropertyDescriptorContent(a, "extendedOperands");
		if (extendedOperands != null) {
			operands.addAll(extendedOperands);
		}
		for (Artifact operand : operands) {
			// getSimpleTypeName may call resultsInPrimitiveNumberType on a nested infix operand,
			// which calls back here; the recursion ends at names and literals.
			if (String.class.getSimpleName().equals(getSimpleTypeName(operand))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any primitive type counts here, boolean included; arrays declared with brackets after the
	 * name give false, because getField returns null for them.
	 */
	public static boolean isPrimitiveTypeField(Artifact field) {
		Artifact fieldVar = getField(field);
		if (fieldVar != null) {
			Artifact type = getChildPropertyDescriptorContent(fieldVar, "type");
			if (JDTArtifactTypes.isPrimitiveType(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the node that carries the "type" property: a FieldDeclaration as given, a fragment's
	 * enclosing declaration, or a parameter itself. It returns null for other kinds and for
	 * brackets after the name, since the "type" property alone then does not give the variable's
	 * type.
	 */
	public static Artifact getField(Artifact field) {
		if (JDTArtifactTypes.isFieldDeclaration(field)) {
			return field;
		} else if (JDTArtifactTypes.isVariableDeclaration(field)) {
			Artifact fieldVar = null;
			// A fragment's parent is the property artifact holding the declaration's fragment
			// list, so the declaration is the grandparent.
			if (JDTArtifactTypes.isVariableDeclarationFragment(field)) {
				// variable fragment; e.g., "int x = 5;"
				fieldVar = field.getParent().getParent();
				// Brackets are read from the fragment, not the declaration: in int a, b[]; only b
				// is an array, so only b gives null.
				List<Artifact> dimensions = getChildListPropertyDescriptorContent(field, "extraDimensions2");
				if (dimensions != null && !dimensions.isEmpty()) {
					// e.g., int test[];
					return null;
				}
			} else if (JDTArtifactTypes.isSingleVariableDeclaration(field)) {
				// parameter; e.g., "void method(int x) {}"
				fieldVar = field;
				List<Artifact> dimensions = getChildListPropertyDescriptorContent(fieldVar, "extraDimensions2");
				if (dimensions != null && !dimensions.isEmpty()) {
					// e.g., int a[]
					return null;
				}
			}
			return fieldVar;
		}
		return null;
	}

	public static Artifact getFieldType(Artifact field) {
		Artifact fieldVar = getField(field);
		if (fieldVar != null) {
			Artifact type = getChildPropertyDescriptorContent(fieldVar, "type");
			return type;
		}
		return null;
	}

	/**
	 * The type artifact's id is the keyword text; char counts as a number type here, boolean does
	 * not.
	 */
	public static boolean isPrimitiveNumberTypeField(Artifact field) {
		Artifact type = getFieldType(field);
		if (type != null && JDTArtifactTypes.isPrimitiveType(type)) {
			if (type.getId().equals("byte") || type.getId().equals("short") || type.getId().equals("char")
					|| type.getId().equals("int") || type.getId().equals("long") || type.getId().equals("float")
					|| type.getId().equals("double")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives null when getField gives null or no modifiers list property exists, and an empty list
	 * when the property exists but is empty; isFinalField treats null as no modifiers.
	 */
	public static List<String> getFieldModifiers(Artifact field) {
		Artifact fieldVar = getField(field);
		if (fieldVar != null) {
			List<String> modifiers = new LinkedList<String>();
			List<Artifact> modifierArtifacts = getChildListPropertyDescriptorContent(fieldVar, "modifiers");
			if (modifierArtifacts != null) {
				for (Artifact mod : modifierArtifacts) {
					modifiers.add(mod.getId());
				}
				return modifiers;
			}
		}
		return null;
	}

	public static boolean isFinalField(Artifact field) {
		List<String> modifiers = getFieldModifiers(field);
		if (modifiers != null) {
			return modifiers.contains("final");
		}
		return false;
	}

	/**
	 * A constructor has no return type, so its name node, which matches the class name, stands in
	 * for the type; other methods give their returnType2 node.
	 */
	public static Artifact getMethodType(Artifact method) {
		if (!JDTArtifactTypes.isMethodDeclaration(method)) {
			return null;
		} else {
			Artifact constructor = getSimplePropertyDescriptorContent(method, "constructor");
			if (constructor != null && constructor.getId().equals("true")) {
				Artifact name = getChildPropertyDescriptorContent(method, "name");
				if (name != null) {
					return name;
				}
			} else {
				Artifact returnType2 = getChildPropertyDescriptorContent(method, "returnType2");
				if (returnType2 != null) {
					return returnType2;
				}
			}
		}
		return null;
	}

	/**
	 * Gives null for non-methods and when no modifiers property exists; otherwise each modifier's
	 * id, such as public or static, goes into a new list.
	 */
	public static List<String> getMethodModifiers(Artifact method) {
		if (!JDTArtifactTypes.isMethodDeclaration(method)) {
			return null;
		} else {
			List<Artifact> modifierArtifacts = getChildListPropertyDescriptorContent(method, "modifiers");
			if (modifierArtifacts != null) {
				List<String> modifiers = new LinkedList<String>();
				for (Artifact mod : modifierArtifacts) {
					modifiers.add(mod.getId());
				}
				return modifiers;
			}
		}
		return null;
	}

	/**
	 * Counterpart of resultsInPrimitiveNumberType: comparisons, && and || always yield boolean,
	 * and so does instanceof. Any other node kind gives false.
	 */
	public static boolean resultsInPrimitiveBooleanType(Artifact a) {
		if (JDTArtifactTypes.isSimpleName(a)) {
			for (ArtifactCrossReference ref : a.getReferences()) {
				Artifact target = ref.getTarget();
				if (isPrimitiveBooleanTypeField(target)) {
					return true;
				}
			}
		} else {
			if (JDTArtifactTypes.isBooleanLiteral(a)) {
				return true;
			} else if (JDTArtifactTypes.isInfixExpression(a)) {
				Artifact operator = getSimplePropertyDescriptorContent(a, "operator");
				if (operator.getId().equals("<") || operator.getId().equals("<=") || operator.getId().equals(">")
						|| operator.getId().equals(">=") || operator.getId().equals("==") || operator.getId().equals("!=")
						|| operator.getId().equals("&&") || operator.getId().equals("||")) {
					return true;
				} else if (operator.getId().equals("&") || operator.getId().equals("|") || operator.getId().equals("^")) {
					Artifact leftOperand = getChildPropertyDescriptorContent(a, "leftOperand");
					Artifact rightOperand = getChildPropertyDescriptorContent(a, "rightOperand");
					// The operator yields a boolean when either side is boolean, for example flag
					// & other with a boolean flag.
					return resultsInPrimitiveBooleanType(leftOperand) || resultsInPrimitiveBooleanType(rightOperand);
				}
			} else if (JDTArtifactTypes.isInstanceofExpression(a)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike getField, this takes only variable declarations, so a FieldDeclaration passed
	 * directly gives false.
	 */
	public static boolean isPrimitiveBooleanTypeField(Artifact field) {
		if (!JDTArtifactTypes.isVariableDeclaration(field)) {
			return false;
		} else {
			Artifact fieldVar = null;
			if (JDTArtifactTypes.isVariableDeclarationFragment(field)) {
				// variable fragment; e.g., "int x = 5;"
				fieldVar = field.getParent().getParent();
			} else if (JDTArtifactTypes.isSingleVariableDeclaration(field)) {
				// parameter; e.g., "void method(int x) {}"
				fieldVar = field;
			}
			// Brackets are read from the artifact passed in: boolean b[] has a boolean type node,
			// but b is an array, so the result is false.
			List<Artifact> dimensions = getChildListPropertyDescriptorContent(field, "extraDimensions2");
			if (dimensions != null && !dimensions.isEmpty()) {
				// e.g., int test[];
				return false;
			}
			if (fieldVar != null) {
				Artifact type = getChildPropertyDescriptorContent(fieldVar, "type");
				if (JDTArtifactTypes.isPrimitiveType(type)) {
					if (type.getId().equals("boolean")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unlike getField, this ignores brackets after the name, so for int a[] it returns the int
	 * node; other node kinds give null.
	 */
	public static Artifact getVariableType(Artifact a) {
		Artifact fieldVar = null;
		if (JDTArtifactTypes.isVariableDeclarationFragment(a)) {
			// variable fragment; e.g., "int x = 5;"
			fieldVar = a.getParent().getParent();
		} else if (JDTArtifactTypes.isVariableDeclaration(a) || JDTArtifactTypes.isSingleVariableDeclaration(a)) {
			// parameter; e.g., "void method(int x) {}"
			fieldVar = a;
		}

		if (fieldVar != null) {
			return getChildPropertyDescriptorContent(fieldVar, "type");
		}
		return null;
	}

	/**
	 * Resolution order: first a single-type import whose text ends in .Name;, then the first
	 * on-demand import whose package holds a class that Class.forName can load, and otherwise the
	 * simple name unchanged.
	 */
	public static String getTypeName(Artifact a) {
		String simpleName = getSimpleTypeName(a);
		Artifact root = RootService.root(a);
		Collection<Artifact> imports = ArtifactTypeFilter
				.filterArtifactTypes("org.eclipse.jdt.core.dom.ImportDeclaration:26", root);
		for (Artifact importDecl : imports) {
			// The import artifact's id is matched as source text, trailing semicolon included; its
			// "name" property holds the qualified name, for example java.util.List for import
			// java.util.List;.
			if (importDecl.getId().endsWith("." + simpleName + ";")) {
				return getChildPropertyDescriptorContent(importDecl, "name").getId();
			}
		}

		for (Artifact importDecl : imports) {
			if (importDecl.getId().endsWith(".*;")) {
				String pkg = getChildPropertyDescriptorContent(importDecl, "name").getId();
				String clazzName = pkg + "." + simpleName;
				try {
					// Only classes on this program's own classpath can be found, and forName also
					// initializes them; a miss moves on to the next package.
					Class<?> clazz = Class.forName(clazzName);
					if (clazz != null) {
						return clazz.getCanonicalName();
					}
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return simpleName;
	}

	public static String getSimpleTypeName(Artifact a) {
		// A name takes the type of the first referenced declaration that yields one; the other
		// references are tried in turn.
		if (JDTArtifactTypes.isSimpleName(a)) {
			for (ArtifactCrossReference ref : a.getReferences()) {
				String name = getSimpleTypeName(ref.getTarget());
				if (name != null) {
					return name;
				}
			}
		} else {
			if (JDTArtifactTypes.isCastExpression(a)) {
				return getChildPropertyDescriptorContent(a, "type").getId();
			} else if (JDTArtifactTypes.isSingleVariableDeclaration(a)) {
				return getChildPropertyDescriptorContent(a, "type").getId();
			} else if (JDTArtifactTypes.isVariableDeclarationFragment(a)) {
				// A fragment's type sits on its declaration, two levels up past the fragments
				// property artifact.
				return getSimpleTypeName(a.getParent().getParent());
			} else if (JDTArtifactTypes.isVariableDeclarationStatement(a)) {
				return getChildPropertyDescriptorContent(a, "type").getId();
			} else if (JDTArtifactTypes.isFieldDeclaration(a)) {
				return getChildPropertyDescriptorContent(a, "type").getId();
			}
		}

		// Reached also when a SimpleName has no typed reference. A string concatenation is a
		// String. Any expression judged numeric yields the shared TYPE_NUMBER_LITERAL tag rather
		// than a concrete type.
		if (JDTArtifactTypes.isStringLiteral(a) || (JDTArtifactTypes.isInfixExpression(a)
				&& getSimplePropertyDescriptorContent(a, "operator").getId().equals("+") && isStringConcatenation(a))) {
			return String.class.getSimpleName();
		} else if (JDTArtifactTypes.isNumberLiteral(a) || resultsInPrimitiveNumberType(a)) {
			return TYPE_NUMBER_LITERAL;
		}
		return null;
	}

	/**
	 * Only fields can be static here: the grandparent of a local or a parameter is a statement or
	 * a method-like node, not a FieldDeclaration, so such artifacts give false.
	 */
	public static boolean isStaticField(Artifact a) {
		if (JDTArtifactTypes.isVariableDeclarationFragment(a) || JDTArtifactTypes.isSingleVariableDeclaration(a)) {
			// the declaring node sits two levels up
			a = a.getParent().getParent();
		}
		if (JDTArtifactTypes.isFieldDeclaration(a)) {
			List<Artifact> modifiers = getChildListPropertyDescriptorContent(a, "modifiers");
			if (modifiers != null) {
				for (Artifact modifier : modifiers) {
					if (modifier.getId().equals("static")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Includes the artifact itself, so a QualifiedName counts as being in one.
	 */
	public static boolean isInQualifiedName(Artifact a) {
		Artifact parent = a;
		while (parent != null) {
			if (JDTArtifactTypes.isQualifiedName(parent)) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}
	
	/**
	 * Both the name node's id and its "identifier" simple property are set, so lookups by either
	 * one see the new name; other artifact kinds are left unchanged.
	 */
	public static void setName(Artifact a, String name) {
		if (JDTArtifactTypes.isMethodDeclaration(a)) {
			Artifact simpleName = getChildPropertyDescriptorContent(a,"name");
			simpleName.setId(name);
			Artifact identifier = getSimplePropertyDescriptorContent(simpleName, "identifier");
			identifier.setId(name);
		}
	}

	public static Artifact getChildPropertyDescriptorContent(Artifact parent, String porperty) {
		return getPropertyContent(parent, "org.eclipse.jdt.core.dom.ChildPropertyDescriptor", porperty);
	}

	public static Artifact getSimplePropertyDescriptorContent(Artifact parent, String porperty) {
		return getPropertyContent(parent, "org.eclipse.jdt.core.dom.SimplePropertyDescriptor", porperty);
	}

	/**
	 * Matches a PropertyArtifact by descriptor kind and property name, then reads only its first
	 * child, which is the value of a single-valued property; gives null when there is no match or
	 * no content.
	 */
	private static Artifact getPropertyContent(Artifact parent, String propertyType, String porperty) {
		List<Artifact> children = parent.getChildren();
		for (Artifact child : children) {
			if (child instanceof PropertyArtifact && child.getType().equals(propertyType)
					&& child.getId().equals(porperty)) {
				List<Artifact> content = child.getChildren();
				if (!content.isEmpty()) {
					return content.get(0);
				}
			}
		}
		return null;
	}

	/**
	 * Null means the node has no such list property, and an empty list means the property exists
	 * with no entries; callers such as getField check the two cases separately.
	 */
	public static List<Artifact> getChildListPropertyDescriptorContent(Artifact parent, String porperty) {
		PropertyArtifact prop = getChildListPropertyDescriptor(parent, porperty);
		if (prop != null) {
			return prop.getChildren();
		}
		return null;
	}

	public static PropertyArtifact getChildListPropertyDescriptor(Artifact parent, String porperty) {
		List<Artifact> children = parent.getChildren();
		for (Artifact child : children) {
			if (child instanceof PropertyArtifact
					&& child.getType().equals("org.eclipse.jdt.core.dom.ChildListPropertyDescriptor")
					&& child.getId().equals(porperty)) {
				return (PropertyArtifact) child;
			}
		}
		return null;
	}

	/**
	 * Walks up from the artifact, keeping the node it came from in cur. The property node just
	 * below an Assignment tells which side was entered, so only the "leftHandSide" property
	 * counts. A declared name inside a fragment counts as written too. An array index or a
	 * qualifier is only read, so the walk stops there.
	 */
	public static boolean isLeftHandSideOfAssignment(Artifact a) {
		// Example a[i] = 0: from a, the walk climbs through the array property, the ArrayAccess
		// and the leftHandSide property, then meets the Assignment and returns true; from i, it
		// first meets the index property and returns false.
		Artifact cur = a;
		Artifact parent = a.getParent();
		while (parent != null) {
			if (cur.getType().equals("org.eclipse.jdt.core.dom.ChildPropertyDescriptor") && (cur.getId().equals("index")
					|| cur.getId().equals("qualifier") || (cur.getId().equals("expression") && JDTArtifactTypes.isFieldAccess(parent)))) {
				return false;
			}
			// An Assignment entered through rightHandSide does not end the walk; it keeps climbing
			// and returns false at the root unless an enclosing case matches.
			if (JDTArtifactTypes.isAssignment(parent)) {
				if (cur.getId().equals("leftHandSide")
						&& cur.getType().equals("org.eclipse.jdt.core.dom.ChildPropertyDescriptor")) {
					return true;
				}
			}
			if (JDTArtifactTypes.isVariableDeclarationFragment(parent)) {
				if (cur.getId().equals("name")
						&& cur.getType().equals("org.eclipse.jdt.core.dom.ChildPropertyDescriptor")) {
					return true;
				}
			}
			cur = parent;
			parent = parent.getParent();
		}
		return false;
	}
}
