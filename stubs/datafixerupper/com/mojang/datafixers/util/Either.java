// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.datafixers.util;

public class Either<T, U> {
}
