// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {
    }
}
