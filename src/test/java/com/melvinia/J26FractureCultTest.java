/*
 * Tests the fracture core, which at night raises a cult of mobs around the block above it. Members
 * are found by their fr_role_ entity tags within 20 blocks of that centre. The first test checks
 * the roster and the dormant members, which have AI off. It then checks that a hit wakes them,
 * that a zealot drops glow ink, and that killing the prophet calls one shade. The second test
 * checks that the core stays shut by day and opens once per night. It also checks that a woken
 * member returns to its spot after 200 disengaged ticks. Each test ends by setting the day time
 * back to 6000.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.entity.ShadeEntity;
import com.melvinia.item.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class J26FractureCultTest extends GameTest {
    static final int X = 260_000;

    @BeforeEach
    void clear() {
        game.player.setHealth(game.player.getMaxHealth());
        game.player.getInventory().clearContent();
        game.player.teleportTo(X + 0.5, 65, 12.5);
    }

    @AfterEach
    void day() {
        // Puts the clock back to daytime, so a later test does not start inside a night.
        game.level.getLevelData().setDayTime(6_000);
    }

    /**
     * Returns the living mobs within 20 blocks of the centre that carry the tag for the given
     * role.
     */
    static List<Mob> cult(BlockPos at, String role) {
        return game.level.getEntitiesOfClass(Mob.class, new AABB(at).inflate(20),
                m -> m.isAlive() && m.entityTags().contains("fr_role_" + role));
    }

    static void killByPlayer(Mob mob) {
        // Deals 10,000 damage from a player-attack source, so the death is credited to the player
        // and any mob is killed at once.
        mob.hurtServer(game.level, game.level.damageSources().playerAttack(game.player), 10_000f);
    }

    @Test
    void coreOpensAtNightCultWakesLootsAndCallsTheShade() {
        BlockPos core = new BlockPos(X, 64, 0);
        game.level.setBlockAndUpdate(core, ModBlocks.FRACTURE_CORE.defaultBlockState());
        // Time 14,000 is night. The 41 ticks give the core its chance to open and spawn the cult.
        game.level.getLevelData().setDayTime(14_000);
        game.tick(41);
        BlockPos centre = core.above();
        assertEquals(1, cult(centre, "prophet").size());
        assertEquals(5, cult(centre, "initiate").size());
        Mob zealot = cult(centre, "zealot").get(0), acolyte = cult(centre, "acolyte").get(0);
        assertTrue(zealot.isNoAi(), "the cult stands dormant");

        // The acolyte is hit, but the zealot is checked, so a hit on the outer ring wakes the
        // zealots too.
        game.player.attack(acolyte); // a hit on the outer ring wakes the zealots and acolytes
        assertFalse(zealot.isNoAi());
        assertEquals(game.player, zealot.getTarget());
        killByPlayer(zealot);
        assertFalse(game.level.getEntitiesOfClass(ItemEntity.class, zealot.getBoundingBox().inflate(2),
                e -> e.getItem().is(ModItems.GLOW_INK)).isEmpty(), "a zealot drops glow ink");

        Mob prophet = cult(centre, "prophet").get(0);
        killByPlayer(prophet);
        List<ShadeEntity> shades = game.level.getEntitiesOfClass(ShadeEntity.class, new AABB(centre).inflate(20), ShadeEntity::isAlive);
        assertEquals(1, shades.size());
        shades.get(0).discard();
        // Removes whatever cult members are left by their shared fracture_cult tag, so they do not
        // leak into the next test.
        game.level.getEntitiesOfClass(Mob.class, new AABB(centre).inflate(20), m -> m.entityTags().contains("fracture_cult")).forEach(Mob::discard);
    }

    @Test
    void coreOpensOncePerNightAndTheWokenReturnWhenDisengaged() {
        BlockPos core = new BlockPos(X + 100, 64, 0), centre = core.above();
        game.player.teleportTo(X + 100.5, 65, 12.5);
        game.level.setBlockAndUpdate(core, ModBlocks.FRACTURE_CORE.defaultBlockState());
        // Finds the start of the next day. For example, time 30,500 gives 30,500 − 6,500 + 24,000
        // = 48,000, so day + 6,000 is midday and day + 14,000 is night.
        long day = game.level.getDayTime() - game.level.getDayTime() % 24_000 + 24_000;
        game.level.getLevelData().setDayTime(day + 6_000);
        game.tick(41);
        assertTrue(cult(centre, "prophet").isEmpty(), "no fracture by day");
        game.level.getLevelData().setDayTime(day + 14_000);
        game.tick(41);
        assertEquals(1, cult(centre, "prophet").size());

        Mob zealot = cult(centre, "zealot").get(0);
        // Records the zealot's dormant spot, which is where it must be put back when recalled.
        double anchorX = zealot.getX(), anchorZ = zealot.getZ();
        game.tick(20);
        game.player.attack(zealot);
        assertFalse(zealot.isNoAi());
        // Moves the woken zealot five blocks off its spot. The creative player cannot count as its
        // target, so its disengaged time starts counting.
        zealot.setPos(anchorX + 5, 65, anchorZ);
        game.player.setGameMode(GameType.CREATIVE); // a creative target does not hold it
        game.tick(190);
        assertFalse(zealot.isNoAi(), "still out before 200 disengaged ticks");
        // After 190 + 15 = 205 ticks, past the 200-tick limit, the zealot must be dormant again at
        // its recorded x.
        game.tick(15);
        game.player.setGameMode(GameType.SURVIVAL);
        assertTrue(zealot.isNoAi(), "recalled to the circle");
        assertEquals(anchorX, zealot.getX(), 1e-6);

        // Kills every role and removes any shade. The 81 ticks that follow must not bring a second
        // cult in the same night.
        for (String role : new String[] {"zealot", "acolyte", "initiate", "prophet"}) cult(centre, role).forEach(J26FractureCultTest::killByPlayer);
        game.level.getEntitiesOfClass(ShadeEntity.class, new AABB(centre).inflate(30), e -> true).forEach(ShadeEntity::discard);
        game.tick(81);
        assertTrue(cult(centre, "prophet").isEmpty(), "one fracture a night");
        // A day then a night on the following day: the core must open once more.
        game.level.getLevelData().setDayTime(day + 24_000 + 6_000);
        game.tick(41);
        game.level.getLevelData().setDayTime(day + 24_000 + 14_000);
        game.tick(41);
        assertEquals(1, cult(centre, "prophet").size(), "the next night it opens again");
    }
}
