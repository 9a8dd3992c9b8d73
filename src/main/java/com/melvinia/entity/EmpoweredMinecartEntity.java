/*
 * Minecart whose top speed is the base speed multiplied by one plus a speed level capped at 10.
 * The level is written to and read from save data and copied onto the item stack it drops or gives
 * on pick, so it survives being broken and placed again. Loading raises a missing or zero level to
 * 1.
 */
package com.melvinia.entity;

import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class EmpoweredMinecartEntity extends Minecart {
    private static final String NBT_SPEED_LEVEL = "SpeedLevel";
    private static final int MAX_SPEED_LEVEL = 10;
    private int speedLevel = 1;

    public EmpoweredMinecartEntity(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Sets the old position to the spawn point too, so the first movement does not interpolate
     * from the origin; the level is capped at MAX_SPEED_LEVEL.
     */
    public EmpoweredMinecartEntity(Level level, double x, double y, double z, int speedLevel) {
        super(ModEntities.EMPOWERED_MINECART, level);
        this.setPos(x, y, z);
        this.xo = x; this.yo = y; this.zo = z;
        this.speedLevel = Math.min(speedLevel, MAX_SPEED_LEVEL);
    }

    @Override
    protected double getMaxSpeed(ServerLevel level) {
        double base = super.getMaxSpeed(level);
        // Level 1 doubles the base speed; level 10 gives eleven times it.
        return base * (1 + speedLevel);
    }

    @Override
    protected Item getDropItem() { return ModItems.EMPOWERED_MINECART; }

    @Override
    public ItemStack getPickResult() {
        ItemStack stack = new ItemStack(ModItems.EMPOWERED_MINECART);
        stack.set(ModComponents.MINECART_SPEED_LEVEL, speedLevel);
        return stack;
    }

    @Override
    protected void destroy(ServerLevel level, DamageSource source) {
        // The cart is killed first; a drop is made only when the entity drops game rule is on, and
        // it carries the speed level and any custom name.
        this.kill(level);
        if (level.getGameRules().get(GameRules.ENTITY_DROPS)) {
            ItemStack drop = new ItemStack(ModItems.EMPOWERED_MINECART);
            drop.set(ModComponents.MINECART_SPEED_LEVEL, speedLevel);
            if (this.getCustomName() != null) drop.set(DataComponents.CUSTOM_NAME, this.getCustomName());
            this.spawnAtLocation(level, drop);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        super.readAdditionalSaveData(view);
        // A missing key reads as 0 and is raised to 1, so loaded carts always have level 1–10.
        speedLevel = Math.min(view.getIntOr(NBT_SPEED_LEVEL, 0), MAX_SPEED_LEVEL);
        if (speedLevel < 1) speedLevel = 1;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        super.addAdditionalSaveData(view);
        view.putInt(NBT_SPEED_LEVEL, speedLevel);
    }
}
