/*
 * Ties durability to two mod components: damage to a socketed stack spends a sigil charge, and
 * class data modifiers with the bonus durability id scale maximum durability. Rolled modifiers add
 * the value SigilSocket reports for their index, static modifiers their stored value, and the sum
 * is capped before scaling.
 */
package com.melvinia.mixin;

import com.melvinia.component.ModComponents;
import com.melvinia.sigil.SigilSocket;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks {@link ItemStack#hurtAndBreak} to spend a sigil charge from socketed items when they
 * take durability damage, and scales {@link ItemStack#getMaxDamage} by the item's bonus
 * durability modifiers.
 */
@Mixin(ItemStack.class)
public abstract class ItemStackDurabilityMixin {

    /**
     * Compared with each modifier's attribute id; only modifiers with exactly this id affect
     * maximum durability.
     */
    @Unique
    private static final Identifier BONUS_DURABILITY_ID = Identifier.fromNamespaceAndPath("melvinia", "generic.bonus_durability");

    /**
     * Upper cap on the summed bonus durability fraction.
     */
    @Unique
    private static final double MAX_BONUS_PERCENT = 10.0;

    /**
     * Runs before vanilla applies the damage, so the charge is spent even if the item then breaks.
     */
    @Inject(method = "hurtAndBreak(ILnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerPlayer;Ljava/util/function/Consumer;)V", at = @At("HEAD"))
    private void melvinia$socketUse(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak, CallbackInfo ci) {
        ItemStack self = (ItemStack) (Object) this;
        // Zero or negative damage, empty stacks and stacks without a socket spend nothing; one
        // charge is spent per call whatever the amount, so 5 damage still costs 1.
        if (amount <= 0 || self.isEmpty() || !self.has(ModComponents.SIGIL_SOCKET)) {
            return;
        }

        // Creative mode: no charge is spent
        if (player != null && player.hasInfiniteMaterials()) {
            return;
        }

        // The chime plays only when spend reports success and a player is known to place the sound
        // at.
        if (SigilSocket.spend(self, 1) && player != null) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS,
                    0.8f, 0.6f);
        }
    }

    @Inject(method = "getMaxDamage", at = @At("RETURN"), cancellable = true)
    private void melvinia$applyBonusDurability(CallbackInfoReturnable<Integer> cir) {
        ItemStack self = (ItemStack) (Object) this;
        if (!self.isDamageableItem()) return;

        var classData = self.get(ModComponents.CLASS_DATA);
        if (classData == null) return;

        double bonusDurability = 0.0;

        // Rolled modifiers — value resolved through the sigil socket
        if (classData.hasModifiers()) {
            // Indexed loop because SigilSocket.valueOf takes the modifier's position in the list.
            for (int i = 0; i < classData.modifiers().size(); i++) {
                var mod = classData.modifiers().get(i);
                if (mod.attributeId().equals(BONUS_DURABILITY_ID)) {
                    bonusDurability += SigilSocket.valueOf(self, i, mod, null);
                }
            }
        }

        // Static modifiers — raw value
        if (classData.hasStaticModifiers()) {
            for (var mod : classData.staticModifiers()) {
                if (mod.attributeId().equals(BONUS_DURABILITY_ID)) {
                    bonusDurability += mod.value();
                }
            }
        }

        // Skips near-zero sums so stacks whose modifiers cancel out keep the vanilla maximum
        // exactly.
        if (Math.abs(bonusDurability) > 0.000001) {
            int baseMax = cir.getReturnValue();
            // The cap limits only upward: with a base of 250, a bonus of 0.2 gives 300, 15 is
            // capped to 10 giving 2750, and -1.5 gives -125, which is raised to 1.
            int newMax = Math.max(1, (int) Math.round(baseMax * (1.0 + Math.min(bonusDurability, MAX_BONUS_PERCENT))));
            cir.setReturnValue(newMax);
        }
    }
}
