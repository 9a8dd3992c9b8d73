/*
 * Tests minions raised by the player's NECROMANCY and ELEMENTALIST attributes. Each kill uses a
 * one-health mob and a 20-tick wait, so the hit lands and can raise a minion from the victim.
 * Minions are counted through the ManagedMinion owner UUID. The tests check a quota of four raised
 * minions with the oldest dismissed, five elementals, minions taking up the owner's target, owners
 * unable to hurt their own minions, dead minions freeing their place, skeletons rising as skeleton
 * minions, wardens never rising, and a summon stamp tripling experience. Each test gets a fresh
 * stone floor and ends with both attributes back at zero.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.entity.SummonStamps;
import com.melvinia.entity.minion.ElementalEntity;
import com.melvinia.entity.minion.SkeletonMinionEntity;
import com.melvinia.entity.minion.ManagedMinion;
import com.melvinia.entity.minion.ZombieMinionEntity;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class J28MinionsTest extends GameTest {
    static final int X = 280_000;

    @BeforeEach
    void clear() {
        game.player.setHealth(game.player.getMaxHealth());
        game.player.getInventory().clearContent();
        game.player.teleportTo(X + 0.5, 65, 0.5);
        // Lays a 13 × 13 stone floor (−6 to 6 on each side) at y 64 under the player.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++)
            game.level.setBlockAndUpdate(new BlockPos(X + x, 64, z), Blocks.STONE.defaultBlockState());
    }

    @AfterEach
    void stats() {
        game.player.getAttribute(ModAttributes.NECROMANCY).setBaseValue(0);
        game.player.getAttribute(ModAttributes.ELEMENTALIST).setBaseValue(0);
    }

    static <T extends Mob> T spawn(EntityType<T> type, double dx, float health) {
        // Victims stand in a row at z 2.5, two blocks south of the player, with dx setting their
        // place along x. Health is set before the mob joins the level.
        T mob = type.create(game.level, EntitySpawnReason.MOB_SUMMONED);
        mob.setPos(X + 0.5 + dx, 65, 2.5);
        mob.setHealth(health);
        game.level.addFreshEntity(mob);
        return mob;
    }

    static <T> List<T> mine(Class<T> type) {
        // Counts only living mobs in a 40 × 30 × 40 box that match the type, are ManagedMinion,
        // and name this player as owner. mine(Mob.class) therefore returns every minion the player
        // owns there.
        return game.level.getEntitiesOfClass(Mob.class, new AABB(X - 20, 50, -20, X + 20, 80, 20), m -> m.isAlive() && type.isInstance(m)
                && m instanceof ManagedMinion mm && game.player.getUUID().equals(mm.summonOwner()))
                .stream().map(type::cast).collect(Collectors.toList());
    }

    @Test
    void necromancyAndElementalistMinionsKeepTheirQuotas() {
        game.player.getAttribute(ModAttributes.NECROMANCY).setBaseValue(1.0);
        game.player.getAttribute(ModAttributes.ELEMENTALIST).setBaseValue(1.0);
        ZombieMinionEntity first = null;
        // Six zombie kills at dx −3 through 2. The first minion is captured right after the first
        // kill, so its dismissal can be checked.
        for (int i = 0; i < 6; i++) {
            kill(EntityTypes.ZOMBIE, i - 3);
            if (first == null) first = mine(ZombieMinionEntity.class).get(0);
        }
        assertEquals(4, mine(ZombieMinionEntity.class).size(), "six kills raise six, the oldest two are dismissed");
        assertFalse(first.isAlive());
        assertEquals(5, mine(ElementalEntity.class).size(), "one elemental per element");

        // The wolf gets 1000 max health so it survives the hit. The 20 ticks let the swing
        // recharge first.
        Mob wolf = spawn(EntityTypes.WOLF, 4, 1f);
        wolf.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        wolf.setHealth(1000);
        game.tick(20);
        game.player.attack(wolf);
        game.tick(2);
        assertTrue(mine(ZombieMinionEntity.class).stream().allMatch(m -> m.getTarget() == wolf), "minions take up what their owner hit");
    }

    /** After a full swing's wait, a fresh one-health mob is struck down by the player. */
    static Mob kill(EntityType<? extends Mob> type, double dx, String... tags) {
        game.tick(20);
        Mob victim = spawn(type, dx, 1f);
        for (String tag : tags) victim.addTag(tag);
        game.player.attack(victim);
        // Every caller relies on the victim dying from this one hit, since only a kill can raise a
        // minion.
        assertFalse(victim.isAlive());
        return victim;
    }

    static int orbs(Mob at) {
        // Sums the experience values within two blocks of the mob and discards those orbs, so a
        // later count never sees them twice.
        return game.level.getEntitiesOfClass(ExperienceOrb.class, at.getBoundingBox().inflate(2), e -> true).stream()
                .mapToInt(o -> { o.discard(); return o.getValue(); }).sum();
    }

    @Test
    void quotasCountOnlyTheLivingAndSummonStampsPayAtDeath() {
        // Starts from no owned minions, so the counts below begin at zero.
        mine(Mob.class).forEach(Mob::discard); // minions left by another test
        game.player.getAttribute(ModAttributes.NECROMANCY).setBaseValue(1.0);
        kill(EntityTypes.ZOMBIE, -3);
        kill(EntityTypes.ZOMBIE, -2);
        List<ZombieMinionEntity> two = mine(ZombieMinionEntity.class);
        Mob first = two.get(0), second = two.get(1);
        game.tick(20);
        // A full swing at the player's own minion must leave its health at maximum.
        game.player.attack(first);
        assertEquals(first.getMaxHealth(), first.getHealth(), "the owner cannot hurt its own minion");
        second.kill(game.level);
        // One living minion plus three new ones makes four, within the quota, so the first minion
        // survives.
        for (int i = 0; i < 3; i++) kill(EntityTypes.ZOMBIE, i);
        assertTrue(first.isAlive(), "a dead minion frees its place: nobody is dismissed");
        assertEquals(4, mine(ZombieMinionEntity.class).size());
        // The skeleton kill raises a fifth minion, which pushes out the oldest.
        kill(EntityTypes.SKELETON, 3);
        assertEquals(1, mine(SkeletonMinionEntity.class).size(), "a skeleton rises as a skeleton");
        assertFalse(first.isAlive(), "now the oldest goes");
        kill(EntityTypes.WARDEN, 4);
        assertEquals(4, mine(Mob.class).size(), "a warden is never raised, nobody is dismissed");
        game.player.getAttribute(ModAttributes.NECROMANCY).setBaseValue(0);

        mine(Mob.class).forEach(Mob::discard);
        // Clears all orbs in the area, so the base figure counts only the plain zombie's drop.
        game.level.getEntitiesOfClass(ExperienceOrb.class, new AABB(X - 20, 50, -20, X + 20, 80, 20), e -> true).forEach(ExperienceOrb::discard);
        int base = orbs(kill(EntityTypes.ZOMBIE, -4));
        // a summon whose experience dial stood at 3 pays three times the experience
        assertEquals(3 * base, orbs(kill(EntityTypes.ZOMBIE, 5, SummonStamps.MARK, "melvinia.xp:3.0")));
    }
}
