package at.mivodor.splinter.source.service;

/**
 * A class that defines a user friendly interface of a service that can process
 * artifacts and optionally modify them.
 *
 * @param <S> service output type
 * @param <T> service input type
 */
public interface IService<S, T> {

    /**
     * Processes an object.
     *
     * @param input the objects to be processed
     * @return implementation specific output
     */
    public S process(T input);
}
