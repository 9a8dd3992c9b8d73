package com.melvinia.entity;

import com.melvinia.access.DrainEnergyAccess;
import com.melvinia.mixin.LivingEntityXpInvoker;
import com.melvinia.util.Drops;
import com.melvinia.value.Dial;
import com.melvinia.value.DrainPool;
import com.melvinia.value.Intent;
import com.melvinia.value.SummonMath;
import com.melvinia.value.ValueTables;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Stamps summoned mobs and reads the stamps back at death. Dial values are kept as entity tags
 * named "<prefix><value>", so they are stored and copied with the mob's tags.
 */
public final class SummonStamps {

    /** Marks an entity as a summoned mob. */
    public static final String MARK = "melvinia.summoned";

    private static final String TAG_XP = "melvinia.xp:";
    private static final String TAG_LOOT = "melvinia.loot:";
    /**
     * Tolerance for deciding whether a dial value differs from its neutral or from 1.0.
     */
    private static final double EPS = 1e-9;

    private SummonStamps() {
    }

    /** Stamps a freshly-summoned mob with the readout dials' bonuses, and raids its stats. */
    public static void stamp(Mob mob, Intent intent) {
        // MARK shares the "melvinia." prefix that carryOver copies, so it moves to a
        // replacement mob.
        mob.addTag(MARK);

        double stats = SummonMath.statsMultiplier(intent.dial(Dial.SLOT_7), intent.dial(Dial.SLOT_4));
        // Pool scale and attribute modifiers are applied only when the multiplier differs from 1.0
        // by more than EPS.
        boolean statsApplied = Math.abs(stats - 1.0) > EPS;
        DrainEnergyAccess access = (DrainEnergyAccess) mob;
        if (statsApplied) {
            access.melvinia$setPoolScale(SummonMath.multiplier(stats));
        }
        // The regen rate is always set, even when the stats multiplier is neutral.
        double regenRatio = SummonMath.regenDial(ValueTables.summonRegenDial(), intent.dial(Dial.SLOT_7));
        access.melvinia$setRegenRate(SummonMath.regenRate(ValueTables.numenRegenPerSecond(), regenRatio, stats));
        if (mob.level() instanceof ServerLevel level) {
            // Runs only on the server, after the pool scale and regen rate are set.
            DrainPool.current(mob, level);
        }

        // The XP and loot dials are read back at death to scale the bonus drops.
        writeTag(mob, TAG_XP, intent.dial(Dial.SLOT_6), Dial.SLOT_6.neutral);
        writeTag(mob, TAG_LOOT, intent.dial(Dial.SLOT_4), Dial.SLOT_4.neutral);

        if (!statsApplied) return; // neutral stats dial -> nothing to raid

        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + pct). Stats 1.5 gives +0.5, so 20
        // max HP becomes 30. Stats 0.8 gives -0.2, so 20 becomes 16.
        double pct = stats - 1.0;   // signed: negative drops the stats below neutral
        for (Holder<Attribute> attr : SHEET) {
            AttributeInstance inst = mob.getAttribute(attr);
            // Attributes the mob lacks are skipped. An existing STATS_ID modifier is left alone,
            // so a second stamp never compounds the raid.
            if (inst == null || inst.hasModifier(STATS_ID)) continue;
            inst.addPermanentModifier(new AttributeModifier(STATS_ID, pct, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        mob.setHealth(mob.getMaxHealth()); // the raid changed max HP -> start full
    }

    /**
     * Writes the tag only when the value is off neutral. An absent tag reads back as 1.0.
     */
    private static void writeTag(Mob mob, String prefix, double value, double neutral) {
        if (Math.abs(value - neutral) > EPS) {
            mob.addTag(prefix + value);
        }
    }

    /**
     * Carries summon state from {@code from} onto {@code to}: the drained pool (when set), the configured regen
     * rate, the pool scale, the mod's tags and the stats raid.
     */
    public static void carryOver(Mob from, Mob to) {
        // Both mobs must implement DrainEnergyAccess, or the cast throws.
        DrainEnergyAccess src = (DrainEnergyAccess) from;
        DrainEnergyAccess dst = (DrainEnergyAccess) to;
        // -1.0 means nothing is drained yet. In that case the target keeps its own energy and
        // tick.
        if (src.melvinia$getDrainEnergy() != -1.0) {
            dst.melvinia$setDrainEnergy(src.melvinia$getDrainEnergy());
            dst.melvinia$setLastEnergyTick(src.melvinia$getLastEnergyTick());
        }
        // the configured numen-regen rate carries over regardless of whether anything drained yet
        if (src.melvinia$hasOwnRegenRate()) {
            dst.melvinia$setRegenRate(src.melvinia$getRegenRate());
        }
        // Pool scale is copied unconditionally, including when it was never set on the source.
        dst.melvinia$setPoolScale(src.melvinia$getPoolScale());

        // carry the MARK tag + the XP/loot stamp tags so the replacement still grants the bonus drops at death
        for (String tag : from.entityTags()) {
            // This prefix matches MARK, TAG_XP and TAG_LOOT.
            if (tag.startsWith("melvinia.")) {
                to.addTag(tag);
            }
        }

        // carry the stats raid -> reseat max HP
        boolean raided = false;
        for (Holder<Attribute> attr : SHEET) {
            AttributeInstance from0 = from.getAttribute(attr);
            AttributeInstance to0 = to.getAttribute(attr);
            if (from0 == null || to0 == null) continue;
            AttributeModifier mod = from0.getModifier(STATS_ID);
            // Copies amount and operation under the same id. A target that already has the
            // modifier keeps it.
            if (mod != null && !to0.hasModifier(STATS_ID)) {
                to0.addPermanentModifier(new AttributeModifier(STATS_ID, mod.amount(), mod.operation()));
                raided = true;
            }
        }
        // Health is reset only when a modifier was actually copied.
        if (raided) {
            to.setHealth(to.getMaxHealth());
        }
    }

    /**
     * Awards the dying summon's bonus drops: extra loot-table rolls through {@link Drops#at}, and bonus XP scaled
     * from the mob's own XP reward.
     */
    public static void onDeath(LivingEntity entity, net.minecraft.world.damagesource.DamageSource source) {
        // Bonus drops are only awarded on the server.
        if (!(entity.level() instanceof ServerLevel level)) return;

        double lootRaw = readTag(entity, TAG_LOOT);
        // Only values above 1.0 add rolls. An absent or unparsable tag reads 1.0 and adds nothing.
        // For example, 2.5 gives 1 roll plus a 50% chance of a second.
        if (lootRaw > 1.000000001) {
            int rolls = wholeAndChance(lootRaw - 1.0, level);
            LootTable table = entity.getLootTable()
                    .map(key -> level.getServer().reloadableRegistries().getLootTable(key))
                    .orElse(LootTable.EMPTY);
            // A mob without a loot table gets no bonus rolls.
            if (table != LootTable.EMPTY) {
                LootParams params = new LootParams.Builder(level)
                        .withParameter(LootContextParams.THIS_ENTITY, entity)
                        .withParameter(LootContextParams.ORIGIN, entity.position())
                        .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                        .create(LootContextParamSets.ENTITY);
                // Each roll draws the table again, so the bonus stacks can differ from each other.
                for (int i = 0; i < rolls; i++) {
                    table.getRandomItems(params).forEach(stack ->
                            Drops.at(level, entity.getX(), entity.getY() + 0.5, entity.getZ(), stack, "a summon's bonus loot"));
                }
            }
        }

        double xpRaw = readTag(entity, TAG_XP);
        if (xpRaw > 1.000000001) {
            int xp = ((LivingEntityXpInvoker) entity)
                    .melvinia$getXpToDrop(level, source.getEntity());
            // Example: a base of 10 XP and a dial of 1.25 gives 2.5, so 2 XP plus a 50% chance of
            // 1 more.
            int bonus = wholeAndChance(xp * (xpRaw - 1.0), level);
            if (bonus > 0) {
                ExperienceOrb.award(level, entity.position(), bonus);
            }
        }
    }

    /** {@code whole} guaranteed plus one extra with probability {@code frac} — keeps fractional dials useful. */
    private static int wholeAndChance(double value, ServerLevel level) {
        // Example: 2.3 gives 2, plus 1 with probability 0.3.
        int whole = (int) Math.floor(value);
        return whole + (level.getRandom().nextDouble() < value - whole ? 1 : 0);
    }

    /** Reads a stored dial value back from the mob's {@code prefix<value>} tag; {@code 1.0} if absent. */
    private static double readTag(LivingEntity entity, String prefix) {
        // The first tag with the prefix wins. A malformed value yields 1.0, meaning no bonus.
        for (String tag : entity.entityTags()) {
            if (tag.startsWith(prefix)) {
                try {
                    return Double.parseDouble(tag.substring(prefix.length()));
                } catch (NumberFormatException ignored) {
                    return 1.0;
                }
            }
        }
        return 1.0;
    }

    /**
     * Shared by stamp and carryOver to find the raid modifier on each attribute.
     */
    private static final Identifier STATS_ID = Identifier.fromNamespaceAndPath("melvinia", "summon_stats");
    /**
     * Attributes raised or lowered by the stats dial.
     */
    private static final List<Holder<Attribute>> SHEET = List.of(
            Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED, Attributes.ARMOR);
}
