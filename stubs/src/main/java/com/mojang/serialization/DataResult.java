// Stand-in for Mojang's DataResult: a value or an error message from encoding/decoding.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final String error;
    private DataResult(R value, String error) { this.value = value; this.error = error; }
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }
    public boolean isSuccess() { return error == null; }
    public boolean isError() { return error != null; }
    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<String> errorMessage() { return Optional.ofNullable(error); }
    /**
     * An error here never carries a partial value, so this returns empty on any error, whereas
     * Mojang's DataResult can return a partial result alongside the error message.
     */
    public Optional<R> resultOrPartial(Consumer<String> onError) { if (error != null) onError.accept(error); return result(); }
    public Optional<R> resultOrPartial() { return result(); }
    public R getOrThrow() { if (error != null) throw new IllegalStateException(error); return value; }
    public <E extends Throwable> R getOrThrow(Function<String, E> f) throws E { if (error != null) throw f.apply(error); return value; }
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return error == null ? success(f.apply(value)) : (DataResult<T>) this; }
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) { return error == null ? f.apply(value) : (DataResult<T>) this; }
}
