package com.melvinia.effect;

import com.melvinia.platform.Reg;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/**
 * Registration of all custom mob effects.
 */
public class ModEffects {

    /**
     * Each field registers during class loading, in declaration order; a holder is usable only
     * once this class has initialised.
     */
    public static final Holder<MobEffect> BLEED = register("bleed", new BleedEffect());
    public static final Holder<MobEffect> PACK_BUFF = register("pack_buff", new PackBuffEffect());
    public static final Holder<MobEffect> FURY = register("fury", new FuryEffect());
    public static final Holder<MobEffect> COMBO = register("combo", new ComboEffect());
    public static final Holder<MobEffect> SPELLSURGE = register("spellsurge", new SpellsurgeEffect());
    public static final Holder<MobEffect> WRATH = register("wrath", new WrathEffect());
    public static final Holder<MobEffect> BEAM_SWIFTNESS = register("beam_swiftness", new BeamSwiftnessEffect());
    public static final Holder<MobEffect> BLOODLUST = register("bloodlust", new BloodlustEffect());
    public static final Holder<MobEffect> RECKONING = register("reckoning", new ReckoningEffect());
    public static final Holder<MobEffect> STAT_STEAL = register("stat_steal", new StatStealEffect());

    /** The grimoire's stat buffs. One marker effect, not one per attribute. */
    public static final Holder<MobEffect> GRIMOIRE_BUFF = register("grimoire_buff", new GrimoireBuffEffect());

    public static final Holder<MobEffect> CLEANSED = register("cleansed", new CleansedEffect());

    /**
     * Every effect lands under the melvinia namespace, e.g. melvinia:bleed, so names must
     * be unique.
     */
    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Reg.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.fromNamespaceAndPath("melvinia", name), effect);
    }

    /**
     * Calling this just forces class loading, which runs the static registrations above before
     * anything reads the holders.
     */
    public static void register() {
        // Static registration happens when this class is loaded
    }
}
