// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
