// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot;
    public float deathTime, walkAnimationSpeed;
    public float scale = 1.0F;
    public boolean hasRedOverlay, isCrouching;
}
