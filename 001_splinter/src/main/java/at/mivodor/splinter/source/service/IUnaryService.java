package at.mivodor.splinter.source.service;

/**
 * A class that defines a user friendly interface of a service that can process
 * artifacts and which do not return any output.
 *
 * @param <T> the type of the input object
 */
public interface IUnaryService<T> {

    /**
     * Processes an object.
     *
     * @param input the object to be processed
     */
    public void process(T input);
}
