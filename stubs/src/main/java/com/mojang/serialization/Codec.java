// Stand-in for Mojang's Codec: turns a value into a data format (DynamicOps) and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = of(new Encoder<>() { public <T> T encode(DynamicOps<T> ops, String v) { return ops.createString(v); } }, new Decoder<>() { public <T> DataResult<String> decode(DynamicOps<T> ops, T in) { return ops.getStringValue(in); } });
    Codec<Integer> INT = numeric(Number::intValue);
    Codec<Long> LONG = numeric(Number::longValue);
    Codec<Float> FLOAT = numeric(Number::floatValue);
    Codec<Double> DOUBLE = numeric(Number::doubleValue);
    Codec<Boolean> BOOL = of(new Encoder<>() { public <T> T encode(DynamicOps<T> ops, Boolean v) { return ops.createBoolean(v); } }, new Decoder<>() { public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); } });

    /**
     * Unlike Mojang's Encoder, encode returns the encoded value itself, takes no prefix, and can
     * report failure only by throwing.
     */
    interface Encoder<A> { <T> T encode(DynamicOps<T> ops, A value); }
    interface Decoder<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }

    static <A> Codec<A> of(Encoder<A> enc, Decoder<A> dec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                // Any runtime exception, including a getOrThrow failure inside a nested codec,
                // becomes an error result here, whereas Mojang's Codec.of does not catch
                // exceptions.
                try { return DataResult.success(enc.encode(ops, value)); } catch (RuntimeException e) { return DataResult.error(e::toString); }
            }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                try { return dec.decode(ops, input); } catch (RuntimeException e) { return DataResult.error(e::toString); }
            }
        };
    }
    private static <N extends Number> Codec<N> numeric(Function<Number, N> conv) {
        return of(new Encoder<>() { public <T> T encode(DynamicOps<T> ops, N v) { return ops.createNumeric(v); } }, new Decoder<>() { public <T> DataResult<N> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(conv); } });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(new Encoder<>() { public <T> T encode(DynamicOps<T> ops, S v) { return self.encodeStart(ops, from.apply(v)).getOrThrow(); } },
            new Decoder<>() { public <T> DataResult<S> decode(DynamicOps<T> ops, T in) { return self.parse(ops, in).map(to); } });
    }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(new Encoder<>() { public <T> T encode(DynamicOps<T> ops, S v) { return self.encodeStart(ops, from.apply(v)).getOrThrow(); } },
            new Decoder<>() {
                @SuppressWarnings("unchecked")
                public <T> DataResult<S> decode(DynamicOps<T> ops, T in) { return self.parse(ops, in).flatMap(a -> (DataResult<S>) to.apply(a)); }
            });
    }
    default Codec<List<A>> listOf() { return listOf(0, Integer.MAX_VALUE); }
    default Codec<List<A>> listOf(int min, int max) {
        Codec<A> self = this;
        return of(new Encoder<>() {
                public <T> T encode(DynamicOps<T> ops, List<A> v) { List<T> l = new ArrayList<>(); for (A a : v) l.add(self.encodeStart(ops, a).getOrThrow()); return ops.createList(l); }
            }, new Decoder<>() {
                public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T in) {
                    return ops.getList(in).flatMap(l -> {
                        if (l.size() < min || l.size() > max) return DataResult.error(() -> "List size " + l.size() + " outside " + min + ".." + max);
                        List<A> out = new ArrayList<>();
                        // The first bad element ends decoding with only its message, whereas
                        // Mojang's list codec keeps the elements that did decode as a partial
                        // result.
                        for (T t : l) { DataResult<A> r = self.parse(ops, t); if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse("")); out.add(r.getOrThrow()); }
                        return DataResult.success(out);
                    });
                }
            });
    }
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map) {
                T v = map.get(name);
                return v == null ? DataResult.error(() -> "No key " + name) : self.parse(ops, v);
            }
            public <T> void encode(A value, DynamicOps<T> ops, Map<String, T> map) { map.put(name, self.encodeStart(ops, value).getOrThrow()); }
        };
    }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> map) {
                T v = map.get(name);
                return v == null ? DataResult.success(Optional.empty()) : self.parse(ops, v).map(Optional::of);
            }
            public <T> void encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> map) { value.ifPresent(a -> map.put(name, self.encodeStart(ops, a).getOrThrow())); }
        };
    }
}
