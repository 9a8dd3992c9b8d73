// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.datafixers;

/** Upgrades old saved data; the stand-in has no schemas, so nothing is upgraded. */
public interface DataFixer {
}
