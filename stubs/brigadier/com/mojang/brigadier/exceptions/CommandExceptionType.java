// Small working replacement for Brigadier: only what MelviNia calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
