/*
 * Classifies a loot context and rolls class data onto each generated drop through ClassRoller.
 * rollAll resolves the source and the player once per context, then passes both to roll for every
 * stack, which picks the player or the level overload of ClassRoller.rollClass.
 */
package com.melvinia.data;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.jetbrains.annotations.Nullable;

public final class LootRolls {
    private LootRolls() {
    }

    public static ClassRoller.RollSource source(LootContext context) {
        // Only a context carrying both THIS_ENTITY and DAMAGE_SOURCE counts as an entity drop; any
        // other context, whatever produced it, is reported as LOOT_CHEST.
        if (context.hasParameter(LootContextParams.THIS_ENTITY) && context.hasParameter(LootContextParams.DAMAGE_SOURCE)) {
            return ClassRoller.RollSource.LOOT_ENTITY;
        }
        return ClassRoller.RollSource.LOOT_CHEST;
    }

    @Nullable
    public static ServerPlayer player(LootContext context) {
        // The player credited with the last damage wins over the context entity, so a mob killed
        // by a player yields that player; the result is null when neither parameter holds a
        // ServerPlayer.
        if (context.hasParameter(LootContextParams.LAST_DAMAGE_PLAYER) && context.getOptional(LootContextParams.LAST_DAMAGE_PLAYER) instanceof ServerPlayer player) {
            return player;
        }
        if (context.hasParameter(LootContextParams.THIS_ENTITY) && context.getOptional(LootContextParams.THIS_ENTITY) instanceof ServerPlayer entityPlayer) {
            return entityPlayer;
        }
        return null;
    }

    public static void roll(ItemStack stack, @Nullable ServerPlayer player, LootContext context, ClassRoller.RollSource source) {
        if (stack.isEmpty()) {
            return;
        }
        if (player != null) {
            ClassRoller.rollClass(stack, player, source);
        } else {
            ClassRoller.rollClass(stack, context.getLevel(), source);
        }
    }

    public static void rollAll(LootContext context, List<ItemStack> drops) {
        ClassRoller.RollSource source = source(context);
        ServerPlayer player = player(context);
        for (ItemStack stack : drops) {
            roll(stack, player, context, source);
        }
    }
}
