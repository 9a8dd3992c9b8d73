// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Render {
        public static class Foreground {
        }
        public static class Post {
        }
    }
}
