/*
 * Builds each custom attribute as a RangedAttribute with a translation key, a default, a minimum
 * and a maximum. Each one is flagged syncable, so vanilla sends its value to clients, and is
 * registered into BuiltInRegistries.ATTRIBUTE through Reg.registerForHolder, with the returned
 * Holder kept in a public constant. Vanilla clamps each attribute's computed value into its
 * declared range, so the bounds chosen here limit every result other code reads. The public no-arg
 * register() adds no attribute and only marks three vanilla attributes syncable. Calling a static
 * method initializes the class first, so one call to it also runs every registration below.
 */
package com.melvinia.attribute;

import com.melvinia.platform.Reg;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Registers the mod's attributes under the "melvinia" namespace. Every field is built in the
 * static initializer. All the registrations therefore run in declaration order the first time this
 * class is touched.
 */
public class ModAttributes {

    /**
     * Upper bound shared by every attribute here: a computed value of 1500 reads back as 1024.0
     * once vanilla clamps it, and LIFE_ON_HIT and HEAL_ON_HURT use its negation as their floor. It
     * and SUPER_CRIT_MULTIPLIER are compile-time constants, so other classes that read the public
     * multiplier do not trigger class initialization or any registration.
     */
    private static final double NO_CAP = 1024.0;

    /** Damage multiplier of a super critical hit. */
    public static final float SUPER_CRIT_MULTIPLIER = 2.0f;

