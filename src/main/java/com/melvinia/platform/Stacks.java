package com.melvinia.platform;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers around {@link ItemStack} mechanics.
 */
public final class Stacks {

    private Stacks() {
    }

    /**
     * Shrinks {@code stack} by {@code amount}, unless {@code entity} is a {@link Player} with infinite materials
     * (instant build).
     */
    public static void consume(final ItemStack stack, final int amount, @Nullable final LivingEntity entity) {
        // A null entity always shrinks the stack.
        if (entity == null || !hasInfiniteMaterials(entity)) {
            stack.m_41774_(amount);
        }
    }

    public static boolean hasInfiniteMaterials(final LivingEntity entity) {
        return entity instanceof Player player && player.m_150110_().f_35937_;
    }

    /**
     * The opaque ARGB diffuse color of a dye.
     */
    public static int diffuse(final DyeColor color) {
        float[] components = color.m_41068_();
        // Each component is scaled to 0–255 and packed under an opaque alpha. For example, {1.0,
        // 0.5, 0.0} gives 0xFFFF8000, since 0.5 × 255 rounds to 128. A component above 1 would
        // spill into the next byte.
        return 0xFF000000 | Math.round(components[0] * 255.0F) << 16 | Math.round(components[1] * 255.0F) << 8
                | Math.round(components[2] * 255.0F);
    }
}
