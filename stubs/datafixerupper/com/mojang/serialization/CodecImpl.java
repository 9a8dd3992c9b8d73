// Small working replacement for DataFixerUpper: the codec implementations behind Codec's methods.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
final class CodecImpl {
    private CodecImpl() {
    }

    /**
     * Map keys must read as strings, or the whole map fails; DataFixerUpper's map codecs keep keys
     * as values of the format and accept any key the ops can hold.
     */
    static <T> DataResult<Map<String, T>> readMap(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).flatMap(entries -> {
            Map<String, T> map = new LinkedHashMap<>();
            for (Pair<T, T> p : (Iterable<Pair<T, T>>) entries::iterator) {
                DataResult<String> key = ops.getStringValue(p.getFirst());
                if (key.isError()) return DataResult.error(() -> "Map key is not a string: " + p.getFirst());
                map.put(key.getOrThrow(), p.getSecond());
            }
            return DataResult.success(map);
        });
    }

    static <T> T writeMap(DynamicOps<T> ops, Map<String, T> map) {
        return ops.createMap(map.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue())));
    }

    /** Joins the messages of failed results; null when none failed. */
    private static String errors(List<String> messages) {
        return messages.isEmpty() ? null : String.join("; ", messages);
    }

    static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, Object, DataResult<A>> read,
                                  BiFunction<DynamicOps<Object>, A, Object> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps<Object>) ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored and encoding always succeeds; DataFixerUpper's primitive
                // codecs merge the value into the prefix and fail when that prefix is not empty.
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in MapLike" + input.keySet());
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return codec.encodeStart(ops, input).mapError(m -> name + ": " + m).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }

            @Override
            public String toString() {
                return name + ": " + codec;
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        MapCodec<A> field = field(name, codec);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                if (input.get(name) == null) return DataResult.success(Optional.empty());
                return field.decode(ops, input).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return field.encode(input.get(), ops, prefix);
            }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> codec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    List<String> bad = new ArrayList<>();
                    List<T> items = stream.toList();
                    for (int i = 0; i < items.size(); i++) {
                        int index = i;
                        codec.parse(ops, items.get(i)).ifSuccess(out::add).ifError(e -> bad.add("[" + index + "] " + e.message()));
                    }
                    Pair<List<A>, T> result = Pair.of(Collections.unmodifiableList(out), ops.empty());
                    String message = errors(bad);
                    return message == null ? DataResult.success(result) : DataResult.error(() -> message, result);
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored here; DataFixerUpper's list codec appends the elements to
                // a list given as prefix.
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = codec.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }

    static <K, V> Codec<Map<K, V>> map(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> bad = new ArrayList<>();
                    stream.forEach(p -> {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                        if (k.isError()) bad.add("key " + p.getFirst() + ": " + k.error().get().message());
                        else if (v.isError()) bad.add(k.getOrThrow() + ": " + v.error().get().message());
                        else out.put(k.getOrThrow(), v.getOrThrow());
                    });
                    Pair<Map<K, V>, T> result = Pair.of(Collections.unmodifiableMap(out), ops.empty());
                    String message = errors(bad);
                    return message == null ? DataResult.success(result) : DataResult.error(() -> message, result);
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                // As with lists, the prefix is ignored; DataFixerUpper's map codec adds the
                // entries to a map given as prefix.
                List<Pair<T, T>> out = new ArrayList<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    if (k.isError()) return k;
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v.isError()) return v.mapError(m -> e.getKey() + ": " + m);
                    out.add(Pair.of(k.getOrThrow(), v.getOrThrow()));
                }
                return DataResult.success(ops.createMap(out.stream()));
            }
        };
    }

    static <A, S> Codec<S> flatXmap(Codec<A> codec, Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return codec.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> codec.encode(a, ops, prefix));
            }

            @Override
            public String toString() {
                return codec.toString();
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> a = first.decode(ops, input);
                if (a.isSuccess()) return a.map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
                DataResult<Pair<S, T>> b = second.decode(ops, input);
                if (b.isSuccess()) return b.map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
                // Partial results of both sides are dropped here; when neither side decodes fully,
                // DataFixerUpper returns the partial result of the first side that has one.
                return DataResult.error(() -> "Failed to parse either. First: " + a.error().get().message()
                        + "; Second: " + b.error().get().message());
            }

            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }
        };
    }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> range(N min, N max) {
        return v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }
}
