package at.mivodor.splinter.source.parser.java;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.PropertyArtifact;

import java.util.Optional;

/**
 * 
 * position service for java-code
 *
 */

public class JDTArtifactPositions {

	/**
	 * return the start position of the artifact if possible.
	 * property artifacts: the minimum start position of the children, or the
	 * position of a parent if there are no children.
	 * other artifacts: the "pos" property, or the position of an ancestor if
	 * the property is missing.
	 */
	public static int getPos(Artifact a) {
		// -1 means that no position is known anywhere up the ancestry.
		if (a instanceof PropertyArtifact) {
			int pos = getMinChildPos(a);
			if (pos == -1) {
				return getParentPos(a);
			}
			return pos;
		} else {
			Optional<Integer> posProp = a.getProperty("pos");
			if (!posProp.isPresent()) {
				// The lookup starts at the parent's parent, because getParentPos begins with its
				// argument's parent.
				return getParentPos(a.getParent());
			}
			int pos = posProp.get();
			return pos;
		}
	}

	public static int getMinChildPos(Artifact a) {
		if (a.getChildren().isEmpty()) {
			return -1;
		}
		// Children that report -1 are skipped, so an unknown position does not mask known ones.
		int minPos = Integer.MAX_VALUE;
		for (Artifact child : a.getChildren()) {
			int pos;
			if (child instanceof PropertyArtifact) {
				pos = getMinChildPos(child);
			} else {
				pos = JDTArtifactPositions.getPos(child);
			}
			if (pos != -1 && minPos > pos) {
				minPos = pos;
			}
		}
		return minPos == Integer.MAX_VALUE ? -1 : minPos;
	}

	public static int getParentPos(Artifact a) {
		Artifact parent = a.getParent();
		while (parent != null) {
			int pos = JDTArtifactPositions.getPos(parent);
			if (pos != -1) {
				return pos;
			}
			parent = parent.getParent();
		}
		return -1;
	}

	/**
	 * return the end position of the artifact if possible.
	 * property artifacts: the maximum end position of the children, or the
	 * end position of a parent if there are no children.
	 * other artifacts: "pos" plus "length", or the end position of an
	 * ancestor if "pos" is missing.
	 */
	public static int getEndPos(Artifact a) {
		if (a instanceof PropertyArtifact) {
			int endpos = getMaxChildEndPos(a);
			if (endpos == -1) {
				return getParentEndPos(a);
			}
			return endpos;
		} else {
			Optional<Integer> posProp = a.getProperty("pos");
			Optional<Integer> lengthProp = a.getProperty("length");
			if (!posProp.isPresent()) {
				// As in getPos, the search for an end position starts two levels up. When "pos" is
				// present, "length" must also be present, or get throws.
				return getParentEndPos(a.getParent());
			}
			int pos = posProp.get();
			int length = lengthProp.get();
			int endpos= pos + length;
			return endpos;
		}
	}

	public static int getMaxChildEndPos(Artifact a) {
		if (a.getChildren().isEmpty()) {
			return -1;
		}
		int maxEndPos = -1;
		for (Artifact child : a.getChildren()) {
			int pos;
			if (child instanceof PropertyArtifact) {
				pos = getMaxChildEndPos(child);
			} else {
				pos = JDTArtifactPositions.getEndPos(child);
			}
			if (maxEndPos < pos) {
				maxEndPos = pos;
			}
		}
		return maxEndPos;
	}

	public static int getParentEndPos(Artifact a) {
		Artifact parent = a.getParent();
		while (parent != null) {
			int pos = JDTArtifactPositions.getEndPos(parent);
			if (pos != -1) {
				return pos;
			}
			parent = parent.getParent();
		}
		return -1;
	}
}
