package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The pre-processor takes a product and removes all artifacts that are not
 * included in the product. References between two artifacts exist in the
 * pre-processed tree iff the source and the target are part of the product.
 * 
 * The pre-processor clones the provided artifact tree and returns the new
 * artifact tree.
 */
public class PreProcessor implements IFilter<Collection<Artifact>> {

	private Product p;
	
	public PreProcessor(Product p) {
		this.p = p;
	}
	
	public static Artifact process(Product p, Artifact artifact) {
		List<Artifact> artifacts = new LinkedList<Artifact>();
		artifacts.add(artifact);
		return process(p, artifacts).iterator().next();
	}
	
	public static Collection<Artifact> process(Product p, Collection<Artifact> artifacts) {
		return new PreProcessor(p).process(artifacts);
	}
	
	@Override
	public Collection<Artifact> process(Collection<Artifact> artifacts) {
		return process(artifacts, p);
	}

	private static Set<Artifact> process(Collection<Artifact> artifacts, Product p) {
		Set<Artifact> processed = new HashSet<>();
		
		for (Artifact artifact : artifacts) {
			Artifact clone = processTree(artifact, p);
			if (clone != null) {
				processed.add(clone);
			}
		}
		
		addReferences(artifacts, processed);

		return processed;
	}
	
	private static Artifact processTree(Artifact artifact, Product p) {
		return processTree(artifact, null, p);
	}
	
	/**
	 * With processed null the artifact is a root; a root outside the product drops its whole tree.
	 */
	private static Artifact processTree(Artifact artifact, Artifact processed, Product p) {
		if (processed == null) {
			if (artifact.getPresentsCondition().evalute(p)) {
				Artifact clone = (Artifact) artifact.cloneArtifact();

				processTree(artifact, clone, p);
				return clone;
			} else {
				return null;
			}
		} else {
			for (Artifact child : artifact.getChildren()) {
				
				if (child.getPresentsCondition().evalute(p)) {
					Artifact clone = child.clone(processed);
					processTree(child, clone, p);
				} else {
					// An excluded child is skipped but its included descendants move up under the
					// nearest included ancestor.
					processTree(child, processed, p);
				}
			}
			
			return processed;
		}
	}
	
	/**
	 * Only the references of the given root artifacts are copied.
	 */
	private static void addReferences(Collection<Artifact> artifacts, Collection<Artifact> processed) {
		for (Artifact artifact : artifacts) {
			if (artifact.getReferences().isEmpty()) {
				continue;
			}
			
			Artifact source = findArtifact(artifact, processed);
			if (source == null) {
				continue;
			}
			
			for (ArtifactCrossReference ref : artifact.getReferences()) {
				Artifact target = findArtifact(ref.getTarget(), processed);
				if (target == null) {
					continue;
				}
				
				ArtifactCrossReference newRef = new ArtifactCrossReference(source, target);
				
				source.usesArtifact(newRef);
				target.isUsedByArtifact(newRef);
				
			}
		}
	}
	
	private static Artifact findArtifact(Artifact artifact, Collection<Artifact> processed) {
		List<Artifact> path = new LinkedList<Artifact>();
		
		Artifact parent = artifact;
		while (parent != null) {
			path.add(0, parent);
			parent = parent.getParent();
		}
		
		return findArtifact(path, processed);
	}
	
	/**
	 * Matches path elements to processed artifacts by id only, one level at a time. A path element
	 * removed during processing makes the lookup fail.
	 */
	private static Artifact findArtifact(List<Artifact> path, Collection<Artifact> processed) {
		Artifact head = path.get(0);
		
		for (Artifact pro : processed) {
			if (head.getId().equals(pro.getId())) {
				// last element of the path reached
				if (path.size() == 1) {
					return pro;
				}
				Artifact found = findArtifact(path.subList(1, path.size()), pro.getChildren()); 
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
