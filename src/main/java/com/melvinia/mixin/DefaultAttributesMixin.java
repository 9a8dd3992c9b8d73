/*
 * Extends the attribute set that living entities start from, so the mod's custom attributes exist
 * on every entity whose supplier builds on this base. The hook runs after vanilla has filled the
 * builder and appends to that same builder, so nothing vanilla added is lost. Each attribute gets
 * an instance at its own default value, except critical rate, which is given a base of zero.
 */
package com.melvinia.mixin;

import com.melvinia.attribute.ModAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class DefaultAttributesMixin {

    /**
     * Static because the target factory is static; it runs on each call, and the returned builder
     * is changed in place rather than replaced.
     */
    @Inject(method = "createLivingAttributes", at = @At("RETURN"))
    private static void melvinia$addCustomAttributes(CallbackInfoReturnable<AttributeSupplier.Builder> cir) {
        // An attribute left out of this list has no instance on living entities, so lookups for it
        // there find nothing; any new attribute in ModAttributes needs its own add call here.
        AttributeSupplier.Builder builder = cir.getReturnValue();
        // Core combat attributes
        builder.add(ModAttributes.CRITICAL_RATE, 0.0);
        // The single-argument add uses the attribute's registered default as the base value; only
        // critical rate above sets its base explicitly.
        builder.add(ModAttributes.DIG_SPEED);
        builder.add(ModAttributes.DRAW_SPEED);
        builder.add(ModAttributes.ACCURACY);
        builder.add(ModAttributes.ARROW_VELOCITY);

        // Arrow damage
        builder.add(ModAttributes.ARROW_DAMAGE);

        // On-hit status effect chances
        builder.add(ModAttributes.POISON_ON_HIT);
        builder.add(ModAttributes.WITHER_ON_HIT);
        builder.add(ModAttributes.SLOWNESS_ON_HIT);
        builder.add(ModAttributes.WEAKNESS_ON_HIT);
        builder.add(ModAttributes.FREEZE_ON_HIT);
        builder.add(ModAttributes.FIRE_ON_HIT);
        builder.add(ModAttributes.DISORIENT_ON_HIT);

        // On-hurt defensive effects
        builder.add(ModAttributes.REGEN_ON_HURT);
        builder.add(ModAttributes.RESIST_ON_HURT);
        builder.add(ModAttributes.SPEED_ON_HURT);

        // Retaliation
        builder.add(ModAttributes.FREEZE_ATTACKER);
        // The order of the calls has no effect on behavior; the groups only sort the list for
        // readers.
        builder.add(ModAttributes.FIRE_ATTACKER);
        builder.add(ModAttributes.WITHER_ATTACKER);
        builder.add(ModAttributes.POISON_ATTACKER);
        builder.add(ModAttributes.THORNS);

        // Healing/sustain
        builder.add(ModAttributes.LIFE_ON_HIT);
        builder.add(ModAttributes.HEAL_ON_HURT);
        builder.add(ModAttributes.PERCENT_HEAL_ON_HURT);
        builder.add(ModAttributes.LIFE_ON_EXECUTE);

        // Utility
        builder.add(ModAttributes.BONUS_XP);
        builder.add(ModAttributes.BONUS_XP_MINING_ORE);
        builder.add(ModAttributes.SMELTERS_TOUCH);

        // Durability
        builder.add(ModAttributes.BONUS_DURABILITY);

        // Defensive & survivability
        builder.add(ModAttributes.DODGE);
        // These are registered on the shared living-entity base, not only on players, so mobs
        // built from it hold instances of them as well.
        builder.add(ModAttributes.BARRIER);
        builder.add(ModAttributes.BLOCK_CHANCE);
        builder.add(ModAttributes.LIFESTEAL);

        // Damage scaling
        builder.add(ModAttributes.CRITICAL_DAMAGE);
        builder.add(ModAttributes.MAGIC_RESIST);
        builder.add(ModAttributes.UNDEAD_DAMAGE);
        builder.add(ModAttributes.ARTHROPOD_DAMAGE);
        builder.add(ModAttributes.AQUATIC_DAMAGE);
        builder.add(ModAttributes.ILLAGER_DAMAGE);

        // Positioning/conditional damage
        builder.add(ModAttributes.AIRBORNE_DAMAGE);
        builder.add(ModAttributes.BACKSTAB_DAMAGE);
        builder.add(ModAttributes.ARMOR_PENETRATION);
        builder.add(ModAttributes.LOW_HP_DAMAGE);
        builder.add(ModAttributes.EXECUTION_DAMAGE);

        // Projectile special
        builder.add(ModAttributes.EXPLOSIVE_ARROW);
        builder.add(ModAttributes.LIGHTNING_ARROW);
        builder.add(ModAttributes.GRAVITY_ARROW);
        builder.add(ModAttributes.PIERCE);

        // Crowd control
        builder.add(ModAttributes.POISON_IMMUNITY);
        builder.add(ModAttributes.CLEANSE_ON_HURT);

        // Momentum & burst
        builder.add(ModAttributes.COMBO_DAMAGE);
        builder.add(ModAttributes.FURY);
        builder.add(ModAttributes.SUPER_CRIT);
        builder.add(ModAttributes.DOUBLE_HIT);
        builder.add(ModAttributes.BLEED_ON_HIT);

        // Team & environment
        builder.add(ModAttributes.PACK_LEADER);
        builder.add(ModAttributes.BLOODLUST);
        builder.add(ModAttributes.RIPOSTE);
        builder.add(ModAttributes.WHIRLWIND);
        builder.add(ModAttributes.RECKONING);

        // Magic special
        builder.add(ModAttributes.CHAIN_LIGHTNING);
        builder.add(ModAttributes.BLIGHT);
        builder.add(ModAttributes.PLAGUE);

        // Hybrid
        builder.add(ModAttributes.STAT_STEAL);
        builder.add(ModAttributes.NECROMANCY);
        builder.add(ModAttributes.ELEMENTALIST);

        // Movement & mobility
        builder.add(ModAttributes.SWIM_SPEED);
        builder.add(ModAttributes.WATER_GRAVITY);

        // Spellsurge
        builder.add(ModAttributes.SPELLSURGE);
    }
}
