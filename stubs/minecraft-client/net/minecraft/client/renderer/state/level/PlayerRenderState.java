// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

// The local player as the first-person frame sees it.
public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
}
