// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class SpellcasterIllager extends Monster {
    private static final EntityDataAccessor<Byte> DATA_SPELL_CASTING_ID = SynchedEntityData.defineId(SpellcasterIllager.class, EntityDataSerializers.BYTE);

    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SPELL_CASTING_ID, (byte) 0);
    }

    public boolean isCastingSpell() {
        return entityData.get(DATA_SPELL_CASTING_ID) > 0;
    }

    // Client side: the spell swirl while casting.
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() && isCastingSpell()) {
            // One particle of one fixed colour above the head, while the game spawns two at the
            // hands, coloured by the spell being cast.
            level().addParticle(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0.4F, 0.3F, 0.35F), getX(), getY() + 1.8, getZ(), 0.0, 0.0, 0.0);
        }
    }
}
