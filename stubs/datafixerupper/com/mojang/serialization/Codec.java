// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** Reads and writes values of A in any DynamicOps format. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<String> STRING = CodecImpl.primitive(DynamicOps::getStringValue, DynamicOps::createString);
    Codec<Boolean> BOOL = CodecImpl.primitive(DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = CodecImpl.primitive((o, t) -> o.getNumberValue(t).map(Number::intValue), DynamicOps::createInt);
    Codec<Long> LONG = CodecImpl.primitive((o, t) -> o.getNumberValue(t).map(Number::longValue), DynamicOps::createLong);
    Codec<Float> FLOAT = CodecImpl.primitive((o, t) -> o.getNumberValue(t).map(Number::floatValue), DynamicOps::createFloat);
    Codec<Double> DOUBLE = CodecImpl.primitive((o, t) -> o.getNumberValue(t).map(Number::doubleValue), DynamicOps::createDouble);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** A required key; its errors name the key. */
    default MapCodec<A> fieldOf(String name) {
        return CodecImpl.field(name, this);
    }

    /** An absent key gives empty; a present key that does not decode is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return CodecImpl.optionalField(name, this);
    }

    /** An absent key gives the default; the default is not written back. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return CodecImpl.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return CodecImpl.list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to,
                                      Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return CodecImpl.flatXmap(this, to, from);
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        // Unlike DataFixerUpper's Codec.of, whose toString names the encoder and decoder, this
        // codec keeps Object's toString.
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(CodecImpl.range(min, max));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(CodecImpl.range(min, max));
    }

    /** Tries the first codec, then the second. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return CodecImpl.either(first, second);
    }

    /** A map with keys through keyCodec (its string form in the data), in input order. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return CodecImpl.map(keyCodec, valueCodec);
    }
}
