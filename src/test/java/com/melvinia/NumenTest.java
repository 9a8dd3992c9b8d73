package com.melvinia;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The jobs' shared steps: the player put back to a plain state in the job's own area, and a click on a top face. */
abstract class NumenTest extends GameTest {
    /** Survival, empty hands and inventory, no menu or screen, standing at {@code at}; messages cleared. */
    static void reset(BlockPos at) {
        var p = game.player;
        if (game.minecraft.gui.screen() != null) {
            game.minecraft.gui.setScreen(null);
            game.tick(1);
        }
        p.closeContainer();
        p.getInventory().clearContent();
        p.setGameMode(GameType.SURVIVAL);
        p.setShiftKeyDown(false);
        p.setYRot(0);
        p.setXRot(0);
        p.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5); // the client's player follows
        p.getOverlayMessages().clear();
        p.getSystemMessages().clear();
    }

    /** A right click with {@code stack} in the main hand on the top face of {@code pos}. */
    static InteractionResult click(ItemStack stack, BlockPos pos) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        var hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        return game.player.gameMode.useItemOn(game.player, game.level, stack, InteractionHand.MAIN_HAND, hit);
    }

    /** The translation key of the player's last overlay message. */
    static String lastOverlay() {
        var list = game.player.getOverlayMessages();
        return list.isEmpty() ? "" : list.get(list.size() - 1).getContents() instanceof
                net.minecraft.network.chat.contents.TranslatableContents t ? t.getKey() : list.get(list.size() - 1).getString();
    }
}
