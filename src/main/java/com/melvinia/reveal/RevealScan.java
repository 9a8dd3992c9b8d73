package com.melvinia.reveal;

import com.melvinia.numen.Numen;
import com.melvinia.value.DrainPool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Scans of a level around a centre point. */
public final class RevealScan {
    private RevealScan() {}

    /** Per-scan caps; the readings take the nearest first. */
    public static final int MAX_READINGS = 96;

    public static final int MAX_WORTHS = 24;

    /** One scanned mob: live energy plus capacity. */
    public record MobReading(int entityId, float energy, float capacity) {}

    /** One scanned numen-bearing item stack; values are total-for-count so the hitbox prices what is actually there. */
    public record ItemWorth(int entityId, float value) {}

    /** Every alive, non-spectator entity other than exclude within radius of centre that passes the filter. */
    public static List<Entity> entitiesNear(
            Level level, Vec3 center, double radius, @Nullable Entity exclude, Predicate<Entity> type) {
        // The box only narrows the query; the squared-distance test cuts it to a sphere.
        double maxSq = radius * radius;
        AABB box = AABB.ofSize(center, radius * 2.0, radius * 2.0, radius * 2.0);
        return level.getEntitiesOfClass(Entity.class, box, e ->
                e != exclude
                        && e.isAlive()
                        && !e.isSpectator()
                        && e.position().distanceToSqr(center) <= maxSq
                        && type.test(e));
    }

    /** Every alive, non-spectator living entity other than exclude within radius of centre. */
    public static List<LivingEntity> livingNear(
            Level level, Vec3 center, double radius, @Nullable Entity exclude) {
        double maxSq = radius * radius;
        AABB box = AABB.ofSize(center, radius * 2.0, radius * 2.0, radius * 2.0);
        return level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e != exclude
                        && e.isAlive()
                        && !e.isSpectator()
                        && e.position().distanceToSqr(center) <= maxSq);
    }

    /** Non-player mobs with a drain pool around centre (nearest {@link #MAX_READINGS} first). */
    public static List<MobReading> readEnergies(ServerLevel level, Vec3 center, double radius) {
        List<LivingEntity> mobs = livingNear(level, center, radius, null);
        // Sorted before capping, so the cap keeps the nearest MAX_READINGS.
        mobs.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(center)));
        List<MobReading> out = new ArrayList<>();
        for (LivingEntity mob : mobs) {
            if (mob instanceof Player) {
                continue; // players are not read
            }
            OptionalDouble capacity = DrainPool.capacity(mob);
            if (capacity.isEmpty()) {
                continue; // no drain pool
            }
            // Mobs whose pool cannot be read now are skipped, not reported as zero.
            OptionalDouble value = DrainPool.peek(mob, level);
            if (value.isEmpty()) {
                continue;
            }
            out.add(new MobReading(mob.getId(), (float) value.getAsDouble(), (float) capacity.getAsDouble()));
            if (out.size() >= MAX_READINGS) {
                break;
            }
        }
        return out;
    }

    /** Numen-bearing item stacks around centre, priced per stack total (nearest {@link #MAX_WORTHS} first). */
    public static List<ItemWorth> readItemWorths(ServerLevel level, Vec3 center, double radius) {
        double maxSq = radius * radius;
        AABB box = AABB.ofSize(center, radius * 2.0, radius * 2.0, radius * 2.0);
        List<ItemEntity> stacks = level.getEntitiesOfClass(ItemEntity.class, box,
                e -> e.isAlive() && e.position().distanceToSqr(center) <= maxSq);
        // Nearest first, so MAX_WORTHS keeps the closest stacks.
        stacks.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(center)));
        List<ItemWorth> out = new ArrayList<>();
        for (ItemEntity stack : stacks) {
            OptionalDouble unit = Numen.ofStack(stack.getItem());
            if (unit.isEmpty()) {
                continue;
            }
            // Unit value times count, e.g. 2.5 per item in a stack of 16 reads 40.
            out.add(new ItemWorth(stack.getId(), (float) (unit.getAsDouble() * stack.getItem().getCount())));
            if (out.size() >= MAX_WORTHS) {
                break;
            }
        }
        return out;
    }
}
