// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.player;

public class PlayerModelType {
    public static final PlayerModelType SLIM = new PlayerModelType(), WIDE = new PlayerModelType();
}
