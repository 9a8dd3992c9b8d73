// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.serialization;

public interface Encoder<A> {
    /** Writes the value; a map prefix gets the value's keys added. */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
}
