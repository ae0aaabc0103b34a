/*
 * Answers type questions about Artifact objects by rebuilding an empty JDT node from the
 * artifact's type string and testing that node with instanceof. getNodeType reads the numeric node
 * type from the second colon-separated field of getType(), and generateASTNode turns that number
 * into a fresh node of a new JLS8 AST. Most is... predicates then make a single instanceof test on
 * that node. The four operator predicates skip node generation and compare the whole type string
 * instead, and isDefaultSwitchCase also reads the artifact's stored expression content. Nothing is
 * cached, so each node-based check parses the type string and builds a new AST.
 */
package at.mivodor.splinter.source.java.utils;

import at.mivodor.splinter.source.artifacts.Artifact;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.Dimension;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.MethodReference;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * This is a minimal class that can be used to determine the type of a JDT
 * artifact. An artifact type is determined by the ASTNode class of the artifact.
 * 
 * This class can generate jdt instances using the ASTNode factories to compare
 * them to an instance of a jdt artifact.
 */
public class JDTArtifactTypes {

    /**
     * Generic form of the predicates below, called for example as is(a, IfStatement.class).
     * Class.isInstance also accepts subclasses, so passing Statement.class matches every statement
     * kind. When the artifact has no node type, the generated node is null and isInstance returns
     * false; a null astNodeClass throws NullPointerException.
     */
    public static boolean is(Artifact artifact, Class<? extends ASTNode> astNodeClass) {
        ASTNode astNode = generateASTNode(artifact);
        return astNodeClass.isInstance(astNode);
    }

    /**
     * Each single-class predicate follows the same two steps. An artifact whose type string has no
     * numeric field yields a null node, and null instanceof anything is false, so these return
     * false rather than throw.
     */
    public static boolean isCompilationUnit(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof CompilationUnit;
    }

    /**
     * Dimension is a node type of the JLS8 AST level that generateASTNode uses, so this check
     * depends on that level.
     */
    public static boolean isDimension(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Dimension;
    }
    
