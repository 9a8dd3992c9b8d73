// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.serialization;

public class DataResult<T> {
    public static class Error {
    }
}
