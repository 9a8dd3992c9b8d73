// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.event;

public class RenderTooltipEvent {
    public static class Pre {
    }
}
