// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
}
