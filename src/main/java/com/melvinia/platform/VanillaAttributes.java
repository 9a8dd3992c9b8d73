package com.melvinia.platform;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.Nullable;

/**
 * Attributes under their vanilla designations, backed by Forge or backported attributes.
 *
 * @see BackportAttributes
 */
public final class VanillaAttributes {

    private VanillaAttributes() {
    }

    /**
     * The distance a player can reach blocks.
     */
    public static final Attribute BLOCK_INTERACTION_RANGE = ForgeMod.BLOCK_REACH.get();

    /**
     * The distance the player can hit entities.
     */
    public static final Attribute ENTITY_INTERACTION_RANGE = ForgeMod.ENTITY_REACH.get();

    // Attributes that are present with a different identifier.
    public static final Attribute GRAVITY = ForgeMod.ENTITY_GRAVITY.get();
    /**
     * Only the Forge step-height attribute backs this vanilla name, so values carry the Forge
     * attribute's meaning.
     */
    public static final Attribute STEP_HEIGHT = ForgeMod.STEP_HEIGHT_ADDITION.get();

    // Backported attributes.
    public static final Attribute SWEEPING_DAMAGE_RATIO = BackportAttributes.SWEEPING_DAMAGE_RATIO;
    public static final @Nullable Attribute MAX_ABSORPTION = null;
    /**
     * The backported fields copy references, so each is the same object as its BackportAttributes
     * counterpart and identity checks in idOf match it.
     */
    public static final Attribute EXPLOSION_KNOCKBACK_RESISTANCE = BackportAttributes.EXPLOSION_KNOCKBACK_RESISTANCE;
    public static final Attribute SNEAKING_SPEED = BackportAttributes.SNEAKING_SPEED;
    public static final Attribute BLOCK_BREAK_SPEED = BackportAttributes.BLOCK_BREAK_SPEED;
    public static final Attribute MINING_EFFICIENCY = BackportAttributes.MINING_EFFICIENCY;
    public static final Attribute SUBMERGED_MINING_SPEED = BackportAttributes.SUBMERGED_MINING_SPEED;
    public static final Attribute MOVEMENT_EFFICIENCY = BackportAttributes.MOVEMENT_EFFICIENCY;
    public static final Attribute WATER_MOVEMENT_EFFICIENCY = BackportAttributes.WATER_MOVEMENT_EFFICIENCY;
    public static final Attribute JUMP_STRENGTH = BackportAttributes.JUMP_STRENGTH;
    public static final Attribute SAFE_FALL_DISTANCE = BackportAttributes.SAFE_FALL_DISTANCE;
    public static final Attribute FALL_DAMAGE_MULTIPLIER = BackportAttributes.FALL_DAMAGE_MULTIPLIER;
    public static final Attribute SCALE = BackportAttributes.SCALE;
    public static final Attribute OXYGEN_BONUS = BackportAttributes.OXYGEN_BONUS;
    /**
     * Map.ofEntries fails at class initialisation on a null value or a repeated key, so every
     * field added here must already be set when this map is built.
     */
    public static final Attribute BURNING_TIME = BackportAttributes.BURNING_TIME;

    /**
     * Vanilla identifiers mapped to the attributes that stand in for them.
     */
    private static final Map<ResourceLocation, Attribute> STAND_INS = Map.ofEntries(
            Map.entry(new ResourceLocation("minecraft", "player.block_interaction_range"), BLOCK_INTERACTION_RANGE),
            Map.entry(new ResourceLocation("minecraft", "player.entity_interaction_range"), ENTITY_INTERACTION_RANGE),
            Map.entry(new ResourceLocation("minecraft", "generic.gravity"), GRAVITY),
            Map.entry(new ResourceLocation("minecraft", "generic.step_height"), STEP_HEIGHT),
            Map.entry(new ResourceLocation("minecraft", "player.sweeping_damage_ratio"), SWEEPING_DAMAGE_RATIO),
            Map.entry(new ResourceLocation("minecraft", "generic.explosion_knockback_resistance"), EXPLOSION_KNOCKBACK_RESISTANCE),
            Map.entry(new ResourceLocation("minecraft", "player.sneaking_speed"), SNEAKING_SPEED),
            Map.entry(new ResourceLocation("minecraft", "player.block_break_speed"), BLOCK_BREAK_SPEED),
            Map.entry(new ResourceLocation("minecraft", "player.mining_efficiency"), MINING_EFFICIENCY),
            Map.entry(new ResourceLocation("minecraft", "player.submerged_mining_speed"), SUBMERGED_MINING_SPEED),
            Map.entry(new ResourceLocation("minecraft", "generic.movement_efficiency"), MOVEMENT_EFFICIENCY),
            Map.entry(new ResourceLocation("minecraft", "generic.water_movement_efficiency"), WATER_MOVEMENT_EFFICIENCY),
            Map.entry(new ResourceLocation("minecraft", "generic.jump_strength"), JUMP_STRENGTH),
            Map.entry(new ResourceLocation("minecraft", "generic.safe_fall_distance"), SAFE_FALL_DISTANCE),
            Map.entry(new ResourceLocation("minecraft", "generic.fall_damage_multiplier"), FALL_DAMAGE_MULTIPLIER),
            Map.entry(new ResourceLocation("minecraft", "generic.scale"), SCALE),
            Map.entry(new ResourceLocation("minecraft", "generic.oxygen_bonus"), OXYGEN_BONUS),
            Map.entry(new ResourceLocation("minecraft", "generic.burning_time"), BURNING_TIME));

    /**
     * The attribute identified by {@code id}, checking the stand-ins before the attribute registry.
     *
     * @return {@code null} when neither the stand-ins nor the registry define it.
     */
    @Nullable
    public static Attribute byId(final ResourceLocation id) {
        Attribute stand = STAND_INS.get(id);
        // An id known to neither source gives null instead of an exception.
        return stand != null ? stand : BuiltInRegistries.f_256951_.m_6612_(id).orElse(null);
    }

    /**
     * The identifier of {@code attribute}: a stand-in maps to the identifier it represents, any other attribute
     * uses its registry id, falling back to {@code minecraft:unknown}.
     */
    public static ResourceLocation idOf(final Attribute attribute) {
        // A linear scan by identity over the 18 entries; map iteration order is unspecified, which
        // would only matter if one attribute sat under two ids.
        for (Map.Entry<ResourceLocation, Attribute> entry : STAND_INS.entrySet()) {
            if (entry.getValue() == attribute) {
                return entry.getKey();
            }
        }
        // For GRAVITY this line is never reached, because the scan above already returned
        // minecraft:generic.gravity instead of its Forge id.
        ResourceLocation id = BuiltInRegistries.f_256951_.m_7981_(attribute);
        // The single-argument constructor takes the default minecraft namespace, giving
        // minecraft:unknown.
        return id != null ? id : new ResourceLocation("unknown");
    }
}
