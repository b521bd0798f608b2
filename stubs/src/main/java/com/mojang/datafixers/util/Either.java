// Stand-in for Mojang's Either: one of two values.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Function;

public final class Either<L, R> {
    private final L left;
    private final R right;
    private Either(L left, R right) { this.left = left; this.right = right; }
    public static <L, R> Either<L, R> left(L v) { return new Either<>(v, null); }
    public static <L, R> Either<L, R> right(R v) { return new Either<>(null, v); }
    public Optional<L> left() { return Optional.ofNullable(left); }
    public Optional<R> right() { return Optional.ofNullable(right); }
    /**
     * A left value of null falls through to the right function here, while DataFixerUpper's Either
     * keeps the side it was built with.
     */
    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return left != null ? l.apply(left) : r.apply(right); }
}
