// Stand-in for Mojang's MapCodec: reads and writes a value as named fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /**
     * Reads and writes a plain Map here, while DFU's MapCodec decodes from a MapLike and encodes
     * into a RecordBuilder.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map);
    public abstract <T> void encode(A value, DynamicOps<T> ops, Map<String, T> map);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(new Codec.Encoder<>() {
                public <T> T encode(DynamicOps<T> ops, A v) { Map<String, T> m = new LinkedHashMap<>(); self.encode(v, ops, m); return ops.createMap(m); }
            }, new Codec.Decoder<>() {
                public <T> DataResult<A> decode(DynamicOps<T> ops, T in) { return ops.getMap(in).flatMap(m -> self.decode(ops, m)); }
            });
    }
    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> map) { return self.decode(ops, map).map(to); }
            public <T> void encode(S value, DynamicOps<T> ops, Map<String, T> map) { self.encode(from.apply(value), ops, map); }
        };
    }
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map) { return DataResult.success(value); }
            public <T> void encode(A v, DynamicOps<T> ops, Map<String, T> map) {}
        };
    }
}
