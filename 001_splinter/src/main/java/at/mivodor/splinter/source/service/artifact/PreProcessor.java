package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.product.Product;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.ArtifactCrossReference;
import at.mivodor.splinter.source.service.IFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
		Map<Artifact, Artifact> clones = new IdentityHashMap<>();
		
		for (Artifact artifact : artifacts) {
			Artifact clone = processTree(artifact, null, p, clones);
			if (clone != null) {
				processed.add(clone);
			}
		}
		
		addReferences(clones);

		return processed;
	}
	
	/**
	 * With processed null the artifact is a root; a root outside the product drops its whole tree.
	 * Every clone is recorded in clones under its original.
	 */
	private static Artifact processTree(Artifact artifact, Artifact processed, Product p, Map<Artifact, Artifact> clones) {
		if (processed == null) {
			if (artifact.getPresentsCondition().evalute(p)) {
				Artifact clone = artifact.cloneArtifact();
				clones.put(artifact, clone);

				processTree(artifact, clone, p, clones);
				return clone;
			} else {
				return null;
			}
		} else {
			for (Artifact child : artifact.getChildren()) {
				
				if (child.getPresentsCondition().evalute(p)) {
					Artifact clone = child.clone(processed);
					clones.put(child, clone);
					processTree(child, clone, p, clones);
				} else {
					// An excluded child is skipped but its included descendants move up under the
					// nearest included ancestor.
					processTree(child, processed, p, clones);
				}
			}
			
			return processed;
		}
	}
	
	/**
	 * Copies every reference whose source and target both have a clone.
	 */
	private static void addReferences(Map<Artifact, Artifact> clones) {
		for (Map.Entry<Artifact, Artifact> entry : clones.entrySet()) {
			for (ArtifactCrossReference ref : entry.getKey().getReferences()) {
				Artifact target = clones.get(ref.getTarget());
				if (target == null) {
					continue;
				}
				
				new ArtifactCrossReference(entry.getValue(), target);
			}
		}
	}
}
