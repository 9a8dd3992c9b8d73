package com.melvinia.item;

import com.melvinia.fracture.FractureManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The Deceiver's Summons calls the Shade of the Deceiver to the user. One summons is used only
 * when the Shade comes.
 */
public class DeceiversSummonsItem extends Item {
    public DeceiversSummonsItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand usedHand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!FractureManager.callShade((ServerLevel) level, (ServerPlayer) player)) return InteractionResult.FAIL;
        player.getItemInHand(usedHand).consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
