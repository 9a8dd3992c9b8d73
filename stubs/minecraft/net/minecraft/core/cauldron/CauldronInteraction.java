// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.cauldron;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** What using an item on a cauldron does. */
@FunctionalInterface
public interface CauldronInteraction {
    InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack);

    /** The interactions of one cauldron kind by item; an item without one falls through to the empty hand. */
    class Dispatcher {
        private final Map<Item, CauldronInteraction> map = new HashMap<>();

        public void put(Item item, CauldronInteraction interaction) { map.put(item, interaction); }
        public CauldronInteraction get(Item item) {
            return map.getOrDefault(item, (s, l, p, pl, h, st) -> InteractionResult.TRY_WITH_EMPTY_HAND);
        }
    }
}
