// Small working replacement for Brigadier: only what MelviNia calls.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
