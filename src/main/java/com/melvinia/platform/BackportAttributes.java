package com.melvinia.platform;

import com.melvinia.mixin.backport.EntityDimensionsAccessor;

import java.util.function.DoubleSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Backported attributes, registered in the {@code melvinia} namespace, plus helpers that read
 * them and fold them into the matching enchantment-driven values.
 */
public final class BackportAttributes {
	private BackportAttributes() {}

	public static final Attribute BLOCK_BREAK_SPEED = register("player.block_break_speed", new RangedAttribute("attribute.name.player.block_break_speed", 1.0, 0.0, 1024.0).m_22084_(true));
	public static final Attribute BURNING_TIME = register("generic.burning_time", new RangedAttribute("attribute.name.generic.burning_time", 1.0, 0.0, 1024.0).m_22084_(true));
	public static final Attribute EXPLOSION_KNOCKBACK_RESISTANCE = register("generic.explosion_knockback_resistance", new RangedAttribute("attribute.name.generic.explosion_knockback_resistance", 0.0, 0.0, 1024.0).m_22084_(true));
	public static final Attribute FALL_DAMAGE_MULTIPLIER = register("generic.fall_damage_multiplier", new RangedAttribute("attribute.name.generic.fall_damage_multiplier", 1.0, 0.0, 100.0).m_22084_(true));
	public static final Attribute JUMP_STRENGTH = register("generic.jump_strength", new RangedAttribute("attribute.name.generic.jump_strength", 0.41999998688697815, 0.0, 32.0).m_22084_(true));
	public static final Attribute MINING_EFFICIENCY = register("player.mining_efficiency", new RangedAttribute("attribute.name.player.mining_efficiency", 0.0, 0.0, 1024.0).m_22084_(true));
	public static final Attribute MOVEMENT_EFFICIENCY = register("generic.movement_efficiency", new RangedAttribute("attribute.name.generic.movement_efficiency", 0.0, 0.0, 1024.0).m_22084_(true));
	public static final Attribute OXYGEN_BONUS = register("generic.oxygen_bonus", new RangedAttribute("attribute.name.generic.oxygen_bonus", 0.0, 0.0, 1024.0).m_22084_(true));
	/**
	 * The minimum is negative, so this attribute, unlike the others, can go below zero.
	 */
	public static final Attribute SAFE_FALL_DISTANCE = register("generic.safe_fall_distance", new RangedAttribute("attribute.name.generic.safe_fall_distance", 3.0, -1024.0, 1024.0).m_22084_(true));
	public static final Attribute SCALE = register("generic.scale", new RangedAttribute("attribute.name.generic.scale", 1.0, 0.0625, 16.0).m_22084_(true));
	public static final Attribute SNEAKING_SPEED = register("player.sneaking_speed", new RangedAttribute("attribute.name.player.sneaking_speed", 0.3, 0.0, 1024.0).m_22084_(true));
	public static final Attribute SUBMERGED_MINING_SPEED = register("player.submerged_mining_speed", new RangedAttribute("attribute.name.player.submerged_mining_speed", 0.2, 0.0, 20.0).m_22084_(true));
	public static final Attribute SWEEPING_DAMAGE_RATIO = register("player.sweeping_damage_ratio", new RangedAttribute("attribute.name.player.sweeping_damage_ratio", 0.0, 0.0, 1024.0).m_22084_(true));
	public static final Attribute WATER_MOVEMENT_EFFICIENCY = register("generic.water_movement_efficiency", new RangedAttribute("attribute.name.generic.water_movement_efficiency", 0.0, 0.0, 1024.0).m_22084_(true));

	private static Attribute register(String id, Attribute attribute) {
		return Reg.register(BuiltInRegistries.f_256951_, new ResourceLocation("melvinia", id), attribute);
	}

	public static void register() {
		// Touching this class registers the fields through its static initializer.
	}

	/**
	 * The entity's attribute instance, or null if it isn't living or has no attribute map.
	 */
	public static AttributeInstance instance(Entity entity, Attribute attribute) {
		// The attribute map is checked before the lookup, so an entity without one yields null
		// rather than an instance.
		return entity instanceof LivingEntity living && living.m_21204_() != null ? living.m_21051_(attribute) : null;
	}

	/**
	 * True when the instance is null, or carries no modifiers and its base value is still the
	 * attribute's default.
	 */
	public static boolean isDefault(AttributeInstance instance) {
		// && binds tighter than ||, so a null instance alone counts as default. The base
		// comparison is exact double equality.
		return instance == null || instance.m_22122_().isEmpty() && instance.m_22115_() == instance.m_22099_().m_22082_();
	}

	/** The attribute's current value, or the attribute default if the instance is absent. */
	public static double value(Entity entity, Attribute attribute) {
		AttributeInstance instance = instance(entity, attribute);
		return instance != null ? instance.m_22135_() : attribute.m_22082_();
	}

