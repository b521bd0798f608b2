package com.github.ixrotro.trnightmare.client.util;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Lazy cached supplier that re-evaluates using the provided check function.
 * onCheck receives a CallbackInfo and is responsible for marking needsUpdate when a re-run
 * is required; by default the abstraction requires the supplier to run.
 */
public class Cached<T, K> {
    private final Supplier<T> supplier;
    private final Function<CallbackInfo<K>, CallbackInfo<K>> onCheck;

    public static final class CallbackInfo<R> {
        public R lastCallbackReference;
        public boolean needsUpdate = true;
    }

    private final CallbackInfo<K> info = new CallbackInfo<>();
    private T value;

    public Cached(Supplier<T> supplier, Function<CallbackInfo<K>, CallbackInfo<K>> onCheck) {
        this.supplier = supplier;
        this.onCheck = onCheck;
    }

    public T getValue() {
        // onCheck runs on every call and before the flag is read, so it can force a reload. Its
        // return value is ignored; only changes to info count.
        onCheck.apply(info);
        // needsUpdate starts true, so the first call runs the supplier unless onCheck clears the
        // flag first.
        if (info.needsUpdate) {
            value = supplier.get();
            info.needsUpdate = false;
        }
        return value;
    }
}
