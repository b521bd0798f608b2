// Stand-in for Architectury's EventFactory: builds Events for a listener interface.
package dev.architectury.event;

public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createEventResult(Class<T> type) { return new Event<>(type); }
    public static <T> Event<T> createLoop(Class<T> type) { return new Event<>(type); }
    public static <T> Event<T> createCompoundEventResult(Class<T> type) { return new Event<>(type); }

    @SafeVarargs @SuppressWarnings("unchecked")
    public static <T> Event<T> createEventResult(T... typeGetter) { return new Event<>((Class<T>) typeGetter.getClass().getComponentType()); }

    @SafeVarargs @SuppressWarnings("unchecked")
    public static <T> Event<T> createLoop(T... typeGetter) { return new Event<>((Class<T>) typeGetter.getClass().getComponentType()); }

    @SafeVarargs @SuppressWarnings("unchecked")
    public static <T> Event<T> createCompoundEventResult(T... typeGetter) { return new Event<>((Class<T>) typeGetter.getClass().getComponentType()); }
}