	/**
	 * The instance's value with {@code additive} added to the base and {@code baseMultiplier}
	 * applied on top of the summed base, following the vanilla modifier order (ADDITION summed,
	 * MULTIPLY_BASE added, MULTIPLY_TOTAL compounded), then clamped by the attribute.
	 */
	public static double valueWith(AttributeInstance instance, double additive, double baseMultiplier) {
		double sum = instance.m_22115_() + additive;
		for(AttributeModifier modifier : instance.m_22122_()) if(modifier.m_22217_() == AttributeModifier.Operation.ADDITION) sum += modifier.m_22218_();
		// The additive term joins the base before any multiplier, so it is scaled too. For
		// example, base 0.3, additive 0.5, ADDITION 0.2 and MULTIPLY_BASE 0.5 give sum 1.0 and
		// result 1.5, which is then clamped.
		double result = sum + sum * baseMultiplier;
		for(AttributeModifier modifier : instance.m_22122_()) if(modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += sum * modifier.m_22218_();
		for(AttributeModifier modifier : instance.m_22122_()) if(modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + modifier.m_22218_();
		// Clamping uses the attribute's own range, so the folded value stays inside the bounds
		// declared where it is registered.
		return instance.m_22099_().m_6740_(result);
	}

	/** 0.15 per Blast Protection level, folded into EXPLOSION_KNOCKBACK_RESISTANCE when that attribute isn't default. */
	public static double explosionKnockbackResistance(LivingEntity entity) {
		int enchantmentLevel = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44836_(net.minecraft.world.item.enchantment.Enchantments.f_44968_, entity);
		AttributeInstance instance = instance(entity, EXPLOSION_KNOCKBACK_RESISTANCE);
		// For example, level 4 gives 0.6. Neither path caps it, so the default path can exceed
		// 1.0.
		return isDefault(instance) ? 0.15 * enchantmentLevel : valueWith(instance, 0.15 * enchantmentLevel, 0);
	}

	/** Depth Strider level / 3, capped at 1 when WATER_MOVEMENT_EFFICIENCY is default, otherwise folded into it. */
	public static double waterMovementEfficiency(LivingEntity entity) {
		double efficiency = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44922_(entity) / 3.0;
		AttributeInstance instance = instance(entity, WATER_MOVEMENT_EFFICIENCY);
		// For example, level 2 gives 0.667 either way, but only the default path is capped at 1.0.
		return isDefault(instance) ? Math.min(efficiency, 1.0) : valueWith(instance, efficiency, 0);
	}

	/** Base 0.3 plus the Swift Sneak bonus, capped at 1 when SNEAKING_SPEED is default, otherwise folded into it. */
	public static double sneakingSpeed(LivingEntity entity) {
		float sneakLevel = net.minecraft.world.item.enchantment.EnchantmentHelper.m_220302_(entity);
		AttributeInstance instance = instance(entity, SNEAKING_SPEED);
		// On the default path the 0.3 base is added here. Otherwise the attribute's own base, 0.3
		// by default, takes that role and no 1.0 cap applies.
		return isDefault(instance) ? Math.min(0.3 + sneakLevel, 1.0) : valueWith(instance, sneakLevel, 0);
	}

	/**
	 * The entity's SCALE value, or 1.0 when it has no instance.
	 */
	public static float scaleOf(Entity entity) {
		AttributeInstance instance = instance(entity, SCALE);
		// The value is narrowed to float for the dimension arithmetic in unscaled.
		return instance != null ? (float)instance.m_22135_() : 1;
	}

	/**
	 * Evaluates {@code supplier} with the entity's dimensions and eye height temporarily divided by its
	 * scale, restoring them in a finally, and multiplies the result by the scale.
	 */
	public static double unscaled(Entity entity, DoubleSupplier supplier) {
		float scaleOf = scaleOf(entity);
		// At scale 1 dividing and multiplying would change nothing, so the supplier runs directly
		// without touching the entity's fields.
		if(scaleOf == 1) return supplier.getAsDouble();
		EntityDimensionsAccessor accessor = (EntityDimensionsAccessor)entity;
		EntityDimensions dimensions = accessor.melvinia$dimensions();
		float eyeHeight = accessor.melvinia$eyeHeight();
		// SCALE is clamped to 0.0625–16, so dividing by it is always defined. For example, at
		// scale 2 a 1.8-high box and 1.62 eye height are seen by the supplier as 0.9 and 0.81, and
		// its result is doubled.
		accessor.melvinia$setDimensions(dimensions.m_20388_(1 / scaleOf));
		accessor.melvinia$setEyeHeight(eyeHeight / scaleOf);
		// The finally puts back the original dimensions and eye height even if the supplier
		// throws, so a failed call never leaves the entity at its unscaled size.
		try { return supplier.getAsDouble() * scaleOf; }
		finally { accessor.melvinia$setDimensions(dimensions); accessor.melvinia$setEyeHeight(eyeHeight); }
	}


}
