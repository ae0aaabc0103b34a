/*
 * Classifies a reference between two artifacts of a JDT syntax tree by how the source uses the
 * target, and keeps that kind together with the binding that resolved the reference. getKind
 * computes the kind once, from the binding's type and, for variables, by walking the source's
 * ancestors up to the enclosing statement and inspecting each expression on the way. References
 * can be chained through parent and child links. clone rebuilds those links in a copied tree by
 * resolving the linked reference's source path under the clone's root and matching the references
 * found there with sameLink.
 */
package at.mivodor.splinter.source.java;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.java.utils.JDTArtifactTypes;
import at.mivodor.splinter.source.java.utils.JDTArtifactUtils;
import at.mivodor.splinter.source.service.artifact.ContainsArtifactService;
import at.mivodor.splinter.source.service.artifact.PathResolutionService;
import at.mivodor.splinter.source.service.artifact.PathService;
import at.mivodor.splinter.source.service.artifact.RootService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

public class JDTArtifactCrossReference extends ArtifactCrossReference {

	/**
	 * May be null; then every instanceof test in getReferenceKind fails and the kind is REF.
	 */
	private IBinding binding;
	/**
	 * Cached result of getKind, null until first asked for; clone copies it so the copy skips the
	 * analysis.
	 */
	private Kind kind;

    /**
     * Chain links between references; clone rebuilds them in the copied tree, setting each link on
     * both ends.
     */
    private JDTArtifactCrossReference parent;
    private JDTArtifactCrossReference child;

	public enum Kind {
		REF, // generic reference
		READ, // reading primitive data types
		READ_REF, // reading references of types or object variables
		WRITE, // writing primitive data types
		WRITE_REF, // writing references of types or object variables
		READ_WRITE, // both reading and writing, e.g. i++
		ACCESS, // access, e.g. when this artifact is included in a method
				// invocation, we don't know whether it is primitive or not...
		CALL, // reference to a method outside of its declaration
		TYPE // when the artifact is a type and no specific role can be
				// determined
	}

	/**
	 * The kind is left unset here and is computed on the first getKind call.
	 */
	public JDTArtifactCrossReference(Artifact source, Artifact target,
			IBinding binding) {
		super(source, target);
		this.binding = binding;
	}
	
	/**
	 * Calling this computes and caches the kind if that has not happened yet.
	 */
	public String getTargetString() {
		return getTarget().getId() + " <" + getKind() + ">" + (binding != null ? " " + binding.getClass() : "");
	}

    /**
     * Links are copied from other, not from this, while binding and kind come from this. Returns
     * null when other is not a JDT reference.
     */
    @Override
    public JDTArtifactCrossReference clone(ArtifactCrossReference other, Artifact cloneSource, Artifact cloneTarget) {
        if(other instanceof JDTArtifactCrossReference) {
            JDTArtifactCrossReference clone = new JDTArtifactCrossReference(cloneSource, cloneTarget, this.binding);
            clone.kind = this.getKind();

            this.cloneParentLinks((JDTArtifactCrossReference) other, clone);
            this.cloneChildLinks((JDTArtifactCrossReference) other, clone);

            return clone;
        }
        return null;
    }

    /**
     * For each matching reference the clone gets it as parent and it gets the clone as child, then
     * the walk repeats one level up from that match. If several references match, the clone keeps
     * the last one as parent. A clone that already has a parent is left as is, which also ends the
     * walk.
     */
    private void cloneParentLinks(JDTArtifactCrossReference other, JDTArtifactCrossReference clone) {
        JDTArtifactCrossReference parentRef = other.getParent();
        if(parentRef != null && clone.getParent() == null) {
            // The parent's source lives in the original tree, so only its path is reused and
            // resolved again from the clone's root.
            Artifact targetRoot = RootService.root(clone.getSource());
            List<Artifact> targetPath = PathService.getPath(parentRef.getSource());
            Artifact parentTarget = PathResolutionService.findArtifact(targetRoot, targetPath);

            // A path that does not resolve under the clone's root leaves the link out.
            if(parentTarget != null && parentTarget.getReferences() != null) {
                for(ArtifactCrossReference cloneParentRef : parentTarget.getReferences()) {
                    if(cloneParentRef instanceof JDTArtifactCrossReference && parentRef.sameLink((JDTArtifactCrossReference) cloneParentRef)) {
                        clone.setParent((JDTArtifactCrossReference) cloneParentRef);
                        ((JDTArtifactCrossReference) cloneParentRef).setChild(clone);
                        cloneParentLinks(parentRef, (JDTArtifactCrossReference) cloneParentRef);
                    }
                }
            }
        }
    }

