package at.mivodor.splinter.source.service;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation that processes artifacts using multiple filters.
 *
 * @param <T> the type to be processed by this filter
 */
public class Filters<T> implements IFilter<T> {

    private List<IFilter<T>> services;

    public Filters(List<IFilter<T>> services) {
        this.services = services;
    }

    /**
     * Arrays.asList gives a fixed-size view of the given array.
     */
    public Filters(IFilter<T>... services) {
        this(Arrays.asList(services));
    }

    @Override
    public T process(T input) {
        T processed = input;
        // Each filter gets the previous filter's output, so order matters; with no filters the
        // input is returned unchanged.
        for (IFilter<T> service : services) {
            processed = service.process(processed);
        }
        return processed;
    }
}
