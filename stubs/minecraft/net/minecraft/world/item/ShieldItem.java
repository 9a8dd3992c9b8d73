// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