    /**
     * Mirror of the parent walk that follows the child chain downward. Matching uses sameLink, so
     * it compares artifacts by id and type, binding and kind, not identity.
     */
    private void cloneChildLinks(JDTArtifactCrossReference other, JDTArtifactCrossReference clone) {
        JDTArtifactCrossReference childRef = other.getChild();
        // A child already set on the clone is kept, and the walk down stops there.
        if(childRef != null && clone.getChild() == null) {
            Artifact targetRoot = RootService.root(clone.getSource());
            List<Artifact> targetPath = PathService.getPath(childRef.getSource());
            Artifact childTarget = PathResolutionService.findArtifact(targetRoot, targetPath);
            if(childTarget != null && childTarget.getReferences() != null) {
                for (ArtifactCrossReference cloneChildRef : childTarget.getReferences()) {
                    if (cloneChildRef instanceof JDTArtifactCrossReference && childRef.sameLink((JDTArtifactCrossReference) cloneChildRef)) {
                        clone.setChild((JDTArtifactCrossReference) cloneChildRef);
                        ((JDTArtifactCrossReference) cloneChildRef).setParent(clone);
                        cloneChildLinks(childRef, (JDTArtifactCrossReference) cloneChildRef);
                    }
                }
            }
        }
    }

    /**
     * Matches a reference with its counterpart in another (cloned) tree: ends by id and type,
     * binding and kind. Unlike equals, the ends need not be the same artifacts.
     */
    private boolean sameLink(JDTArtifactCrossReference other) {
        return getSource().getId().equals(other.getSource().getId()) && getSource().getType().equals(other.getSource().getType())
                && getTarget().getId().equals(other.getTarget().getId()) && getTarget().getType().equals(other.getTarget().getType())
                && Objects.equals(binding, other.binding) && getKind() == other.getKind();
    }
	
	/**
	 * Builds on the superclass equality, then needs the same runtime class, equal bindings (two
	 * nulls count as equal) and the same kind.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		JDTArtifactCrossReference other = (JDTArtifactCrossReference) obj;
		if (binding == null) {
			if (other.binding != null)
				return false;
		} else if (!binding.equals(other.binding))
			return false;
		// Compares the computed kinds, so a kind that is not cached yet still matches.
		if (getKind() != other.getKind())
			return false;
		return true;
	}

	/**
	 * The result reflects the tree around the source at the first call; later changes to the tree
	 * do not change the cached kind.
	 */
	public Kind getKind() {
		if (kind == null) {
			kind = getReferenceKind(getSource(),
					getTarget(), binding);
		}
		return kind;
	}

	/**
	 * Annotation and member-value bindings give REF; method bindings give REF from an invocation
	 * node, CALL when the source's grandparent is not the target, otherwise REF; type bindings
	 * give TYPE; variable bindings give REF from a qualified name or field access and are
	 * otherwise left to getVariableKind. Package bindings and anything else end as REF.
	 */
	private Kind getReferenceKind(Artifact source, Artifact target,
			IBinding binding) {

		if (binding instanceof IAnnotationBinding
				|| binding instanceof IMemberValuePairBinding) {
			return Kind.REF;

		} else if (binding instanceof IMethodBinding) {
			// method invocations are plain references
			if (JDTArtifactTypes.isMethodInvocation(source) || JDTArtifactTypes.isSuperMethodInvocation(source)) {
				return Kind.REF;
			}
			// outside of the method's own declaration => CALL
			else if (source.getParent().getParent() != target) {
				return Kind.CALL;
			}

		} else if (binding instanceof IPackageBinding) {

		} else if (binding instanceof ITypeBinding) {
			return Kind.TYPE;

		} else if (binding instanceof IVariableBinding) {

			if (JDTArtifactTypes.isQualifiedName(source) ||
                    JDTArtifactTypes.isFieldAccess(source)) {
				return Kind.REF;

			} else {
				return getVariableKind(source, target);
			}

		}
		return Kind.REF;

	}

