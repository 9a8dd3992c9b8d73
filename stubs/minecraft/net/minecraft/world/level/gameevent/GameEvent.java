// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Game events are announced and heard by nothing (no vibration listeners). */
public class GameEvent {
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent());
    public static final Holder<GameEvent> FLUID_PLACE = Holder.direct(new GameEvent());
    public static final Holder<GameEvent> PRIME_FUSE = Holder.direct(new GameEvent());

    public record Context(Entity sourceEntity, BlockState affectedState) {}
}
