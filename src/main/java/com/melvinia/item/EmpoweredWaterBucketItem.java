/*
 * Makes a bucket item that pours water on use but leaves its stack unchanged. use traces the
 * player's view to a block and picks the neighbouring cell on the hit face. It then checks the
 * player's rights at that cell and hands placement to BucketItem's emptyContents. The tooltip
 * methods build two fixed lines and feed them to the game.
 */
package com.melvinia.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Water bucket that places a water source on use and is never emptied.
 */
public class EmpoweredWaterBucketItem extends BucketItem {
    /**
     * The fluid is fixed to water; only the Item.Properties differ between instances.
     */
    public EmpoweredWaterBucketItem(Item.Properties props) {
        super(Fluids.WATER, props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, Consumer<Component> out,
                                TooltipFlag flag) {
        List<Component> baseLines = new ArrayList<>();
        tooltipLines(stack, context, display, baseLines, flag);
        baseLines.forEach(out);
    }

    private void tooltipLines(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, List<Component> lines,
                                TooltipFlag flag) {
        lines.add(Component.literal("Infinite water source")
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        lines.add(Component.literal("Like a whole ocean in here!")
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // ClipContext.Fluid.NONE makes the ray ignore fluids, so aiming at existing water targets
        // the block behind it rather than the water surface.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        // A miss yields PASS rather than FAIL, so other handlers may still act.
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;

        // Place at the position adjacent to the hit face, as vanilla
        // BucketItem does.
        BlockPos pos = hit.getBlockPos().relative(hit.getDirection());

        // If either protection check fails, the result is FAIL before any block changes.
        if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, hit.getDirection(), held)) {
            return InteractionResult.FAIL;
        }

        // The held stack is never swapped for an empty bucket, so it survives every successful
        // pour. Only the item-used statistic is recorded.
        if (emptyContents(player, level, pos, hit)) {
            player.awardStat(Stats.ITEM_USED.get(this));
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.FAIL;
    }
}