	/**
	 * Two cases: a source whose grandparent is the target is its declaring name, and writes only
	 * if the fragment has an initializer. Any other source is judged by the expressions above it,
	 * innermost first, and the first one that decides returns.
	 */
	private Kind getVariableKind(Artifact source, Artifact target) {

		// Nearest expression at or above the source; when there is none the result is REF.
		Artifact expression = getExpression(source);

		// the source is the declaring name of the target
		if (source.getParent().getParent() == target) {

			// e.g. int a = 5
			if (JDTArtifactTypes.isVariableDeclarationFragment(target)) {

				// Read through the target's child property artifact named "initializer".
				Artifact initializer = JDTArtifactUtils.getChildPropertyDescriptorContent(
						target, "initializer");
				if (initializer != null) {
					if (JDTArtifactUtils.isPrimitiveTypeField(target)) {
						return Kind.WRITE;
					} else {
						return Kind.WRITE_REF;
					}

				}

			}
		} else {

			if (expression != null) {
				Artifact rhsStatement = getStatement(source);
				if (rhsStatement != null) {

					// Index 0 is the expression nearest the source and the last entry the
					// outermost one below the statement.
					Artifact[] expressionsTilStatement = getExpressionsTilStatement(source);

					// walk through expressions. go upward until statement is
					// reached. process subexpressions on the go
					for (int i = 0; i < expressionsTilStatement.length; i++) {
						Artifact exp = expressionsTilStatement[i];
						boolean isLast = i == expressionsTilStatement.length - 1;

						if (JDTArtifactTypes.isName(exp)) {

							// A simple name decides only when it is the whole expression;
							// otherwise the walk moves on to the enclosing expression.
							if (JDTArtifactTypes.isSimpleName(exp) && isLast) {

								if (JDTArtifactUtils.isPrimitiveTypeField(target)) {
                                    return Kind.READ;
								} else {
                                    return Kind.READ_REF;
								}

							} else if (JDTArtifactTypes.isQualifiedName(exp)) {

							}

						} else if (JDTArtifactTypes.isFieldAccess(exp)) {

							Artifact accessQualifier = JDTArtifactUtils
									.getChildPropertyDescriptorContent(exp,
											"expression");

							// if this is the end of the access chain
							if (isLast) {

								if (JDTArtifactTypes.isThisExpression(accessQualifier)) {
									if (JDTArtifactUtils
											.isPrimitiveTypeField(target)) {
										return Kind.READ;
									} else {
										return Kind.READ_REF;
									}

								}
							}

						} else if (JDTArtifactTypes.isAssignment(exp)) {
							// Example x = y: for y the list is [y, assignment]; y is not on the
							// left and entry 0 is a name, so READ. For x the list is [x,
							// assignment] and the left side holds x, so WRITE.
							Artifact leftHandSide = JDTArtifactUtils
									.getChildPropertyDescriptorContent(exp,
											"leftHandSide");
							// check, if our current expression is used on the
							// left side of the assignment
							if (ContainsArtifactService.contains(leftHandSide, source)) {
								if (JDTArtifactUtils.isPrimitiveTypeField(target)) {
									return Kind.WRITE;
								} else {
									return Kind.WRITE_REF;

								}
							} else if (JDTArtifactTypes.isName(expressionsTilStatement[i - 1])) {
								if (JDTArtifactUtils.isPrimitiveTypeField(target)) {
									return Kind.READ;
								} else {
									return Kind.READ_REF;
								}
							}

						} else if (JDTArtifactTypes.isPostfixExpression(exp)
								|| JDTArtifactTypes.isPrefixExpression(exp)) {
							// i++ and ++i both read and write. Other prefix operators such as -x
							// and !b only read.
							String operator = JDTArtifactUtils.getSimplePropertyDescriptorContent(exp, "operator").getId();
							if (operator.equals("++") || operator.equals("--")) {
								return Kind.READ_WRITE;
							} else if (JDTArtifactUtils.isPrimitiveTypeField(target)) {
								return Kind.READ;
							} else {
								return Kind.READ_REF;
							}

						} else if (JDTArtifactTypes.isInfixExpression(exp)) {
							if (JDTArtifactUtils.isPrimitiveTypeField(target)) {
								return Kind.READ;
							} else {
								return Kind.READ_REF;

							}

						} else if (JDTArtifactTypes.isMethodInvocation(exp)
								|| JDTArtifactTypes.isClassInstanceCreation(exp)
								|| JDTArtifactTypes.isSuperMethodInvocation(exp)) {

							// When the arguments contain the source it is read; otherwise, as for
							// the receiver a of a.foo(), the kind is ACCESS.
							List<Artifact> arguments = JDTArtifactUtils
									.getChildListPropertyDescriptorContent(exp,
											"arguments");
							if (arguments != null
									&& ContainsArtifactService.contains(arguments, source)
									) {
								if (JDTArtifactUtils.isPrimitiveTypeField(target)) {
									return Kind.READ;
								} else {
									return Kind.READ_REF;
								}
							}

							return Kind.ACCESS;

						}
					}
				} else if (isInVariableInitializer(expression)) {

					if (JDTArtifactTypes.isName(expression)) {
						if (JDTArtifactUtils.isPrimitiveTypeField(target)) {
							return Kind.READ;
						} else {
							return Kind.READ_REF;
						}
					}

				}
			}

		}
		// Everything not decided above, including a declaration without initializer, stays REF.
		return Kind.REF;
	}

