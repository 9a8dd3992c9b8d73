// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A value, or an error message with an optional partial value. */
public sealed interface DataResult<R> {
    /**
     * Unlike DataFixerUpper's results, neither kind carries a Lifecycle, so nothing here reads or
     * sets one.
     */
    record Success<R>(R value) implements DataResult<R> {
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]";
        }
    }

    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.ofNullable(partial));
    }

    default Optional<R> result() {
        return this instanceof Success<R> s ? Optional.ofNullable(s.value) : Optional.empty();
    }

    default Optional<Error<R>> error() {
        return this instanceof Error<R> e ? Optional.of(e) : Optional.empty();
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        if (this instanceof Success<R> s) return success(f.apply(s.value));
        Error<R> e = (Error<R>) this;
        return new Error<>(e.messageSupplier, e.partialValue.map(f));
    }

    default <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) {
        if (this instanceof Success<R> s) return f.apply(s.value);
        Error<R> e = (Error<R>) this;
        if (e.partialValue.isEmpty()) return new Error<>(e.messageSupplier, Optional.empty());
        // A partial value goes on; both messages are kept.
        DataResult<U> next = f.apply(e.partialValue.get());
        if (next instanceof Error<U> n) {
            return new Error<>(() -> e.message() + "; " + n.message(), n.partialValue);
        }
        return new Error<>(e.messageSupplier, next.result());
    }

    default DataResult<R> mapError(UnaryOperator<String> f) {
        return this instanceof Error<R> e ? new Error<>(() -> f.apply(e.message()), e.partialValue) : this;
    }

    default DataResult<R> ifSuccess(Consumer<? super R> action) {
        result().ifPresent(action);
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> action) {
        error().ifPresent(action);
        return this;
    }

    /** The value, else the partial value after reporting the message. */
    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
            return e.partialValue;
        }
        return result();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) throw exception.apply(e.message());
        return ((Success<R>) this).value;
    }
}
