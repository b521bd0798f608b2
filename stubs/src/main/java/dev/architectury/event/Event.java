// Stand-in for Architectury's Event: a list of listeners and an invoker that calls each in turn.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Architectury's Event is an interface, which also has isRegistered and clearListeners; here it is
 * a single final class.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** Listeners run in order; one that returns an interrupting (Compound)EventResult stops the rest. */
    @SuppressWarnings("unchecked")
    public Event(Class<T> type) {
        this.invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) return m.invoke(this, args);
            for (T l : listeners) {
                Object r = call(m, l, args);
                if (r instanceof EventResult e && e.interruptsFurtherEvaluation()) return r;
                if (r instanceof CompoundEventResult<?> c && c.interruptsFurtherEvaluation()) return r;
            }
            return empty(m.getReturnType());
        });
    }

    private static Object call(Method m, Object target, Object[] args) throws Throwable {
        try { return m.invoke(target, args); } catch (InvocationTargetException e) { throw e.getCause(); }
    }

    private static Object empty(Class<?> r) {
        if (r == EventResult.class) return EventResult.pass();
        if (r == CompoundEventResult.class) return CompoundEventResult.pass();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0F;
        if (r == double.class) return 0D;
        if (r == long.class) return 0L;
        return null;
    }

    public T invoker() { return invoker; }
    public void register(T listener) { listeners.add(listener); }
    public void unregister(T listener) { listeners.remove(listener); }
}
