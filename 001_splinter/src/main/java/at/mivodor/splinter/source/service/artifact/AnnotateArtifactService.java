/*
 * Turns a map from artifacts to their clauses into annotations set on those artifacts, and returns
 * the set of artifacts that received one. An artifact with several clauses gets a single
 * annotation whose clause is an AndClause over all of them. An artifact with exactly one clause
 * gets that clause directly. An artifact with no clauses is left untouched and is not returned.
 */
package at.mivodor.splinter.source.service.artifact;

import at.mivodor.splinter.source.annotations.clauses.AndClause;
import at.mivodor.splinter.source.annotations.clauses.Clause;
import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.artifacts.annotations.AnnotationArtifact;
import at.mivodor.splinter.source.artifacts.annotations.BaseAnnotation;
import at.mivodor.splinter.source.service.IService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Annotates artifacts with their clauses, combining multiple clauses into a conjunction.
 *
 */
public class AnnotateArtifactService implements IService<Collection<Artifact>, Map<Artifact, Collection<Clause>>> {

    @Override
    public Collection<Artifact> process(Map<Artifact, Collection<Clause>> input) {
        Set<Artifact> annotated = new HashSet<>();
        for (Map.Entry<Artifact, Collection<Clause>> entry : input.entrySet()) {
            Artifact a = entry.getKey();
            Collection<Clause> clauses = entry.getValue();
            if (clauses.size() > 1) {
                AndClause and = new AndClause();
                for (Clause cl : clauses) {
                    and.add(cl);
                }
                a.setAnnotation(new AnnotationArtifact(new BaseAnnotation(), and.toString(), null, and));
            } else if (!clauses.isEmpty()) {
                Clause cl = clauses.iterator().next();
                a.setAnnotation(new AnnotationArtifact(new BaseAnnotation(), cl.toString(), null, cl));
            }

            // Artifacts with an empty clause collection keep whatever annotation they already had
            // and are left out of the result.
            if (!clauses.isEmpty()) {
                annotated.add(a);
            }
        }
        return annotated;
    }
}
