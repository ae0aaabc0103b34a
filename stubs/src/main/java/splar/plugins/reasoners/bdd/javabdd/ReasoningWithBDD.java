// Stand-in for SPLAR's splar.plugins.reasoners.bdd.javabdd.ReasoningWithBDD (SPLAR is served by no registry).
package splar.plugins.reasoners.bdd.javabdd;

import java.util.Iterator;

import splar.core.constraints.Assignment;

/**
 * Reasoning on a feature model. The stand-in builds no BDD; see {@link FMReasoningWithBDD}.
 */
public abstract class ReasoningWithBDD {

	/**
	 * Builds the reasoner; must be called before any query.
	 */
	public abstract void init() throws Exception;

	/**
	 * @return the exact number of valid configurations.
	 */
	public abstract double countValidConfigurations();

	public abstract Iterator<Assignment> iterateOverValidConfigurations();
}
