/*
 * A physics-free, gravity-free marker entity that undamaged follows nothing itself but points at a
 * host by its entity id, synced to clients. The server creates it at the host's position through
 * spawn and discards it once its tick counter passes the lifetime, unless refreshLifetime restarts
 * the count. On the client, each tick looks up the host and emits plague particles sized to the
 * host's bounding box.
 */
package com.melvinia.entity;

import com.melvinia.particle.ModParticles;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class PlagueAuraEntity extends Entity {
	/**
	 * Default 0, so a client that has not received a host id finds no host and draws nothing.
	 */
	private static final EntityDataAccessor<Integer> HOST_ID =
			SynchedEntityData.defineId(PlagueAuraEntity.class, EntityDataSerializers.INT);

	public static final int MAX_LIFETIME_TICKS = 210;

	private int ticks = 0;

	public PlagueAuraEntity(EntityType<? extends PlagueAuraEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	public int getHostId() { return this.entityData.get(HOST_ID); }

	/**
	 * Discard happens when ticks exceeds 210; restarting at 1 gives 210 more ticks before that.
	 */
	public void refreshLifetime() { this.ticks = 1; }

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// 4096 is 64 squared, so the aura renders within 64 blocks.
		return distance < 4096.0;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(HOST_ID, 0);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Returning false ignores every damage source.
		return false;
	}

	@Override
	public void tick() {
		super.tick();
		this.ticks++;
		// The counter advances on both sides; the client copy paces the drip and ring effects, the
		// server copy drives expiry.
		if (this.level().isClientSide()) {
			tickClientVisuals();
		} else if (this.ticks > MAX_LIFETIME_TICKS) {
			this.discard();
		}
	}

	private void tickClientVisuals() {
		// A host that is unknown to this client or dead produces no particles.
		if (!(this.level().getEntity(getHostId()) instanceof LivingEntity host) || !host.isAlive()) {
			return;
		}

		RandomSource rng = this.level().getRandom();
		double w = host.getBbWidth();
		double h = host.getBbHeight();

		// Heavy, low fog coiling around the body.
		double fx = host.getX() + (rng.nextDouble() - 0.5) * w * 1.25;
		double fy = host.getY() + rng.nextDouble() * h * 1.05;
		double fz = host.getZ() + (rng.nextDouble() - 0.5) * w * 1.25;
		// Horizontal drift is 0.02 times the offset from the host, so a point 0.5 blocks out
		// drifts 0.01 per tick further outward.
		this.level().addParticle(ModParticles.PLAGUE_FOG, fx, fy, fz,
				(fx - host.getX()) * 0.02, 0.004, (fz - host.getZ()) * 0.02);

		// Frantic flies orbiting the torso.
		double jx = host.getX() + (rng.nextDouble() - 0.5) * w * 1.6;
		// Flies stay between 25% and 95% of the host's height.
		double jy = host.getY() + h * (0.25 + rng.nextDouble() * 0.7);
		double jz = host.getZ() + (rng.nextDouble() - 0.5) * w * 1.6;
		this.level().addParticle(ModParticles.PLAGUE_FLY, jx, jy, jz,
				(rng.nextDouble() - 0.5) * 0.08, (rng.nextDouble() - 0.5) * 0.06,
				(rng.nextDouble() - 0.5) * 0.08);

		// Slow viscous drips every 12 ticks.
		if (this.ticks % 12 == 0) {
			double dx = host.getX() + (rng.nextDouble() - 0.5) * w * 0.9;
			double dz = host.getZ() + (rng.nextDouble() - 0.5) * w * 0.9;
			this.level().addParticle(ModParticles.PLAGUE_DRIP, dx,
					host.getY() + h * (0.3 + rng.nextDouble() * 0.5), dz, 0.0, -0.05, 0.0);
		}

		// Expanding ring of fog every 40 ticks.
		if (this.ticks > 0 && this.ticks % 40 == 0) {
			double burstY = host.getY() + h * 0.6;
			for (int i = 0; i < 8; i++) {
				double angle = rng.nextDouble() * Math.PI * 2.0;
				double speed = 0.09 + rng.nextDouble() * 0.08;
				this.level().addParticle(ModParticles.PLAGUE_FOG, host.getX(), burstY, host.getZ(),
						Math.cos(angle) * speed, 0.02 + rng.nextDouble() * 0.03, Math.sin(angle) * speed);
			}
		}
	}

	public static PlagueAuraEntity spawn(ServerLevel level, LivingEntity host) {
		PlagueAuraEntity aura = ModEntities.PLAGUE_AURA.create(level, EntitySpawnReason.TRIGGERED);
		if (aura == null) return null;
		aura.setPos(host.getX(), host.getY(), host.getZ());
		// The host id is set before the entity is added so it goes out with the initial sync.
		aura.entityData.set(HOST_ID, host.getId());
		level.addFreshEntity(aura);
		return aura;
	}
}
