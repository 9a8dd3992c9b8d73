// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The anvil: a right click opens its menu (AnvilMenu) on the server. It does not fall or get damaged here. */
public class AnvilBlock extends Block {
    private static final Component CONTAINER_TITLE = Component.translatable("container.repair");

    public AnvilBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide())
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new AnvilMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
                    CONTAINER_TITLE));
        return InteractionResult.SUCCESS;
    }
}
