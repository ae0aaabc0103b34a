package at.mivodor.splinter.source.service;

/**
 * Defines a filter which can process an input and optionally modify it.
 *
 * @param <T> the type of the artifacts being processed and manipulated by the
 * filter; input type and output type must match.
 */
public interface IFilter<T> extends IService<T, T> {
}
