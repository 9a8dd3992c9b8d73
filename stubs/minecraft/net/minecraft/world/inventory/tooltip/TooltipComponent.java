// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory.tooltip;

/** Extra tooltip content drawn by the client (an image, a bundle's contents). */
public interface TooltipComponent {
}
