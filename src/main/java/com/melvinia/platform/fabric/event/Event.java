/*
 * Keeps listeners in registration order and exposes one invoker, built from them by the supplied
 * combine function, through which callers fire the event.
 */
package com.melvinia.platform.fabric.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T>
{
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> combine;

    private T invoker;

    public Event(final Function<List<T>, T> combine)
    {
        this.combine = combine;
        this.invoker = combine.apply(List.copyOf(listeners));
    }

    public synchronized void register(final T listener)
    {
        listeners.add(listener);
        // Rebuilt from an immutable snapshot, so an invoker fetched before this call keeps
        // dispatching to the old list.
        this.invoker = combine.apply(List.copyOf(listeners));
    }

    public T invoker()
    {
        return invoker;
    }

    public boolean isEmpty()
    {
        return listeners.isEmpty();
    }

    public synchronized List<T> listeners()
    {
        return List.copyOf(listeners);
    }
}
