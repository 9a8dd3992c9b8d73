// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public sealed interface Either<L, R> {
    /**
     * As a record, Left's toString gives Left[value=x], where DataFixerUpper's Left gives Left[x];
     * Right is the same.
     */
    record Left<L, R>(L value) implements Either<L, R> {
    }

    record Right<L, R>(R value) implements Either<L, R> {
    }

    static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    default Optional<L> left() {
        return this instanceof Left<L, R> l ? Optional.of(l.value) : Optional.empty();
    }

    default Optional<R> right() {
        return this instanceof Right<L, R> r ? Optional.of(r.value) : Optional.empty();
    }

    default <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
        return this instanceof Left<L, R> x ? l.apply(x.value) : r.apply(((Right<L, R>) this).value);
    }

    default Either<L, R> ifLeft(Consumer<? super L> consumer) {
        left().ifPresent(consumer);
        return this;
    }

    default Either<L, R> ifRight(Consumer<? super R> consumer) {
        right().ifPresent(consumer);
        return this;
    }
}
