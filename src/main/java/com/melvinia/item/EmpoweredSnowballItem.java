/*
 * Throws one empowered snowball per use and uses up one item. The sound plays on both sides, but
 * the projectile is spawned only on the server. The use stat and the stack shrink also run on both
 * sides, so the client's held stack matches at once.
 */
package com.melvinia.item;

import com.melvinia.entity.EmpoweredSnowballEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Thrown like a snowball; the empowered snowball knocks its target back. */
public class EmpoweredSnowballItem extends Item {
    public EmpoweredSnowballItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The pitch works out between 0.4 / 1.2 ≈ 0.33 and 0.4 / 0.8 = 0.5; the null player means
        // the sound reaches everyone nearby, the thrower included.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SNOWBALL_THROW,
                SoundSource.NEUTRAL, 0.5F, 0.4F / (level.getRandom().nextFloat() * 0.4F + 0.8F));
        if (!level.isClientSide()) {
            // Same speed and spread as a vanilla snowball.
            EmpoweredSnowballEntity ball = new EmpoweredSnowballEntity(level, player);
            ball.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
            level.addFreshEntity(ball);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
