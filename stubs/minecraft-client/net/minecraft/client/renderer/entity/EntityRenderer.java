// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

// Extracts an entity into a render state, then submits that state.
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public boolean shouldRender(T entity, double camX, double camY, double camZ) {
        return !affectedByCulling(entity) || entity.distanceToSqr(camX, camY, camZ) < 4096.0 * 4096.0;
    }

    protected boolean affectedByCulling(T entity) { return true; }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isPassenger = entity.isPassenger();
        BlockPos pos = entity.blockPosition();
        state.lightCoords = getBlockLightLevel(entity, pos) << 4 | getSkyLightLevel(entity, pos) << 20;
    }

    /**
     * Block light is 15 when burning and 0 otherwise, and sky light is fixed at 15, while the game
     * reads both from the level; so 15 << 4 | 15 << 20 = 0xF000F0 comes out only for a burning
     * entity.
     */
    protected int getBlockLightLevel(T entity, BlockPos pos) { return entity.isOnFire() ? 15 : 0; }

    protected int getSkyLightLevel(T entity, BlockPos pos) { return 15; }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {}
}
