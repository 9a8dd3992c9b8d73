package com.melvinia.value;

import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;
import com.melvinia.rift.RiftMobPool;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/** The Numen value of a mob. Rift mobs take their price from the rift mob pool;
 *  everything else is priced by a numen/mobs row or, failing that, by the formula. */
public final class MobValue {
    private MobValue() {}

    /** Mobs that get the ability tax because they shoot, cast, or teleport. */
    private static final Set<EntityType<?>> ABILITY_MOBS = Set.of(
            EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.BOGGED, EntityTypes.PILLAGER,
            EntityTypes.WITCH, EntityTypes.BLAZE, EntityTypes.GHAST, EntityTypes.EVOKER,
            EntityTypes.SHULKER, EntityTypes.CREEPER);

    /** One config-priced mob, as its numen/mobs row sets it. */
    private record ConfigEntry(Double explicitValue, boolean ability, boolean refused) {}

    /**
     * Replaced whole by publish and never changed in place. Readers take one immutable snapshot,
     * so a reload never exposes a half-built table.
     */
    private static volatile Map<EntityType<?>, ConfigEntry> configMobs = Map.of();

    /** Mobs that are never valued, whether or not a row sets a price for them. */
    private static final Set<EntityType<?>> REFUSED_BY_NAME = Set.of(EntityTypes.WITHER);

    /** Which rule priced a mob. */
    public static final byte FROM_POOL = 0;
    /**
     * The three sources follow appraise's order of precedence: pool first, then row, then formula.
     */
    public static final byte FROM_CONFIG = 1;
    public static final byte FROM_FORMULA = 2;

    /** The Numen value of this mob; empty when it is refused or cannot be valued.
     *  Rift mobs keep the pool's price. */
    public static OptionalDouble appraise(EntityType<?> type) {
        // Refusal is checked before the pool, so a refused mob stays unvalued even when the rift
        // pool prices it.
        if (REFUSED_BY_NAME.contains(type)) return OptionalDouble.empty();
        // The table is read once here, so the refusal and the price below come from the same
        // snapshot.
        ConfigEntry config = getConfigMobs().get(type);
        if (config != null && config.refused()) return OptionalDouble.empty();
        OptionalInt pool = RiftMobPool.costOf(type);
        if (pool.isPresent()) return OptionalDouble.of(pool.getAsInt());
        if (config != null && config.explicitValue() != null) {
            // A row price is divided by the same mob scale as the formula's coefficient, so both
            // come out in the same units.
            return OptionalDouble.of(config.explicitValue() / ValueTables.mobScale());
        }
        return formulaValue(type, config != null && config.ability());
    }

    /** The inputs to a mob's valuation: base max health and attack damage, the ability
     *  flag, and the source that prices it. */
    public record Inputs(byte source, float health, float attack, boolean ability) {}

    public static Inputs inputs(EntityType<?> type) {
        ConfigEntry config = getConfigMobs().get(type);
        // A mob has an ability when its row says so or when it is in ABILITY_MOBS; a row cannot
        // turn off a listed mob's ability.
        boolean ability = config != null && config.ability() || ABILITY_MOBS.contains(type);
        float health = 0.0F;
        float attack = 0.0F;
        // A missing supplier or attribute leaves 0 here, whereas formulaValue substitutes the
        // default attack damage.
        if (DefaultAttributes.hasSupplier(type)) {
            AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
            if (supplier.hasAttribute(Attributes.MAX_HEALTH)) {
                health = (float) supplier.getBaseValue(Attributes.MAX_HEALTH);
            }
            if (supplier.hasAttribute(Attributes.ATTACK_DAMAGE)) {
                attack = (float) supplier.getBaseValue(Attributes.ATTACK_DAMAGE);
            }
        }
        // Refusal is not reflected here: a refused mob still reports the source that would price
        // it.
        int source = RiftMobPool.costOf(type).isPresent() ? FROM_POOL
                : config != null && config.explicitValue() != null ? FROM_CONFIG : FROM_FORMULA;
        return new Inputs((byte) source, health, attack, ability);
    }

