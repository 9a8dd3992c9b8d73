// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.illager.Illusioner;

// Entity renderers by type, built from their providers on first use; other types draw nothing.
public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final EntityModelSet models;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final FirstPersonHandsAndItemsRenderer itemInHandRenderer;

    public EntityRenderDispatcher(Minecraft minecraft, EntityModelSet models) {
        this.minecraft = minecraft;
        this.models = models;
        this.itemInHandRenderer = new FirstPersonHandsAndItemsRenderer(minecraft);
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    private EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, minecraft.getItemModelResolver(), models, minecraft.font);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) rendererFor(entity.getType());
    }

    /**
     * Renderers are made on first lookup and cached, and register drops the cached one; the game
     * builds all of them when resources reload.
     */
    private EntityRenderer<?, ?> rendererFor(EntityType<?> type) {
        return renderers.computeIfAbsent(type, t -> {
            EntityRendererProvider<?> provider = providers.getOrDefault(t, Vanilla.PROVIDERS.get(t));
            return provider != null ? provider.create(context()) : new Plain(context());
        });
    }

    public FirstPersonHandsAndItemsRenderer getItemInHandRenderer() { return itemInHandRenderer; }

    /**
     * Only translates the pose and calls the renderer, while the game's dispatcher also submits
     * the shadow and the flames of a burning entity.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
            PoseStack pose, SubmitNodeCollector collector) {
        EntityRenderer renderer = state.entityType == null ? null : rendererFor(state.entityType);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
    }

    // The game's own renderers for the vanilla types that MelviNia hooks (the mod's registrations come first).
    private static final class Vanilla {
        static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = Map.of(
                EntityTypes.ILLUSIONER, (EntityRendererProvider<Illusioner>) IllusionerRenderer::new,
                EntityTypes.PLAYER, (EntityRendererProvider<AbstractClientPlayer>) AvatarRenderer::new);
    }

    private static final class Plain extends EntityRenderer<Entity, EntityRenderState> {
        Plain(EntityRendererProvider.Context context) { super(context); }

        @Override
        public EntityRenderState createRenderState() { return new EntityRenderState(); }
    }
}
