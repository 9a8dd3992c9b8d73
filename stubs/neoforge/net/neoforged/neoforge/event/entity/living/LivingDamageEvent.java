// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
    public static class Post {
    }
}
