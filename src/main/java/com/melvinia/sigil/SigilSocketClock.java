package com.melvinia.sigil;

import com.melvinia.compat.AccessoriesCompat;
import com.melvinia.compat.CuriosCompat;
import com.melvinia.component.ModComponents;
import com.melvinia.platform.fabric.entity.event.v1.ServerLivingEntityEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Drains the charge stored in equipped Sigil Sockets. Every time the wearer
 * actually takes damage, each equipped stack from Curios / Accessories that has a
 * SigilSocket spends one point, and a chime plays for players. Without Curios or
 * Accessories, this is inert.
 */
public final class SigilSocketClock {
    /**
     * Static holder only; register() is the sole entry point.
     */
    private SigilSocketClock() {}

    public static void register() {
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            if (damageTaken <= 0) return;                              // fully absorbed damage doesn't drain
            if (!AccessoriesCompat.isLoaded() && !CuriosCompat.isLoaded()) return;            // no trinket mod
            // Players with infinite materials never drain their sockets.
            if (entity instanceof ServerPlayer sp && sp.hasInfiniteMaterials()) return;
            // Copied into a fresh list so the Curios stacks can be appended. Accessories stacks
            // come first, and each entry spends one point per hit.
            List<ItemStack> worn = new ArrayList<>(AccessoriesCompat.getEquippedClassStacks(entity));
            worn.addAll(CuriosCompat.getEquippedClassStacks(entity));
            for (ItemStack st : worn) {
                if (!st.has(ModComponents.SIGIL_SOCKET)) continue;
                // Only players hear the chime, and only when spend reports success. The null
                // player argument excludes no listener, so the wearer hears it too.
                if (SigilSocket.spend(st, 1) && entity instanceof ServerPlayer sp) {
                    sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 0.6f);
                }
            }
        });
    }
}
