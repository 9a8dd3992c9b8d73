// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// A cart: breaks (dropping its item) once it has taken 40 damage.
public abstract class AbstractMinecart extends Entity {
    private float damage;

    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected double getMaxSpeed(ServerLevel level) {
        return isInWater() ? 0.2 : 0.4;
    }

    protected abstract Item getDropItem();

    public ItemStack getPickResult() {
        return new ItemStack(getDropItem());
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        // Damage never wears off here, and a creative player's hit does not break the cart at
        // once, unlike the game.
        damage += amount * 10.0F;
        if (damage > 40.0F) destroy(level, source);
        return true;
    }

    protected void destroy(ServerLevel level, DamageSource source) {
        kill(level);
        spawnAtLocation(level, new ItemStack(getDropItem()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }
}
