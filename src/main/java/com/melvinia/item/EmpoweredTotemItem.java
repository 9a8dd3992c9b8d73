package com.melvinia.item;

import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * A totem of undying that works from anywhere in the player's inventory. The game checks the
 * hands for a totem before the death event fires, so a totem in the hand is used first.
 */
@EventBusSubscriber(modid = "melvinia")
public class EmpoweredTotemItem extends Item {
    public EmpoweredTotemItem(Properties props) {
        super(props);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Like a vanilla totem, it cannot save from /kill or the void.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!(stack.getItem() instanceof EmpoweredTotemItem)) continue;
            Item used = stack.getItem();
            stack.shrink(1);
            event.setCanceled(true);
            // The vanilla totem's effects, health and animation.
            player.setHealth(1.0F);
            player.removeAllEffects();
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
            player.level().broadcastEntityEvent(player, (byte) 35);
            player.awardStat(Stats.ITEM_USED.get(used));
            return;
        }
    }
}
