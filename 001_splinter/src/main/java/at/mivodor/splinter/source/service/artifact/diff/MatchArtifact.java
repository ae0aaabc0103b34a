/*
 * One node of a match tree that pairs a left and a right artifact, either of which may be null,
 * with a similarity percentage. It extends IArtifact so match trees can be walked and counted with
 * the same iterators and services as artifact trees. isMatched marks nodes that have both sides.
 */
package at.mivodor.splinter.source.service.artifact.diff;

import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.IArtifact;

import java.util.List;
import java.util.Map;

public class MatchArtifact<T extends IArtifact> extends IArtifact {
	
	private T leftArtifact;
	private T rightArtifact;
	private double similarity;

	public MatchArtifact(MatchArtifact<T> parent, T left, T right) {
		// Passing -1 tells the main constructor to derive the similarity from which sides are
		// present.
		this(parent, left, right, -1.0D);
	}
	
	public MatchArtifact(IArtifact parent, T left, T right, double similarity) {
		super(parent, "Match: " + left + " - " + right);
		this.leftArtifact = left;
		this.rightArtifact = right;
		// A negative value is a sentinel: both sides present gives 100.0, and a missing side gives
		// 0.0.
		if (similarity < 0) {
			if (left != null && right != null) {
				this.similarity = 100.0D;
			} else {
				this.similarity = 0.0D;
			}
		} else {
			this.similarity = similarity;
		}
	}
	
	@Override
	public MatchArtifact<T> getParent() {
		return (MatchArtifact<T>) super.getParent();
	}

	@Override
	public List<MatchArtifact<T>> getChildren() {
		// The intermediate List<?> cast is needed because List<IArtifact> cannot be cast directly;
		// it is unchecked and assumes every child is a MatchArtifact.
		return (List<MatchArtifact<T>>) (List<?>) super.getChildren();
	}

	@Override
	public String getType() {
		return this.getClass().toString();
	}

	@Override
	public Clause getPresentsCondition() {
		return null;
	}

	public T getLeftArtifact() {
		return leftArtifact;
	}


	public T getRightArtifact() {
		return rightArtifact;
	}

	protected void setLeftArtifact(T leftArtifact) {
		this.leftArtifact = leftArtifact;
	}

	protected void setRightArtifact(T rightArtifact) {
		this.rightArtifact = rightArtifact;
	}

	public double getSimilarity() {
		return similarity;
	}

	protected void setSimilarity(double similarity) {
		this.similarity = similarity;
	}

	@Override
	public MatchArtifact<T> clone(IArtifact parent) {
		MatchArtifact<T> clone = null;
		if (parent != null && parent instanceof MatchArtifact) {
			// The three-argument constructor re-derives similarity (100 or 0) rather than copying
			// it, and children are not copied, only properties.
			clone = new MatchArtifact<T>((MatchArtifact<T>) parent, this.getLeftArtifact(), this.getRightArtifact());
		} else {
			clone = new MatchArtifact<T>(null, this.getLeftArtifact(), this.getRightArtifact());
		}
		Map<String, Object> properties = this.getProperties();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			clone.putProperty(entry.getKey(), entry.getValue());
		}
		return clone;
	}
	
	public boolean isMatched() {
		return this.leftArtifact != null && this.rightArtifact != null;
	}

	@Override
	public String toString() {
		if (this.leftArtifact == null) {
			return " <-/-> " + this.rightArtifact.getId();
		}
		if (this.rightArtifact == null) {
			return this.leftArtifact.getId() + " <-/-> ";
		}
		return this.leftArtifact.getId() + " <---> " + this.rightArtifact.getId() + " (" + this.getSimilarity() + "%)";
	}

}