    /** The generic worth: K / scale * max(1, maxHealth)^a * max(1, attackDamage)^b, times
     *  the ability tax when the mob has an ability; the default attack damage stands in
     *  when the mob has none. Empty without a registered attribute supplier. */
    private static OptionalDouble formulaValue(EntityType<?> type, boolean ability) {
        if (!DefaultAttributes.hasSupplier(type)) return OptionalDouble.empty();
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        double health = supplier.hasAttribute(Attributes.MAX_HEALTH)
                ? supplier.getBaseValue(Attributes.MAX_HEALTH) : 0.0;
        double attack = supplier.hasAttribute(Attributes.ATTACK_DAMAGE)
                ? supplier.getBaseValue(Attributes.ATTACK_DAMAGE)
                : ValueTables.mobDefaultAttackDamage();
        // Values below 1 are floored at 1, so a zero health or attack leaves its factor at exactly
        // 1 rather than 0 or infinite.
        double attackFloor = Math.max(1.0, attack);
        // Example with exponents 0.5 and 1: health 20 and attack 3 give K / scale * 4.47 * 3,
        // about 13.4 * K / scale.
        double value = ValueTables.mobFormulaCoeff() / ValueTables.mobScale()
                * Math.pow(Math.max(1.0, health), ValueTables.mobHealthExponent())
                * Math.pow(attackFloor, ValueTables.mobAttackExponent());
        // ABILITY_MOBS is checked here too, so listed mobs pay the tax even without a row.
        if (ability || ABILITY_MOBS.contains(type)) value *= ValueTables.mobAbilityTax();
        return OptionalDouble.of(value);
    }

    private static Map<EntityType<?>, ConfigEntry> getConfigMobs() { return configMobs; }

    private static volatile Map<String, String> rawRows = Map.of();

    public static final SimpleSynchronousResourceReloadListener LOADER =
            new SimpleSynchronousResourceReloadListener() {
        @Override public Identifier getFabricId() {
            return Identifier.fromNamespaceAndPath("melvinia", "numen_mobs");
        }
        @Override public void onResourceManagerReload(ResourceManager manager) {
            // Each reload rebuilds both tables from the numen/mobs resource directory.
            publish(DataTable.readDir(manager, "numen/mobs", "numen/mobs/", false));
        }
    };

    /**
     * Rows handed in take the same path as a reload and replace both tables.
     */
    public static void applySynced(Map<String, String> rows) { publish(rows); }

    /**
     * Returns the immutable copy last published, so callers may hold it across reloads.
     */
    public static Map<String, String> snapshotRaw() { return rawRows; }

    private static void publish(Map<String, String> rows) {
        Map<EntityType<?>, ConfigEntry> built = new HashMap<>();
        // Rows that fail to decode come back empty and are skipped. If two rows name the same mob,
        // whichever is iterated last wins.
        for (var entry : DataTable.decodeAll(rows, TableCodecs::decodeMobPrice, "numen/mobs").values()) {
            entry.ifPresent(mob -> built.put(mob.type(),
                    new ConfigEntry(mob.value(), mob.ability(), mob.refused())));
        }
        // The decoded table goes out before the raw rows, so a reader may briefly see the new
        // table beside the old rows.
        configMobs = Map.copyOf(built);
        rawRows = Map.copyOf(rows);
        // Runs after both fields are set, so the check reads the table just built.
        sayRowsAsWritten();
    }

    /** Checks each priced row against the price actually computed before the multiplier.
     *  A mob the rift pool already prices keeps the pool's price, which is logged; a row
     *  whose computed price differs from what it says is logged as an error. */
    private static void sayRowsAsWritten() {
        for (var entry : configMobs.entrySet()) {
            ConfigEntry config = entry.getValue();
            // Refused rows and rows without a price have nothing to check.
            if (config.explicitValue() == null || config.refused()) continue;
            if (RiftMobPool.costOf(entry.getKey()).isPresent()) {
                MelviNia.LOGGER.info(
                        "numen/mobs: {} is set to {} Numen, but the rift mob pool prices it; the pool's price is used",
                        BuiltInRegistries.ENTITY_TYPE.getKey(entry.getKey()), config.explicitValue());
                continue;
            }
            double expected = config.explicitValue() * ValueTables.normalization() * SummonCost.margin();
            // An empty price becomes NaN, and any comparison with NaN is false, so such a mob logs
            // no error.
            double priced = SummonCost.ofMob(entry.getKey()).orElse(Double.NaN);
            // The tolerance is relative, with a floor of 1: an expected 500 allows 5e-4 of drift,
            // and an expected 0.2 allows 1e-6.
            if (Math.abs(priced - expected) > 1.0e-6 * Math.max(1.0, expected)) {
                MelviNia.LOGGER.error(
                        "numen/mobs: {} is set to {} Numen but is priced at {} before the multiplier; a row must price exactly as written",
                        BuiltInRegistries.ENTITY_TYPE.getKey(entry.getKey()), config.explicitValue(), priced);
            }
        }
    }
}
