package com.melvinia.entity.minion;

import com.melvinia.entity.ModEntities;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.hurtingprojectile.Fireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The elemental's shot, in one of two variants:
 * {@link #VARIANT_FROST} — deals the owner's attack damage and slows the entity it hits;
 * {@link #VARIANT_EARTH} — deals a fraction of the owner's attack damage.
 */
public class ElementalBoltEntity extends Fireball {

    /**
     * The variant is a plain field, not synced entity data. Only the item chosen in the
     * constructor shows the client which trail to draw.
     */
    public static final byte VARIANT_FROST = 0;
    public static final byte VARIANT_EARTH = 1;

    /** Fallback damage when the owner is not a living entity. */
    private static final float FALLBACK_DAMAGE = 5.0F;

    /** Slowness applied by the frost variant: amplifier 1 for 3 s. */
    private static final int SLOWNESS_TICKS = 3 * 20;
    private static final int SLOWNESS_AMPLIFIER = 1;

    /** Earth bolt damage as a fraction of the owner's attack damage. */
    private static final float EARTH_DAMAGE_FACTOR = 0.2F;

    private static final String VARIANT_KEY = "BoltVariant";

    /**
     * The type-only constructor leaves the bolt as frost until saved data says otherwise.
     */
    private byte variant = VARIANT_FROST;

    public ElementalBoltEntity(EntityType<? extends ElementalBoltEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Any variant other than VARIANT_EARTH gets the snowball item.
     */
    public ElementalBoltEntity(Level level, LivingEntity owner, Vec3 velocity, byte variant) {
        super(ModEntities.ELEMENTAL_BOLT, owner, velocity, level);
        this.variant = variant;
        // The item also picks the trail particle.
        this.setItem(new ItemStack(variant == VARIANT_EARTH ? Items.FLINT : Items.SNOWBALL));
    }

    public ElementalBoltEntity(Level level, LivingEntity owner, Vec3 velocity) {
        this(level, owner, velocity, VARIANT_FROST);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // Damage and slowness are applied only on the server.
        if (level() instanceof ServerLevel) {
            Entity target = hit.getEntity();
            Entity attacker = getOwner();
            // Owner is normally a LivingEntity at runtime, but the projectile owner reference is untyped.
            float base = attacker instanceof LivingEntity living ? (float) living.getAttributeValue(Attributes.ATTACK_DAMAGE) : FALLBACK_DAMAGE;
            // Example: an owner with 10 attack damage makes an earth bolt deal 2.0.
            float damage = variant == VARIANT_EARTH ? base * EARTH_DAMAGE_FACTOR : base;
            DamageSource source = damageSources().indirectMagic(this, attacker);
            // Slowness needs the hit to land (hurtOrSimulate returned true), the frost variant,
            // and a living target.
            if (target.hurtOrSimulate(source, damage)
                    && variant == VARIANT_FROST
                    && target instanceof LivingEntity living) {
                living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER));
            }
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // The bolt is removed on any block or entity hit, after super.onHit has dispatched to
        // onHitEntity.
        if (!this.level().isClientSide()) {
            this.discard();
        }
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putByte(VARIANT_KEY, variant);
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Saves without the key load as frost.
        variant = input.getByteOr(VARIANT_KEY, VARIANT_FROST);
    }

    /** Ice and rock never burn. */
    @Override
    protected boolean shouldBurn() {
        return false;
    }

    @Override
    protected net.minecraft.core.particles.ParticleOptions getTrailParticle() {
        // Chosen from the item rather than the variant field, since the item is what the client
        // has.
        return getItem().getItem() == Items.FLINT ? ParticleTypes.CRIT : ParticleTypes.SNOWFLAKE;
    }
}
