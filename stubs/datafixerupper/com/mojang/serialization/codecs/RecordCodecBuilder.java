// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
