// Small working replacement for Brigadier: only what MelviNia calls.
package com.mojang.brigadier;

/** Text of a command message (Minecraft's Component is one). */
public interface Message {
    String getString();
}
