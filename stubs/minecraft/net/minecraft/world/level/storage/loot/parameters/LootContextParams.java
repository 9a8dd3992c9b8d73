// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Only some keys exist here; vanilla also defines others, such as ATTACKING_ENTITY and
 * DIRECT_ATTACKING_ENTITY.
 */
public final class LootContextParams {
    public static final ContextKey<Entity> THIS_ENTITY = key("this_entity");
    public static final ContextKey<Player> LAST_DAMAGE_PLAYER = key("last_damage_player");
    public static final ContextKey<DamageSource> DAMAGE_SOURCE = key("damage_source");
    public static final ContextKey<Vec3> ORIGIN = key("origin");
    public static final ContextKey<BlockState> BLOCK_STATE = key("block_state");
    public static final ContextKey<BlockEntity> BLOCK_ENTITY = key("block_entity");
    public static final ContextKey<ItemInstance> TOOL = key("tool");
    public static final ContextKey<Container> CONTAINER = key("container");
    public static final ContextKey<Float> EXPLOSION_RADIUS = key("explosion_radius");

    private LootContextParams() {}

    private static <T> ContextKey<T> key(String name) { return new ContextKey<>(Identifier.withDefaultNamespace(name)); }
}
