// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingConversionEvent {
    public static class Pre {
    }
}