    /**
     * The only attribute here whose default is not 0.0, so an entity carrying it with no base set
     * and no modifiers reads 0.2. Vanilla's RangedAttribute constructor throws when the default
     * falls outside [min, max] or when min exceeds max, so a bad triple here fails class
     * initialization.
     */
    public static final Holder<Attribute> CRITICAL_RATE = register("generic.critical_rate",
            new RangedAttribute("attribute.name.melvinia.critical_rate",       0.2, 0.0, NO_CAP).setSyncable(true));
    /**
     * Floors at -1.0 instead of 0.0, so modifiers can push it below zero; a computed -1.3 clamps
     * to -1.0.
     */
    public static final Holder<Attribute> DIG_SPEED = register("generic.dig_speed",
            new RangedAttribute("attribute.name.melvinia.dig_speed",           0.0, -1.0, NO_CAP).setSyncable(true));
    /**
     * Every attribute from here through THORNS spans 0.0 to NO_CAP, so a base of 0.0 with a -0.2
     * modifier reads 0.0, never a negative value.
     */
    public static final Holder<Attribute> DRAW_SPEED = register("generic.draw_speed",
            new RangedAttribute("attribute.name.melvinia.draw_speed",          0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> ACCURACY = register("generic.accuracy",
            new RangedAttribute("attribute.name.melvinia.accuracy",            0.0, 0.0, NO_CAP).setSyncable(true));
    /**
     * setSyncable returns the attribute it was called on, which lets the flag be set inline, so
     * the instance passed to register is already syncable.
     */
    public static final Holder<Attribute> ARROW_VELOCITY = register("generic.arrow_velocity",
            new RangedAttribute("attribute.name.melvinia.arrow_velocity",      0.0, 0.0, NO_CAP).setSyncable(true));
    /**
     * The path after generic. and the key after attribute.name.melvinia. share one suffix. The
     * path forms the registry id under which vanilla saves and reloads entity attribute data, so
     * changing it leaves older saved values unmatched.
     */
    public static final Holder<Attribute> ARROW_DAMAGE = register("generic.arrow_damage",
            new RangedAttribute("attribute.name.melvinia.arrow_damage",         0.0, 0.0, NO_CAP).setSyncable(true));
    /**
     * This suffix, like wither, slowness, weakness, freeze, fire and disorient below, matches a
     * stored chance getter in ProjectileAttributeAccess, though nothing in this class links the
     * two.
     */
    public static final Holder<Attribute> POISON_ON_HIT = register("generic.poison_on_hit",
            new RangedAttribute("attribute.name.melvinia.poison_on_hit",       0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> WITHER_ON_HIT = register("generic.wither_on_hit",
            new RangedAttribute("attribute.name.melvinia.wither_on_hit",       0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> SLOWNESS_ON_HIT = register("generic.slowness_on_hit",
            new RangedAttribute("attribute.name.melvinia.slowness_on_hit",     0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> WEAKNESS_ON_HIT = register("generic.weakness_on_hit",
            new RangedAttribute("attribute.name.melvinia.weakness_on_hit",     0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> FREEZE_ON_HIT = register("generic.freeze_on_hit",
            new RangedAttribute("attribute.name.melvinia.freeze_on_hit",       0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> FIRE_ON_HIT = register("generic.fire_on_hit",
            new RangedAttribute("attribute.name.melvinia.fire_on_hit",         0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> DISORIENT_ON_HIT = register("generic.disorient_on_hit",
            new RangedAttribute("attribute.name.melvinia.disorient_on_hit",    0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> REGEN_ON_HURT = register("generic.regen_on_hurt",
            new RangedAttribute("attribute.name.melvinia.regen_on_hurt",       0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> RESIST_ON_HURT = register("generic.resist_on_hurt",
            new RangedAttribute("attribute.name.melvinia.resist_on_hurt",      0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> SPEED_ON_HURT = register("generic.speed_on_hurt",
            new RangedAttribute("attribute.name.melvinia.speed_on_hurt",       0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> FREEZE_ATTACKER = register("generic.freeze_attacker",
            new RangedAttribute("attribute.name.melvinia.freeze_attacker",     0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> FIRE_ATTACKER = register("generic.fire_attacker",
            new RangedAttribute("attribute.name.melvinia.fire_attacker",       0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> WITHER_ATTACKER = register("generic.wither_attacker",
            new RangedAttribute("attribute.name.melvinia.wither_attacker",     0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> POISON_ATTACKER = register("generic.poison_attacker",
            new RangedAttribute("attribute.name.melvinia.poison_attacker",     0.0, 0.0, NO_CAP).setSyncable(true));
    /**
     * Last of the 0.0-floored run that began at DRAW_SPEED; the next two switch to a symmetric
     * range.
     */
    public static final Holder<Attribute> THORNS = register("generic.thorns",
            new RangedAttribute("attribute.name.melvinia.thorns",              0.0, 0.0, NO_CAP).setSyncable(true));
    /**
     * Spans -NO_CAP to NO_CAP, the widest range here, so this and HEAL_ON_HURT can go far below
     * zero; a computed -2000 clamps to -1024.0.
     */
    public static final Holder<Attribute> LIFE_ON_HIT = register("generic.life_on_hit",
            new RangedAttribute("attribute.name.melvinia.life_on_hit",         0.0, -NO_CAP, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> HEAL_ON_HURT = register("generic.heal_on_hurt",
            new RangedAttribute("attribute.name.melvinia.heal_on_hurt",        0.0, -NO_CAP, NO_CAP).setSyncable(true));
    /**
     * This percent variant floors at -1.0, unlike HEAL_ON_HURT's -1024.0, so a computed -3.0 reads
     * -1.0 here while the flat one keeps -3.0.
     */
    public static final Holder<Attribute> PERCENT_HEAL_ON_HURT = register("generic.percent_heal_on_hurt",
            new RangedAttribute("attribute.name.melvinia.percent_heal_on_hurt", 0.0, -1.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> LIFE_ON_EXECUTE = register("generic.life_on_execute",
            new RangedAttribute("attribute.name.melvinia.life_on_execute",      0.0, -1.0, NO_CAP).setSyncable(true));
    /**
     * BONUS_XP and BONUS_XP_MINING_ORE are separate registry entries with the same range, and
     * nothing here combines them.
     */
    public static final Holder<Attribute> BONUS_XP = register("generic.bonus_xp",
            new RangedAttribute("attribute.name.melvinia.bonus_xp",             0.0, -1.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> BONUS_XP_MINING_ORE = register("generic.bonus_xp_mining_ore",
            new RangedAttribute("attribute.name.melvinia.bonus_xp_mining_ore",  0.0, -1.0, NO_CAP).setSyncable(true));
    /**
     * The floor returns to 0.0 for SMELTERS_TOUCH through BLOCK_CHANCE; LIFESTEAL after them goes
     * back to -1.0.
     */
    public static final Holder<Attribute> SMELTERS_TOUCH = register("generic.smelters_touch",
            new RangedAttribute("attribute.name.melvinia.smelters_touch",       0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> BONUS_DURABILITY = register("generic.bonus_durability",
            new RangedAttribute("attribute.name.melvinia.bonus_durability",     0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> DODGE = register("generic.dodge",
            new RangedAttribute("attribute.name.melvinia.dodge",               0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> BARRIER = register("generic.barrier",
            new RangedAttribute("attribute.name.melvinia.barrier",             0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> BLOCK_CHANCE = register("generic.block_chance",
            new RangedAttribute("attribute.name.melvinia.block_chance",        0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> LIFESTEAL = register("generic.lifesteal",
            new RangedAttribute("attribute.name.melvinia.lifesteal",           0.0, -1.0, NO_CAP).setSyncable(true));
    /**
     * CRITICAL_DAMAGE floors at -1.0 while CRITICAL_RATE stops at 0.0, so only the damage value
     * can go negative.
     */
    public static final Holder<Attribute> CRITICAL_DAMAGE = register("generic.critical_damage",
            new RangedAttribute("attribute.name.melvinia.critical_damage",     0.0, -1.0, NO_CAP).setSyncable(true));

    /**
     * MAGIC_RESIST also floors at -1.0, so it can turn negative but never past -1.0.
     */
    public static final Holder<Attribute> MAGIC_RESIST = register("generic.magic_resist",
            new RangedAttribute("attribute.name.melvinia.magic_resist",        0.0, -1.0, NO_CAP).setSyncable(true));

    // ── Mob-class damage % ─────────────────────────────────────────────────
    public static final Holder<Attribute> UNDEAD_DAMAGE = register("generic.undead_damage",
            new RangedAttribute("attribute.name.melvinia.undead_damage",       0.0, -1.0, NO_CAP).setSyncable(true));
    /**
     * Like UNDEAD_DAMAGE above it, every mob-class attribute through BACKSTAB_DAMAGE uses a -1.0
     * floor, so a computed -1.4 reads -1.0.
     */
    public static final Holder<Attribute> ARTHROPOD_DAMAGE = register("generic.arthropod_damage",
            new RangedAttribute("attribute.name.melvinia.arthropod_damage",    0.0, -1.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> AQUATIC_DAMAGE = register("generic.aquatic_damage",
            new RangedAttribute("attribute.name.melvinia.aquatic_damage",      0.0, -1.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> ILLAGER_DAMAGE = register("generic.illager_damage",
            new RangedAttribute("attribute.name.melvinia.illager_damage",      0.0, -1.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> AIRBORNE_DAMAGE = register("generic.airborne_damage",
            new RangedAttribute("attribute.name.melvinia.airborne_damage",     0.0, -1.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> BACKSTAB_DAMAGE = register("generic.backstab_damage",
            new RangedAttribute("attribute.name.melvinia.backstab_damage",     0.0, -1.0, NO_CAP).setSyncable(true));

    // ── Conditional damage ────────────────────────────────────────────────
    public static final Holder<Attribute> ARMOR_PENETRATION = register("generic.armor_penetration",
            new RangedAttribute("attribute.name.melvinia.armor_penetration",   0.0, 0.0, NO_CAP).setSyncable(true));
    /**
     * ARMOR_PENETRATION above floors at 0.0, but this attribute and EXECUTION_DAMAGE floor at
     * -1.0.
     */
    public static final Holder<Attribute> LOW_HP_DAMAGE = register("generic.low_hp_damage",
            new RangedAttribute("attribute.name.melvinia.low_hp_damage",       0.0, -1.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> EXECUTION_DAMAGE = register("generic.execution_damage",
            new RangedAttribute("attribute.name.melvinia.execution_damage",    0.0, -1.0, NO_CAP).setSyncable(true));

    // ── Projectile effects ─────────────────────────────────────────────────
    public static final Holder<Attribute> EXPLOSIVE_ARROW = register("generic.explosive_arrow",
            new RangedAttribute("attribute.name.melvinia.explosive_arrow",     0.0, 0.0, NO_CAP).setSyncable(true));
    /**
     * The projectile group from EXPLOSIVE_ARROW through PIERCE, and every attribute after it up to
     * ELEMENTALIST, keeps the 0.0 floor.
     */
    public static final Holder<Attribute> LIGHTNING_ARROW = register("generic.lightning_arrow",
            new RangedAttribute("attribute.name.melvinia.lightning_arrow",     0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> GRAVITY_ARROW = register("generic.gravity_arrow",
            new RangedAttribute("attribute.name.melvinia.gravity_arrow",       0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> PIERCE = register("generic.pierce",
            new RangedAttribute("attribute.name.melvinia.pierce",              0.0, 0.0, NO_CAP).setSyncable(true));

    /**
     * POISON_IMMUNITY and CLEANSE_ON_HURT sit in the same 0.0 to NO_CAP range, so any positive
     * value up to 1024.0 is kept unchanged.
     */
    public static final Holder<Attribute> POISON_IMMUNITY = register("generic.poison_immunity",
            new RangedAttribute("attribute.name.melvinia.poison_immunity",     0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> CLEANSE_ON_HURT = register("generic.cleanse_on_hurt",
            new RangedAttribute("attribute.name.melvinia.cleanse_on_hurt",     0.0, 0.0, NO_CAP).setSyncable(true));

    public static final Holder<Attribute> COMBO_DAMAGE = register("generic.combo_damage",
            new RangedAttribute("attribute.name.melvinia.combo_damage",        0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> FURY = register("generic.fury",
            new RangedAttribute("attribute.name.melvinia.fury",                0.0, 0.0, NO_CAP).setSyncable(true));

    /**
     * This attribute and SUPER_CRIT_MULTIPLIER are unrelated within this class: the multiplier is
     * a plain 2.0f constant, not registered, and nothing here derives one from the other.
     */
    public static final Holder<Attribute> SUPER_CRIT = register("generic.super_crit",
            new RangedAttribute("attribute.name.melvinia.super_crit",          0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> DOUBLE_HIT = register("generic.double_hit",
            new RangedAttribute("attribute.name.melvinia.double_hit",          0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> BLEED_ON_HIT = register("generic.bleed_on_hit",
            new RangedAttribute("attribute.name.melvinia.bleed_on_hit",        0.0, 0.0, NO_CAP).setSyncable(true));

    public static final Holder<Attribute> PACK_LEADER = register("generic.pack_leader",
            new RangedAttribute("attribute.name.melvinia.pack_leader",         0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> BLOODLUST = register("generic.bloodlust",
            new RangedAttribute("attribute.name.melvinia.bloodlust",           0.0, 0.0, NO_CAP).setSyncable(true));

    public static final Holder<Attribute> RIPOSTE = register("generic.riposte",
            new RangedAttribute("attribute.name.melvinia.riposte",             0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> WHIRLWIND = register("generic.whirlwind",
            new RangedAttribute("attribute.name.melvinia.whirlwind",           0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> RECKONING = register("generic.reckoning",
            new RangedAttribute("attribute.name.melvinia.reckoning",           0.0, 0.0, NO_CAP).setSyncable(true));

    /**
     * CHAIN_LIGHTNING through ELEMENTALIST share the 0.0 default and the 0.0 floor, so an entity
     * with no modifiers reads 0.0 for each.
     */
    public static final Holder<Attribute> CHAIN_LIGHTNING = register("generic.chain_lightning",
            new RangedAttribute("attribute.name.melvinia.chain_lightning",     0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> BLIGHT = register("generic.blight",
            new RangedAttribute("attribute.name.melvinia.blight",              0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> PLAGUE = register("generic.plague",
            new RangedAttribute("attribute.name.melvinia.plague",              0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> STAT_STEAL = register("generic.stat_steal",
            new RangedAttribute("attribute.name.melvinia.stat_steal",          0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> NECROMANCY = register("generic.necromancy",
            new RangedAttribute("attribute.name.melvinia.necromancy",          0.0, 0.0, NO_CAP).setSyncable(true));
    public static final Holder<Attribute> ELEMENTALIST = register("generic.elementalist",
            new RangedAttribute("attribute.name.melvinia.elementalist",        0.0, 0.0, NO_CAP).setSyncable(true));

    // ── Underwater movement ────────────────────────────────────────────────
    public static final Holder<Attribute> SWIM_SPEED = register("generic.swim_speed",
            new RangedAttribute("attribute.name.melvinia.swim_speed",          0.0, -1.0, NO_CAP).setSyncable(true));
    /**
     * Both underwater attributes floor at -1.0, the only negative floors after the conditional
     * damage group.
     */
    public static final Holder<Attribute> WATER_GRAVITY = register("generic.water_gravity",
            new RangedAttribute("attribute.name.melvinia.water_gravity",       0.0, -1.0, NO_CAP).setSyncable(true));

    /**
     * The last registration in the static initializer keeps the 0.0 floor, which leaves the swim
     * section above as the final run that allows negatives.
     */
    public static final Holder<Attribute> SPELLSURGE = register("generic.spellsurge",
            new RangedAttribute("attribute.name.melvinia.spellsurge",          0.0, 0.0, NO_CAP).setSyncable(true));

    // ── Registry ────────────────────────────────────────────────────────────

    private static Holder<Attribute> register(String path, Attribute attr) {
        // Every path passed in starts with "generic.", so ids read like
        // melvinia:generic.critical_rate. Paths must keep to lowercase identifier characters.
        return Reg.registerForHolder(BuiltInRegistries.ATTRIBUTE,
                Identifier.fromNamespaceAndPath("melvinia", path), attr);
    }

    /**
     * Overloads the private register(String, Attribute) but adds nothing to the registry. Any call
     * first initializes this class if that has not yet happened, so every field above is
     * registered before the three vanilla attributes are marked.
     */
    public static void register() {
        // Mark these vanilla attributes syncable.
        Attributes.ATTACK_DAMAGE.value().setSyncable(true);
        // setSyncable changes the shared vanilla Attribute object behind the Holder, so the flag
        // applies wherever ATTACK_KNOCKBACK is used, not only on this mod's entities.
        Attributes.ATTACK_KNOCKBACK.value().setSyncable(true);
        // Calling register() again only sets the same flags to true once more; nothing is undone
        // or registered twice.
        Attributes.KNOCKBACK_RESISTANCE.value().setSyncable(true);
    }
}
