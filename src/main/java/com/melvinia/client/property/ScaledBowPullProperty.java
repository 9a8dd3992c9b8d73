package com.melvinia.client.property;

import com.melvinia.util.ItemTypeHelper;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Bow pull item model property.
 *
 * <p>Computes the elapsed use ticks as {@code stack.getUseDuration(user) - user.getUseItemRemainingTicks()},
 * scales them by {@link ItemTypeHelper#getDrawSpeedMultiplier(LivingEntity)} and divides by 20 to
 * convert ticks to seconds. Returns 0 while the stack is not being used.
 */
@OnlyIn(Dist.CLIENT)
public record ScaledBowPullProperty() implements RangeSelectItemModelProperty {

    public static final MapCodec<ScaledBowPullProperty> CODEC = MapCodec.unit(ScaledBowPullProperty::new);

    @Override
    public float get(ItemStack stack, ClientLevel level, ItemOwner owner, int seed) {
        LivingEntity user = owner == null ? null : owner.asLivingEntity();
        // Identity check: only the exact stack the entity is using shows a pull, so an equal copy
        // elsewhere in the inventory reads 0.
        if (user == null || user.getUseItem() != stack) {
            return 0.0F;
        }
        // Elapsed ticks since use began. For example, a duration of 72000 with 71990 remaining
        // gives 10.
        float raw = stack.getUseDuration(user) - user.getUseItemRemainingTicks();
        double m = ItemTypeHelper.getDrawSpeedMultiplier(user);
        // The multiplier rescales elapsed time. For example, 10 ticks at 1.5 becomes 15. The float
        // is left untouched when the multiplier is exactly 1.
        if (m != 1.0) raw = (float) (raw * m);
        // 20 ticks per second, so 15 ticks gives 0.75.
        return raw / 20.0F;
    }

    @Override
    public MapCodec<? extends RangeSelectItemModelProperty> type() {
        return CODEC;
    }
}
