package com.melvinia.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Who counts as one side.
 *
 * <p>Builds on vanilla's {@code isAlliedTo}, adding ownership: an owned
 * entity is allied to its owner, and wild mobs spare one another.
 */
public final class Allies {

    private Allies() {}

    /**
     * Whether the candidate is the actor itself, owned by the actor,
     * or allied to it by vanilla's rules.
     */
    public static boolean isAllyOf(LivingEntity actor, Entity candidate) {
        // This identity check makes the actor always its own ally, before ownership or teams are
        // consulted.
        if (candidate == actor) return true;
        if (candidate instanceof OwnableEntity ownable) {
            // The owner reference is null for an unowned entity. Comparing UUIDs matches without
            // looking up the owner entity.
            if (ownable.getOwnerReference() != null
                    && actor.getUUID().equals(ownable.getOwnerReference().getUUID())) return true;
        }
        return actor.isAlliedTo(candidate);
    }

    /**
     * Whether an area effect from the caster leaves the candidate
     * untouched: allies are spared, and a wild caster spares everything
     * not on the players' side.
     */
    public static boolean effectSpares(LivingEntity caster, Entity candidate) {
        // A wild caster spares other wild mobs and hits only players and owned entities. A player
        // or owned caster spares only its allies.
        return isAllyOf(caster, candidate)
                || (isWild(caster) && !isPlayersSide(candidate));
    }

    /** Whether this one is neither a player nor owned. */
    public static boolean isWild(LivingEntity entity) {
        // For any living entity this is exactly the negation of isPlayersSide.
        return !(entity instanceof Player)
                && !(entity instanceof OwnableEntity ownable && ownable.getOwnerReference() != null);
    }

    /** Whether this one is a player or owned by someone. */
    public static boolean isPlayersSide(Entity entity) {
        return entity instanceof Player
                || entity instanceof OwnableEntity ownable && ownable.getOwnerReference() != null;
    }

    /**
     * A projectile passes through allies of its shooter and, for an
     * owned shooter, allies of the shooter's owner.
     */
    public static boolean projectileSkips(LivingEntity shooter, Entity candidate) {
        if (isAllyOf(shooter, candidate)) return true;
        if (shooter instanceof OwnableEntity ownable) {
            // If getOwner gives null, only the shooter's own allies are skipped.
            LivingEntity owner = ownable.getOwner();
            // The owner counts as its own ally, so an owned shooter's projectiles pass through the
            // owner too.
            if (owner != null && isAllyOf(owner, candidate)) return true;
        }
        return false;
    }
}
