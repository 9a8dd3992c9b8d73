// Small working replacement for Brigadier: only what MelviNia calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
