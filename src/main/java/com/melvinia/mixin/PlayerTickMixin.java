/*
 * Keeps transient attribute modifiers in step with the player's state at the end of every
 * server-side player tick. It covers water gravity, bow-draw movement speed, Beam Swiftness attack
 * speed, set-bonus stat boosts and the Pack Leader buff on owned wolves. Each handler adds a
 * modifier under a fixed or derived Identifier while its condition holds, and removes it by that
 * same ID once the condition stops, so repeated ticks never stack copies. Set bonuses resync every
 * 5 ticks through a per-player map of active modifier IDs, and the wolf scan runs every 100 ticks.
 * Bloodlust, whirlwind and grimoire upkeep are handed to their own helpers.
 */
package com.melvinia.mixin;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.compat.AccessoriesCompat;
import com.melvinia.compat.CuriosCompat;
import com.melvinia.component.ModComponents;
import com.melvinia.data.SetBonusHelper;
import com.melvinia.effect.GrimoireBuffTracker;
import com.melvinia.effect.ModEffects;
import com.melvinia.effect.WhirlwindTracker;
import com.melvinia.entity.CombatFxEntity;
import com.melvinia.rift.RiftConstants;
import com.melvinia.util.CombatConstants;
import com.melvinia.util.MeleeEffects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerTickMixin {
    /**
     * Injected at TAIL, so everything here runs after the vanilla player tick has finished for
     * that tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void melvinia$onTick(CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a Player at compile time,
        // though at runtime this is the player being ticked.
        Player player = (Player) (Object) this;

        // Client-side copies return here, so every modifier, effect and wolf change below happens
        // only on the server.
        if (player.level().isClientSide())
            return;

        // The four handlers run on every server tick, in this order, before the interval-gated
        // work below.
        melvinia$applyWaterEffects(player);
        melvinia$applyDrawSpeedBoost(player);
        melvinia$applyBeamSwiftness(player);
        melvinia$applyBloodlust(player);
        // The whirlwind and grimoire trackers are ticked every server tick, after the attribute
        // handlers.
        WhirlwindTracker.tick(player);
        GrimoireBuffTracker.tick(player);
        // Running this on one tick in five spreads out the equipment scan. For example, ticks 0, 5
        // and 10 run it, while ticks 1 to 4 skip it.
        if (player.tickCount % 5 == 0) {
            melvinia$applySetBonuses(player);
        }

        // Pack Leader: check tamed wolves nearby every 100 ticks (5 seconds)
        if (player.tickCount % melvinia$PACK_LEADER_CHECK_INTERVAL == 0) {
            melvinia$applyPackLeaderBuff(player);
        }
    }

    /**
     * A fixed ID lets the draw boost be found, skipped when already present, and removed by the
     * same key.
     */
    @Unique
    private static final Identifier melvinia$DRAW_SPEED_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("melvinia", "draw_speed_movement");

    /**
     * Draw Speed boost: while drawing a bow (using item), gain +20% movement speed per point of DRAW_SPEED.
     */
    @Unique
    private void melvinia$applyDrawSpeedBoost(Player player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;

        // Only active use of a BowItem counts. Using any other item, or releasing the bow, falls
        // to the else branch and drops the boost.
        boolean holdingBow = player.isUsingItem() && player.getUseItem().getItem() instanceof BowItem;
        if (holdingBow) {
            double drawSpeed = player.getAttributeValue(ModAttributes.DRAW_SPEED);
            // If DRAW_SPEED is at or below EPSILON nothing is added, but a modifier that is
            // already present stays until the draw ends.
            if (drawSpeed > CombatConstants.EPSILON) {
                if (speed.getModifier(melvinia$DRAW_SPEED_MODIFIER_ID) == null) {
                    // ADD_MULTIPLIED_TOTAL with drawSpeed × 0.2: DRAW_SPEED 2 gives an amount of
                    // 0.4, so final movement speed is multiplied by 1.4. The amount is fixed when
                    // added, because the null check skips re-adding while the draw continues.
                    speed.addTransientModifier(new AttributeModifier(
                            melvinia$DRAW_SPEED_MODIFIER_ID,
                            drawSpeed * 0.2,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
        } else {
            // Removing by ID on every non-drawing tick does nothing when the modifier is already
            // absent.
            speed.removeModifier(melvinia$DRAW_SPEED_MODIFIER_ID);
        }
    }

    /**
     * A fixed ID means at most one water-gravity modifier ever sits on the gravity attribute.
     */
    @Unique
    private static final Identifier melvinia$WATER_GRAVITY_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("melvinia", "water_gravity_water");

    /**
     * Apply or update gravity modifier when player is in water.
     * Uses a fixed modifier ID and updates it in-place to avoid duplicates.
     */
    @Unique
    private void melvinia$applyWaterEffects(Player player) {
        AttributeInstance gravity = player.getAttribute(Attributes.GRAVITY);

        if (player.isInWater()) {
            double waterGravityValue = player.getAttributeValue(ModAttributes.WATER_GRAVITY);
            if (gravity != null) {
                // A WATER_GRAVITY value within EPSILON of zero counts as no effect, and any
                // existing modifier is removed instead.
                if (Math.abs(waterGravityValue) > CombatConstants.EPSILON) {
                    AttributeModifier current = gravity.getModifier(melvinia$WATER_GRAVITY_MODIFIER_ID);
                    // The modifier is rebuilt only when it is missing or its amount differs by
                    // more than 0.0001. The new value replaces the old one by removing and
                    // re-adding under the same ID.
                    if (current == null || Math.abs(current.amount() - waterGravityValue) > 0.0001) {
                        gravity.removeModifier(melvinia$WATER_GRAVITY_MODIFIER_ID);
                        // ADD_VALUE adds the attribute value straight to gravity. For example, a
                        // WATER_GRAVITY of -0.04 lowers gravity by 0.04 while the player is in
                        // water.
                        gravity.addTransientModifier(new AttributeModifier(
                                melvinia$WATER_GRAVITY_MODIFIER_ID,
                                waterGravityValue,
                                AttributeModifier.Operation.ADD_VALUE
                        ));
                    }
                } else {
                    gravity.removeModifier(melvinia$WATER_GRAVITY_MODIFIER_ID);
                }
            }
        } else {
            // Remove modifier when not in water using fixed ID
            if (gravity != null) {
                // Leaving water removes the modifier on the first dry tick, whatever value it had.
                gravity.removeModifier(melvinia$WATER_GRAVITY_MODIFIER_ID);
            }
        }
    }

    // Tracks active set bonus modifiers so we can sync (remove stale) each tick
    @Unique
    private Map<Identifier, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>> melvinia$activeSetBonusModifiers;

    /**
     * Apply attribute modifiers from equipped class items that have setBonus=true.
     * For each set-eligible stack equipped, every setBonusEligible positive attribute modifier
     * gets an extra modifier of value × (setMultiplier - 1.0), so the total is value × setMultiplier.
     * Applied every 5 ticks; syncs add/update/remove.
     */
    @Unique
    private void melvinia$applySetBonuses(Player player) {
        if (melvinia$activeSetBonusModifiers == null) {
            melvinia$activeSetBonusModifiers = new HashMap<>();
        }

        // Piece counts per classId are computed once and shared by the equipment, accessory and
        // curio passes.
        Map<String, Integer> counts = SetBonusHelper.countSetPieces(player);
        Map<Identifier, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>> wantedModifiers = new HashMap<>();

        // Gather from all equipment slots
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) continue;

            ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
            if (data == null || !data.setBonus()) continue;

            // A piece's bonus depends on how many pieces of its class are counted in total, so
            // every piece of one class gets the same extra.
            int count = counts.getOrDefault(data.classId(), 0);
            double multiplier = SetBonusHelper.getMultiplier(count);
            double extra = multiplier - 1.0;
            // Stacks whose extra is below 0.0001 are skipped, for example when the multiplier is
            // 1.0. Any modifiers they had before are then removed by the stale pass below.
            if (extra < 0.0001) continue; // No extra bonus at this piece count

            // The vanilla slot name becomes part of the modifier ID, so the same class in two
            // slots gets separate IDs.
            melvinia$applySetBonusForStack(player, data, slot.getName(), extra, wantedModifiers);
        }

        // Also check accessory slots via compat layer
        if (AccessoriesCompat.isLoaded()) {
            List<ItemStack> accStacks = AccessoriesCompat.getEquippedClassStacks(player);
            Map<String, Integer> accCounts = new HashMap<>();
            for (ItemStack stack : accStacks) {
                ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
                if (data == null || !data.setBonus()) continue;

                int count = counts.getOrDefault(data.classId(), 0);
                double multiplier = SetBonusHelper.getMultiplier(count);
                double extra = multiplier - 1.0;
                if (extra < 0.0001) continue;

                // Accessory stacks have no slot name, so a running index per class (acc_0, acc_1,
                // ...) keeps their IDs distinct.
                int index = accCounts.getOrDefault(data.classId(), 0);
                accCounts.put(data.classId(), index + 1);
                melvinia$applySetBonusForStack(player, data, "acc_" + index, extra, wantedModifiers);
            }
        }

        // Also check Curios slots via compat layer
        if (CuriosCompat.isLoaded()) {
            Map<String, Integer> curioCounts = new HashMap<>();
            for (ItemStack stack : CuriosCompat.getEquippedClassStacks(player)) {
                ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
                if (data == null || !data.setBonus()) continue;

                int count = counts.getOrDefault(data.classId(), 0);
                double multiplier = SetBonusHelper.getMultiplier(count);
                double extra = multiplier - 1.0;
                if (extra < 0.0001) continue;

                // Curio stacks use the same per-class running index, with a cur_ prefix so their
                // IDs never collide with accessory IDs.
                int index = curioCounts.getOrDefault(data.classId(), 0);
                curioCounts.put(data.classId(), index + 1);
                melvinia$applySetBonusForStack(player, data, "cur_" + index, extra, wantedModifiers);
            }
        }

        // Remove stale set bonus modifiers no longer wanted
        for (var entry : melvinia$activeSetBonusModifiers.entrySet()) {
            // Any ID applied on the last pass but not requested on this one is removed from the
            // attribute it was recorded against.
            if (!wantedModifiers.containsKey(entry.getKey())) {
                melvinia$removeSetBonusModifier(player, entry.getValue(), entry.getKey());
            }
        }
        // The tracked set is replaced with this pass's IDs, so the next pass compares against the
        // current state.
        melvinia$activeSetBonusModifiers.clear();
        melvinia$activeSetBonusModifiers.putAll(wantedModifiers);
    }

    /**
     * Apply set bonus modifiers for a single equipped ClassData stack.
     * @param extra multiplier for bonus: e.g., 0.5 → effective ×1.5, 1.0 → ×2.0
     */
    @Unique
    private void melvinia$applySetBonusForStack(Player player, ModComponents.ClassData data,
                                                     String slotName, double extra,
                                                     Map<Identifier, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>> wanted) {
        // The index i goes into the ID, so two eligible modifiers on the same attribute within one
        // stack still get separate IDs.
        for (int i = 0; i < data.staticModifiers().size(); i++) {
            ModComponents.AttributeModifierData mod = data.staticModifiers().get(i);
            if (!mod.setBonusEligible()) continue;
            // Negative modifiers are never amplified, so a set bonus cannot deepen a penalty.
            if (mod.isNegative()) continue; // Skip penalties

            var attrOpt = mod.getAttribute();
            if (attrOpt.isEmpty()) continue;

            double bonusAmount = mod.value() * extra; // e.g., value=4 × extra=0.5 → bonus 2
            // ID example: classId ranger, slot chest, index 2 and attribute path armor give
            // melvinia:setbonus_ranger_chest_2_armor.
            String setBonusPath = "setbonus_" + data.classId() + "_" + slotName + "_" + i
                    + "_" + mod.attributeId().getPath();
            Identifier setBonusId = Identifier.fromNamespaceAndPath("melvinia", setBonusPath);

            AttributeInstance attrInstance = player.getAttribute(attrOpt.get());
            if (attrInstance != null) {
                AttributeModifier existing = attrInstance.getModifier(setBonusId);
                if (existing != null) {
                    // Update if amount changed
                    if (Math.abs(existing.amount() - bonusAmount) > 0.0001) {
                        attrInstance.removeModifier(setBonusId);
                        // The bonus reuses the source modifier's own operation, so a multiplied
                        // stat gets a multiplied bonus and a flat stat a flat one.
                        attrInstance.addTransientModifier(new AttributeModifier(setBonusId, bonusAmount, mod.operation()));
                    }
                } else {
                    attrInstance.addTransientModifier(new AttributeModifier(setBonusId, bonusAmount, mod.operation()));
                }
                // An ID is recorded only when the player has the attribute. Otherwise nothing was
                // added and nothing needs removing later.
                wanted.put(setBonusId, attrOpt.get());
            }
        }
    }

    @Unique
    private void melvinia$removeSetBonusModifier(Player player,
                                                      net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attrType,
                                                      Identifier id) {
        AttributeInstance instance = player.getAttribute(attrType);
        // The presence check means stale IDs whose modifier is already gone are passed over
        // quietly.
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * A fixed ID lets the Beam Swiftness bonus be added once and removed by the same key.
     */
    @Unique
    private static final Identifier melvinia$BEAM_SWIFTNESS_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("melvinia", "beam_swiftness_attack_speed");

    /**
     * Manage Beam Swiftness modifier.
     * While active: +50% attack speed (ADD_MULTIPLIED_BASE on Attack Speed attribute).
     */
    @Unique
    private void melvinia$applyBeamSwiftness(Player player) {
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed == null) return;

        // The modifier lasts exactly as long as the BEAM_SWIFTNESS effect: it is added once when
        // the effect appears and removed on the first tick without it.
        if (player.hasEffect(ModEffects.BEAM_SWIFTNESS)) {
            if (attackSpeed.getModifier(melvinia$BEAM_SWIFTNESS_MODIFIER_ID) == null) {
                // ADD_MULTIPLIED_BASE scales only base attack speed, by
                // RiftConstants.BEAM_SWIFTNESS_ATTACK_SPEED_BONUS.
                attackSpeed.addTransientModifier(new AttributeModifier(
                        melvinia$BEAM_SWIFTNESS_MODIFIER_ID,
                        RiftConstants.BEAM_SWIFTNESS_ATTACK_SPEED_BONUS,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        } else {
            attackSpeed.removeModifier(melvinia$BEAM_SWIFTNESS_MODIFIER_ID);
        }
    }

    @Unique
    private void melvinia$applyBloodlust(Player player) {
        // Bloodlust speed handling sits entirely in MeleeEffects and is called on every server
        // tick.
        MeleeEffects.tickBloodlustSpeed(player);
    }

    /**
     * Pack Leader: buff the player's up to 3 NEAREST tamed wolves within radius.
     * Wolves beyond the limit have the buff (and its stat modifiers) removed.
     */
    @Unique
    private static final int melvinia$PACK_LEADER_CHECK_INTERVAL = 100; // ticks
    @Unique
    private static final double melvinia$PACK_LEADER_RADIUS = 32.0;
    /**
     * Caps how many of the nearest owned wolves get the buff in one scan.
     */
    @Unique
    private static final int melvinia$PACK_LEADER_MAX_WOLVES = 3;
    /**
     * The buff lasts 160 ticks while the scan runs every 100, so it is re-added before it runs out
     * for as long as the wolf stays among the nearest.
     */
    @Unique
    private static final int melvinia$PACK_BUFF_DURATION = 160; // 8 seconds, refreshed every 5s

    @Unique
    private void melvinia$applyPackLeaderBuff(Player player) {
        // The attribute value is used directly as a flat bonus amount and as a heal amount below.
        double packLeaderLevel = player.getAttributeValue(ModAttributes.PACK_LEADER);
        // At or below EPSILON, the buff and its modifiers are stripped from owned wolves inside
        // the search box. Wolves outside the box are not touched.
        if (packLeaderLevel <= CombatConstants.EPSILON) {
            // Player no longer has Pack Leader — strip buff from all nearby wolves
            AABB cleanupAabb = player.getBoundingBox().inflate(melvinia$PACK_LEADER_RADIUS);
            List<Wolf> wolves = player.level().getEntitiesOfClass(Wolf.class, cleanupAabb,
                w -> w.isTame() && w.getOwner() == player);
            for (Wolf wolf : wolves) {
                if (wolf.hasEffect(ModEffects.PACK_BUFF)) {
                    wolf.removeEffect(ModEffects.PACK_BUFF);
                    melvinia$removePackModifiers(wolf);
                }
            }
            return;
        }
        // Scan for ALL tamed wolves owned by this player (no effect check —
        // wolves without the buff must be found to apply it)
        AABB aabb = player.getBoundingBox().inflate(melvinia$PACK_LEADER_RADIUS);
        // The filter keeps tame wolves whose owner is this player, whether or not they already
        // carry the buff.
        List<Wolf> wolves = player.level().getEntitiesOfClass(Wolf.class, aabb,
            w -> w.isTame() && w.getOwner() == player);
        if (wolves.isEmpty()) return;

        // Sort by distance — nearest first
        wolves.sort(java.util.Comparator.comparingDouble(w -> w.distanceToSqr(player)));

        // Example: with 5 wolves found, maxAllowed is 3, so indexes 0 to 2 are buffed and indexes
        // 3 and 4 are stripped.
        int maxAllowed = Math.min(wolves.size(), melvinia$PACK_LEADER_MAX_WOLVES);
        for (int i = 0; i < wolves.size(); i++) {
            Wolf wolf = wolves.get(i);
            if (i < maxAllowed) {
                // Within top 3 — ensure buff present
                wolf.addEffect(new MobEffectInstance(
                    ModEffects.PACK_BUFF, melvinia$PACK_BUFF_DURATION, 0, false, false, true));
                // The aura visual is spawned only when the level is a ServerLevel.
                if (player.level() instanceof ServerLevel sl) {
                    CombatFxEntity.packAura(sl, wolf);
                }
                // Max health, armor and attack damage each get a flat +packLeaderLevel. For
                // example, level 2 gives +2 health, +2 armor and +2 damage.
                melvinia$applyPackModifier(wolf, Attributes.MAX_HEALTH, melvinia$PACK_BUFF_HEALTH_ID, packLeaderLevel);
                melvinia$applyPackModifier(wolf, Attributes.ARMOR, melvinia$PACK_BUFF_ARMOR_ID, packLeaderLevel);
                melvinia$applyPackModifier(wolf, Attributes.ATTACK_DAMAGE, melvinia$PACK_BUFF_DAMAGE_ID, packLeaderLevel);
                // Heal by the Pack Leader level while below max health
                if (wolf.getHealth() < wolf.getMaxHealth()) {
                    // The heal happens once per scan, so once every 100 ticks, by the Pack Leader
                    // level.
                    wolf.heal((float) packLeaderLevel);
                }
            } else {
                // Beyond top 3 — remove buff if present
                if (wolf.hasEffect(ModEffects.PACK_BUFF)) {
                    // The effect and the three stat modifiers are removed together, because the
                    // modifiers are added separately and are not tied to the effect.
                    wolf.removeEffect(ModEffects.PACK_BUFF);
                    melvinia$removePackModifiers(wolf);
                }
            }
        }
    }

    @Unique
    private void melvinia$applyPackModifier(Wolf wolf, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr, Identifier id, double value) {
        AttributeInstance instance = wolf.getAttribute(attr);
        if (instance == null) return;
        // Uses the same remove-and-re-add update with a 1e-4 tolerance, so a changed Pack Leader
        // level replaces the old amount.
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null) {
            // Update if amount changed
            if (Math.abs(existing.amount() - value) > 1e-4) {
                instance.removeModifier(id);
                instance.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            instance.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @Unique
    private void melvinia$removePackModifiers(Wolf wolf) {
        // Removes all three pack modifiers by their fixed IDs; an attribute the wolf lacks is
        // skipped.
        AttributeInstance health = wolf.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance armor = wolf.getAttribute(Attributes.ARMOR);
        AttributeInstance damage = wolf.getAttribute(Attributes.ATTACK_DAMAGE);
        if (health != null) health.removeModifier(melvinia$PACK_BUFF_HEALTH_ID);
        if (armor != null) armor.removeModifier(melvinia$PACK_BUFF_ARMOR_ID);
        if (damage != null) damage.removeModifier(melvinia$PACK_BUFF_DAMAGE_ID);
    }

    /**
     * One fixed ID per attribute means a wolf holds at most one pack modifier of each kind.
     */
    @Unique
    private static final Identifier melvinia$PACK_BUFF_HEALTH_ID =
            Identifier.fromNamespaceAndPath("melvinia", "pack_buff_health");
    @Unique
    private static final Identifier melvinia$PACK_BUFF_ARMOR_ID =
            Identifier.fromNamespaceAndPath("melvinia", "pack_buff_armor");
    @Unique
    private static final Identifier melvinia$PACK_BUFF_DAMAGE_ID =
            Identifier.fromNamespaceAndPath("melvinia", "pack_buff_damage");
}