    public static boolean isImportDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ImportDeclaration;
    }

    public static boolean isFieldDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof FieldDeclaration;
    }

    /**
     * VariableDeclaration is an abstract supertype, so this returns true for both
     * VariableDeclarationFragment and SingleVariableDeclaration artifacts. Use the two narrower
     * checks below to tell them apart.
     */
    public static boolean isVariableDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof VariableDeclaration;
    }

    public static boolean isVariableDeclarationFragment(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof VariableDeclarationFragment;
    }

    public static boolean isSingleVariableDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof SingleVariableDeclaration;
    }

    public static boolean isTypeDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof TypeDeclaration;
    }

    public static boolean isEnumDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof EnumDeclaration;
    }

    public static boolean isEnumConstantDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof EnumConstantDeclaration;
    }

    public static boolean isMethodDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof MethodDeclaration;
    }

    /**
     * Statement is a supertype of every statement node, including Block, SwitchCase and
     * SuperConstructorInvocation, so this is true for all the statement checks that follow. When
     * branching, test the specific kinds before this one.
     */
    public static boolean isStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Statement;
    }

    public static boolean isIfStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof IfStatement;
    }

    public static boolean isSwitchStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof SwitchStatement;
    }

    /**
     * SwitchCase covers both value labels and default labels; isDefaultSwitchCase separates the
     * two.
     */
    public static boolean isSwitchCase(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof SwitchCase;
    }

    /**
     * Returns whether the given artifact is a SwitchCase of type 'default'.
     * This is done by checking whether the SwitchCase has an expression (case 5:)
     * or not (default:)
     *
     * @param artifact the artifact to check
     * @return true, if artifact is of type SwitchCase with no expression,
     *         false otherwise
     */
    public static boolean isDefaultSwitchCase(Artifact artifact) {
        // The generated node is empty, so its own expression is always unset and cannot show which
        // label this is. The expression therefore has to be read from the artifact's stored
        // content, and the instanceof test only ensures that this read happens for switch cases.
        ASTNode astNode = generateASTNode(artifact);
        if (astNode instanceof SwitchCase) {
            /* check if there is an expression from this SwitchCase */
            return JDTArtifactUtils.getChildPropertyDescriptorContent(artifact, "expression") == null;
        }
        // Any other artifact, including one without a node type, is not a default case.
        return false;
    }

    public static boolean isForStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ForStatement;
    }

    public static boolean isEnhancedForStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof EnhancedForStatement;
    }

    public static boolean isWhileStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof WhileStatement;
    }

    public static boolean isDoStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof DoStatement;
    }

    /**
     * VariableDeclarationStatement and VariableDeclarationExpression (the form used, for example,
     * in a for initializer) are distinct classes, so each check matches only its own form.
     */
    public static boolean isVariableDeclarationStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof VariableDeclarationStatement;
    }

    public static boolean isVariableDeclarationExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof VariableDeclarationExpression;
    }

    public static boolean isExpressionStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ExpressionStatement;
    }

    public static boolean isReturnStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ReturnStatement;
    }

    public static boolean isTryStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof TryStatement;
    }

    public static boolean isThrowStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ThrowStatement;
    }

    public static boolean isLabeledStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof LabeledStatement;
    }

    public static boolean isContinueStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ContinueStatement;
    }

    public static boolean isBreakStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof BreakStatement;
    }

    public static boolean isSuperConstructorInvocation(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof SuperConstructorInvocation;
    }

    public static boolean isAssertStatement(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof AssertStatement;
    }

    /**
     * A Block also passes isStatement, since Block is itself a Statement.
     */
    public static boolean isBlock(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Block;
    }

    /**
     * Expression is the common supertype of names, literals, invocations, annotations and the
     * other expression checks below, so this is the broadest of them.
     */
    public static boolean isExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Expression;
    }

    /**
     * Annotation is abstract, so marker, single-member and normal annotations all match.
     * Annotation extends Expression, so isExpression is also true for them.
     */
    public static boolean isAnnotation(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Annotation;
    }

    public static boolean isMethodInvocation(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof MethodInvocation;
    }

    public static boolean isMethodReference(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof MethodReference;
    }

    public static boolean isSuperFieldAccess(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof SuperFieldAccess;
    }

    public static boolean isSuperMethodInvocation(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof SuperMethodInvocation;
    }

    public static boolean isClassInstanceCreation(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ClassInstanceCreation;
    }

    /**
     * An anonymous body is a separate AnonymousClassDeclaration node under its
     * ClassInstanceCreation. It is not an Expression, so isExpression is false for it.
     */
    public static boolean isAnonymousClassDeclaration(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof AnonymousClassDeclaration;
    }

    public static boolean isInfixExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof InfixExpression;
    }

    public static boolean isPrefixExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof PrefixExpression;
    }

    public static boolean isPostfixExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof PostfixExpression;
    }

    public static boolean isParenthesizedExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ParenthesizedExpression;
    }

    public static boolean isInstanceofExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof InstanceofExpression;
    }

    public static boolean isAssignment(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Assignment;
    }

    public static boolean isConditionalExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ConditionalExpression;
    }

    public static boolean isLambdaExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof LambdaExpression;
    }

    /**
     * Name is the supertype of SimpleName and QualifiedName, so this matches both. The last
     * segment of a qualified name is itself a SimpleName node.
     */
    public static boolean isName(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Name;
    }

    public static boolean isSimpleName(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof SimpleName;
    }

    public static boolean isQualifiedName(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof QualifiedName;
    }

    /**
     * FieldAccess is not a Name, so isName is false for it even though it can also describe a
     * dotted access.
     */
    public static boolean isFieldAccess(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof FieldAccess;
    }

    public static boolean isThisExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ThisExpression;
    }

    public static boolean isCastExpression(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof CastExpression;
    }

    /**
     * Each literal predicate matches exactly one literal class, while isExpression is true for all
     * of them.
     */
    public static boolean isStringLiteral(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof StringLiteral;
    }

    public static boolean isNumberLiteral(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof NumberLiteral;
    }

    public static boolean isBooleanLiteral(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof BooleanLiteral;
    }

    public static boolean isCharacterLiteral(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof CharacterLiteral;
    }

    public static boolean isNullLiteral(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof NullLiteral;
    }

    public static boolean isTypeLiteral(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof TypeLiteral;
    }

    public static boolean isArrayAccess(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ArrayAccess;
    }

    /**
     * ArrayCreation and ArrayInitializer are separate classes. In new int[]{1, 2} the whole
     * expression is an ArrayCreation, and its child {1, 2} is an ArrayInitializer.
     */
    public static boolean isArrayCreation(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ArrayCreation;
    }

    public static boolean isArrayInitializer(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ArrayInitializer;
    }

    /**
     * Operator values are not ASTNode subclasses, so none of the node-based predicates can match
     * them. This combines the four string checks with short-circuit OR and stops at the first
     * match.
     */
    public static boolean isOperator(Artifact artifact) {
        return isAssignmentOperator(artifact) || isInfixOperator(artifact) || isPrefixOperator(artifact) || isPostfixOperator(artifact);
    }

    /**
     * The comparison uses the entire type string, so an operator artifact only matches when its
     * type is exactly the nested class name with no ':' field. Such a string also makes
     * getNodeType return -1. A null type string throws NullPointerException here.
     */
    public static boolean isAssignmentOperator(Artifact artifact) {
        return artifact.getType().equals("org.eclipse.jdt.core.dom.Assignment$Operator");
    }

    /**
     * The expected string is the binary name, with '$' before the nested class as Class.getName
     * reports it, not the dotted source form.
     */
    public static boolean isInfixOperator(Artifact artifact) {
        return artifact.getType().equals("org.eclipse.jdt.core.dom.InfixExpression$Operator");
    }

    public static boolean isPrefixOperator(Artifact artifact) {
        return artifact.getType().equals("org.eclipse.jdt.core.dom.PrefixExpression$Operator");
    }

    public static boolean isPostfixOperator(Artifact artifact) {
        return artifact.getType().equals("org.eclipse.jdt.core.dom.PostfixExpression$Operator");
    }

    /**
     * SimpleType, QualifiedType, ArrayType, ParameterizedType and PrimitiveType are separate
     * concrete classes, so at most one of these five checks is true for a given artifact.
     */
    public static boolean isSimpleType(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof SimpleType;
    }

    public static boolean isQualifiedType(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof QualifiedType;
    }

    public static boolean isArrayType(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ArrayType;
    }

    public static boolean isParameterizedType(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof ParameterizedType;
    }

    public static boolean isPrimitiveType(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof PrimitiveType;
    }

    /**
     * Javadoc is a comment node, not an Expression or Statement, so none of the broad checks above
     * match it.
     */
    public static boolean isJavadoc(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Javadoc;
    }

    /**
     * Keyword modifiers are Modifier nodes at this AST level. Annotations used as modifiers are
     * separate nodes and are recognised by isAnnotation instead.
     */
    public static boolean isModifier(Artifact artifact) {
        ASTNode astNode = generateASTNode(artifact);
        return astNode instanceof Modifier;
    }

    /**
     * Generates an ASTNode that is of the same type as the given artifact.
     *
     * IMPORTANT NOTICE:
     * The AST used creates ASTNodes without any attributes or children. This
     * is only used to compare the general type of ASTNodes using instanceof. But
     * if the generated ASTNode would check for attributes, the results would
     * change.
     *
     * @param artifact the artifact whose node type is used
     * @return a new empty ASTNode of that type, or null if the artifact has no node type
     */
    protected static ASTNode generateASTNode(Artifact artifact) {
        // A new AST is built on every call because createInstance needs an owning AST. The JLS8
        // level decides which node types that AST accepts.
        AST ast = AST.newAST(AST.JLS8);
        int nodeType = getNodeType(artifact);
        // Zero or negative values, including the -1 that getNodeType returns when the type string
        // has no numeric field, skip creation and yield null. A positive number that is not a
        // legal node type makes createInstance throw IllegalArgumentException.
        if (nodeType > 0) {
            // The node has no properties or children set, so only its runtime class is meaningful
            // to callers.
            ASTNode astNode = ast.createInstance(nodeType);
            return astNode;
        }
        return null;
    }

    /**
     * Reads the node type from the second colon-separated field of the type string. For example,
     * "ClassName:12" splits into ["ClassName", "12"] and returns 12, and "ClassName:12:x" also
     * returns 12 because later fields are ignored.
     */
    private static int getNodeType(Artifact artifact) {
        /* getType returns the type of an artifact which contains its class name and the node type (integer) */
        String[] split = artifact.getType().split(":");
        // A type string with no colon, such as an operator type, has one field and gives -1. So
        // does "ClassName:", because String.split drops trailing empty strings. generateASTNode
        // treats -1 as no node.
        if (split.length < 2) {
            return -1;
        }
        // A non-numeric second field, such as "ClassName:abc" or the empty field in
        // "ClassName::5", makes Integer.parseInt throw NumberFormatException. That exception
        // propagates out of every node-based predicate.
        int nodeType = Integer.parseInt(split[1]);
        return nodeType;
    }

}