	/**
	 * Looks for an ancestor that is the "initializer" child property artifact; the expression
	 * itself is not tested.
	 */
	private boolean isInVariableInitializer(Artifact expression) {
		Artifact parent = expression.getParent();
		while (parent != null) {
			if (parent.getId().equals("initializer")
					&& parent.getType().equals(
							"org.eclipse.jdt.core.dom.ChildPropertyDescriptor")) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Starts at the artifact itself, so an expression returns itself.
	 */
	private Artifact getExpression(Artifact a) {

		Artifact parent = a;
		while (parent != null) {
			if (JDTArtifactTypes.isExpression(parent)) {
				return parent;
			}

			parent = parent.getParent();
		}
		return null;

	}

	/**
	 * The statement ends the walk; without one, expressions are collected up to the root.
	 */
	private Artifact[] getExpressionsTilStatement(Artifact a) {

		List<Artifact> expressions = new ArrayList<Artifact>();

		Artifact parent = a;
		while (parent != null) {
			if (JDTArtifactTypes.isExpression(parent)) {
				expressions.add(parent);
			}
			if (JDTArtifactTypes.isStatement(parent)) {
				break;
			}
			parent = parent.getParent();
		}
		Artifact[] array = new Artifact[expressions.size()];
		return expressions.toArray(array);

	}

	/**
	 * Starts at the artifact itself and returns the nearest statement, or null if none encloses
	 * it.
	 */
	private Artifact getStatement(Artifact a) {
		Artifact parent = a;
		while (parent != null) {
			if (JDTArtifactTypes.isStatement(parent)) {
				return parent;
			}

			parent = parent.getParent();
		}
		return null;

	}

    public JDTArtifactCrossReference getParent() {
        return parent;
    }

    public void setParent(JDTArtifactCrossReference parent) {
        this.parent = parent;
    }

    public JDTArtifactCrossReference getChild() {
        return child;
    }

    public void setChild(JDTArtifactCrossReference child) {
        this.child = child;
    }

    public IBinding getBinding() {
        return binding;
    }

    /**
     * Appending the kind computes and caches it if needed.
     */
    @Override
	public String toString() {
		return super.toString() + " " + getKind();
	}
}
