// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class RightClickBlock {
    }
}
