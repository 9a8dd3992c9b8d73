/*
 * Keeps an ordered list of SigilForce values on a motionless entity that ignores physics and
 * gravity and refuses damage. setRunes stores the list as one comma-joined id string in synced
 * entity data, so clients get it too, and getRunes rebuilds the list from that string.
 */
package com.melvinia.entity;

import com.melvinia.sigil.SigilForce;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class FractureEntity extends Entity {
	/**
	 * Holds the rune ids joined by commas, for example "a,b"; the empty string means no runes.
	 */
	private static final EntityDataAccessor<String> RUNES =
			SynchedEntityData.defineId(FractureEntity.class, EntityDataSerializers.STRING);

	public FractureEntity(EntityType<? extends FractureEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	public void setRunes(List<SigilForce> runes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < runes.size(); i++) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append(runes.get(i).id());
		}
		this.entityData.set(RUNES, builder.toString());
	}

	/**
	 * Splits the stored string back into forces and drops any id that SigilForce.byId does not
	 * resolve, so the result can be shorter than the list that was set.
	 */
	public List<SigilForce> getRunes() {
		List<SigilForce> runes = new ArrayList<>();
		String data = this.entityData.get(RUNES);
		if (data == null || data.isEmpty()) {
			return runes;
		}
		for (String id : data.split(",")) {
			SigilForce force = SigilForce.byId(id);
			if (force != null) {
				runes.add(force);
			}
		}
		return runes;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(RUNES, "");
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distanceSq) {
		// 25600 is 160 squared, so the entity is drawn within 160 blocks.
		return distanceSq < 25600.0D;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Every hit is refused here, and false tells the caller that no damage was taken.
		return false;
	}
}
