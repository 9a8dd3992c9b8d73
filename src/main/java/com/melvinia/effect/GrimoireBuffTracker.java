package com.melvinia.effect;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.data.AttributeRangeManager;
import com.melvinia.data.ClassManager;
import com.melvinia.sigil.SigilAttributes;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.AttributeRangeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Applies and times the stat buffs the Forbidden Grimoire grants.
 *
 * <p>The buffs live on {@link PlayerDataAccessor} and their modifiers are
 * re-added every tick if missing, until the buff runs out.
 */
public final class GrimoireBuffTracker {

    /** Ten minutes. */
    public static final int DURATION_TICKS = 12000;

    /** Multiplier on an attribute's range minimum for attributes with a positive minimum. */
    public static final double MIN_SCALE = 10.0;

    /** Inverted (negative-minimum) buffs reduce the base value by this fraction per scale, capped. */
    public static final double INVERTED_REDUCTION = 0.5;
    /**
     * Caps the inverted reduction. With wit 2.0, 0.5 × 2 = 1.0 is clamped to 0.75, so a base of
     * 4.0 gets −3.0.
     */
    public static final double INVERTED_MAX_REDUCTION = 0.75;

    private GrimoireBuffTracker() {
    }

    /**
     * Data-driven ranges win over AttributeRangeHelper. NaN means neither knows the attribute,
     * which magnitudeFor turns into no buff.
     */
    private static double rangeMin(Identifier rl) {
        double[] dataRange = AttributeRangeManager.INSTANCE.getRange(rl, false);
        if (dataRange != null) return dataRange[0];
        AttributeRangeHelper.Range r = AttributeRangeHelper.getRange(rl, false);
        return r != null ? r.min() : Double.NaN;
    }

    /**
     * The buff magnitude for an attribute, from its declared range minimum.
     *
     * <p>A positive minimum gives {@code min * MIN_SCALE * wit}. A negative minimum
     * reduces the base value by up to {@link #INVERTED_MAX_REDUCTION}. A zero or
     * unknown minimum gives nothing.
     */
    public static double magnitudeFor(Identifier rl, double base, double wit) {
        double min = rangeMin(rl);
        if (Double.isNaN(min)) return 0.0;
        // Example: min 0.5 and wit 1.0 give 0.5 × 10 × 1 = 5.0.
        if (min > 0) return min * MIN_SCALE * wit;
        // A zero or negative base has nothing to reduce. Base 4.0 with wit 1.0 gives −4 × 0.5 =
        // −2.0.
        if (min < 0) return base <= 0 ? 0.0 : -base * Math.min(INVERTED_MAX_REDUCTION, INVERTED_REDUCTION * wit);
        return 0.0;
    }

    /**
     * Buffs a set of attributes at once. Existing buffs are replaced wholesale; the
     * new set runs {@link #DURATION_TICKS} from this tick.
     *
     * @return whether the grimoire granted anything at all
     */
    public static boolean applyAll(Player player, List<String> attributeIds, double wit) {
        List<GrimoireBuff> fresh = new ArrayList<>();
        for (String id : attributeIds) {
            Identifier rl = SigilAttributes.resolve(id);
            if (rl == null) continue;

            AttributeInstance inst = instance(player, id);
            if (inst == null) continue;

            double magnitude = magnitudeFor(rl, inst.getBaseValue(), wit);
            // Exact zero covers unknown range, zero minimum and non-positive base; such ids are
            // skipped, never stored.
            if (magnitude == 0.0) continue;
            fresh.add(new GrimoireBuff(id, magnitude, DURATION_TICKS));
        }
        // When nothing is buffable the running buffs stay as they are, so a failed grant never
        // strips an existing set.
        if (fresh.isEmpty()) return false;

        PlayerDataAccessor data = (PlayerDataAccessor) player;
        List<GrimoireBuff> buffs = data.melvinia$getGrimoireBuffs();

        // Old modifiers go before the list is cleared. Since the modifier id is per attribute, a
        // leftover one would also make ensureModifier skip the new magnitude.
        for (GrimoireBuff buff : buffs) removeModifier(player, buff);
        buffs.clear();
        // Duplicate ids share one modifier id, so only the first adds a modifier and later ones
        // find it present.
        for (GrimoireBuff buff : fresh) {
            buffs.add(buff);
            ensureModifier(player, buff);
        }

        if (player instanceof ServerPlayer sp) {
            AdvancementHelper.grant(sp, "forbidden_reading", "forbidden_reading");
        }
        return true;
    }

    /**
     * Ages every standing buff, removing lapsed ones together with their modifiers
     * and re-adding the modifier of any live buff that lost it.
     */
    public static void tick(Player player) {
        PlayerDataAccessor data = (PlayerDataAccessor) player;
        List<GrimoireBuff> buffs = data.melvinia$getGrimoireBuffs();
        if (buffs.isEmpty()) return;

        for (Iterator<GrimoireBuff> it = buffs.iterator(); it.hasNext(); ) {
            GrimoireBuff buff = it.next();
            // A buff is removed on the tick after it reaches zero, taking its modifier with it.
            if (buff.ticksRemaining <= 0) {
                removeModifier(player, buff);
                it.remove();
            } else {
                // Self-heal: make sure the modifier is there, without touching what is.
                ensureModifier(player, buff);
                // Decremented after the ensure, so the modifier is in place for every counted
                // tick.
                buff.ticksRemaining--;
            }
        }
    }

    private static Identifier modifierId(String attrId) {
        // One id per attribute, e.g. melvinia:grimoire_attack_damage, so a player holds at
        // most one grimoire modifier per attribute.
        return Identifier.fromNamespaceAndPath("melvinia", "grimoire_" + attrId);
    }

    private static AttributeInstance instance(Player player, String attrId) {
        Identifier rl = SigilAttributes.resolve(attrId);
        if (rl == null) return null;
        // An id that isn't in the registry yields null, and callers then skip the buff.
        Optional<Holder.Reference<Attribute>> holder = BuiltInRegistries.ATTRIBUTE.get(rl);
        return holder.map(player::getAttribute).orElse(null);
    }

    private static void ensureModifier(Player player, GrimoireBuff buff) {
        AttributeInstance inst = instance(player, buff.attributeId);
        if (inst == null) return;

        Identifier modId = modifierId(buff.attributeId);
        // An existing modifier is left alone, so a new magnitude only lands after removeModifier
        // has run.
        if (inst.getModifier(modId) != null) return;

        // resolve is non-null here because instance() already resolved the same id.
        AttributeModifier.Operation op = ClassManager.getDefaultOperation(
                SigilAttributes.resolve(buff.attributeId).toString());
        // Transient modifiers aren't saved with the entity; tick re-adds this one while the buff
        // is still listed.
        inst.addTransientModifier(new AttributeModifier(modId, buff.magnitude, op));
    }

    private static void removeModifier(Player player, GrimoireBuff buff) {
        AttributeInstance inst = instance(player, buff.attributeId);
        if (inst != null) {
            inst.removeModifier(modifierId(buff.attributeId));
        }
    }
}
