// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

// Block entity renderers by type (from their providers); extract then submit, placed at the block.
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    public <T extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T, S> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    public BlockEntityRenderer<?, ?> getRenderer(BlockEntity blockEntity) {
        return renderers.computeIfAbsent(blockEntity.getType(), t -> {
            BlockEntityRendererProvider<?, ?> provider = providers.get(t);
            Minecraft mc = Minecraft.getInstance();
            return provider == null ? null
                    : provider.create(new BlockEntityRendererProvider.Context(mc.getItemModelResolver(), mc.getEntityModels(), mc.font));
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(BlockEntity blockEntity, float partialTick, Vec3 camera, CameraRenderState cameraState,
            SubmitNodeCollector collector) {
        BlockEntityRenderer renderer = getRenderer(blockEntity);
        if (renderer == null) return;
        BlockEntityRenderState state = renderer.createRenderState();
        // Break progress is passed as null here, unlike the game, which passes the crumbling
        // overlay of a block being mined.
        renderer.extractRenderState(blockEntity, state, partialTick, camera, null);
        PoseStack pose = new PoseStack();
        pose.translate(state.blockPos.getX() - camera.x, state.blockPos.getY() - camera.y, state.blockPos.getZ() - camera.z);
        renderer.submit(state, pose, collector, cameraState);
    }
}
