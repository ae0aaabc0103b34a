/*
 * Prepares an artifact tree for AST building in a fixed order. Infix expressions are restructured
 * first and empty property artifacts are removed afterwards, so properties that the infix step
 * leaves empty can also be dropped.
 */
package at.mivodor.splinter.source.printer.java;

import at.mivodor.splinter.source.artifacts.Artifact;
import at.mivodor.splinter.source.service.IUnaryService;

public class PreprocessJDTTree implements IUnaryService<Artifact> {

	@Override
	public void process(Artifact input) {

		PreprocessInfixExpressions infixExpressions = new PreprocessInfixExpressions();
		infixExpressions.process(input);

		PreprocessJDTPropertyNodes propertyNodes = new PreprocessJDTPropertyNodes();
		propertyNodes.process(input);

	}

}
