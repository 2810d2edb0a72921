// Stand-in for DataFixerUpper's Codec (com.mojang.serialization): turns a value into plain Java data
// (String, Boolean, Number, List, Map) and back; no DynamicOps, no DataResult.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    /**
     * Wrong data types throw ClassCastException here instead of giving a DataResult error.
     */
    Codec<String> STRING = of(value -> value, data -> (String) data);
    Codec<Boolean> BOOL = of(value -> value, data -> (Boolean) data);

    Object write(A value);

    A read(Object data);

    static <A> Codec<A> of(Function<A, Object> writer, Function<Object, A> reader) {
        return new Codec<>() {
            @Override
            public Object write(A value) {
                return writer.apply(value);
            }

            @Override
            public A read(Object data) {
                return reader.apply(data);
            }
        };
    }

    default <B> Codec<B> xmap(Function<A, B> to, Function<B, A> from) {
        return of(value -> write(from.apply(value)), data -> to.apply(read(data)));
    }
}
