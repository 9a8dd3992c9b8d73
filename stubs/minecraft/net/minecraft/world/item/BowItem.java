// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;

// Drawn while held (use), loosed on release: an arrow from the player's arrows, as fast as the draw was long.
public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }

    // A player with no arrow (and not in creative) cannot draw.
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (findArrows(player).isEmpty() && !player.hasInfiniteMaterials()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return false;
        ItemStack arrows = findArrows(player);
        if (arrows.isEmpty() && !player.hasInfiniteMaterials()) return false;
        float power = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        if (power < 0.1F) return false;
        if (!level.isClientSide()) {
            Arrow arrow = new Arrow(level, player, arrows.isEmpty() ? new ItemStack(Items.ARROW) : arrows.copyWithCount(1), stack);
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, power * 3.0F, 1.0F);
            level.addFreshEntity(arrow);
            stack.hurtAndBreak(1, player, player.getUsedItemHand());
            arrows.consume(1, player);
        }
        return true;
    }

    // The draw's power from the ticks drawn: 1.0 (full) from 20 ticks on.
    public static float getPowerForTime(int ticks) {
        float seconds = ticks / 20.0F;
        float power = (seconds * seconds + seconds * 2.0F) / 3.0F;
        return Math.min(power, 1.0F);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    // The hands first, then the inventory.
    private static ItemStack findArrows(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(Items.ARROW)) return player.getItemInHand(hand);
        }
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            if (player.getInventory().getItem(slot).is(Items.ARROW)) return player.getInventory().getItem(slot);
        }
        return ItemStack.EMPTY;
    }
}
