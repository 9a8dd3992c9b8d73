/*
 * Tests a three-torch night rite on a stone platform rebuilt before each test at x 300000. The
 * first test places a triangle of torches around the player and ticks until Strength appears. It
 * then checks the health drain, the buff, the possessed flag, the heal and that the torches are
 * gone. The second test reads the client-side rite view through stage() while it changes night,
 * possession and the player's position. Both tests drive the shared game fixture from GameTest,
 * and day() puts the clock back afterwards.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.client.RiteState;
import com.melvinia.network.RitePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class J30TorchRiteTest extends GameTest {
    /**
     * Arena x origin, well away from the 310000 and 320000 areas the class and empowered tests
     * use, so their blocks never overlap.
     */
    static final int X = 300_000;

    @BeforeEach
    void clear() {
        game.player.setHealth(game.player.getMaxHealth());
        game.player.getInventory().clearContent();
        game.player.setShiftKeyDown(false);
        game.player.removeAllEffects();
        ((PlayerDataAccessor) game.player).melvinia$setPossessed(false);
        // Rebuilds a 17 by 17 area: stone at y 64 and air from y 65 to 67, which removes torches
        // left by an earlier test so the scans below count only new ones.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) for (int y = 64; y < 68; y++)
            game.level.setBlockAndUpdate(new BlockPos(X + x, y, z), (y == 64 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
    }

    @AfterEach
    void day() {
        // Both tests switch to night (14000); restoring 6000 keeps later tests from starting at
        // night, when a leftover torch layout could start the rite.
        game.level.getLevelData().setDayTime(6_000);
    }

    static void placeTorch(int dx, int dz) {
        // The click targets the stone at y 64, so the torch itself stands at y 65, where the tests
        // look for it.
        NumenTest.click(new ItemStack(Items.TORCH), new BlockPos(X + dx, 64, dz));
    }

    @Test
    void threeTorchesAtNightInitiateThePlayerInside() {
        game.level.getLevelData().setDayTime(14_000);
        // Torch block centres at (0.5,0.5), (4.5,0.5) and (2.5,3.5) have their centroid at
        // (2.5,1.5), so the player stands in the middle of the triangle.
        game.player.teleportTo(X + 2.5, 65, 1.5);
        placeTorch(0, 0);
        placeTorch(4, 0);
        placeTorch(2, 3);
        assertTrue(game.level.getBlockState(new BlockPos(X + 2, 65, 3)).is(Blocks.TORCH));
        // Health is topped up right before measuring, so the minimum recorded comes only from the
        // rite's drain.
        game.player.setHealth(game.player.getMaxHealth());
        float lowest = game.player.getHealth();
        // Runs at most 600 ticks and stops as soon as Strength is applied, keeping the lowest
        // health seen on the way.
        for (int t = 0; t < 600 && !game.player.hasEffect(MobEffects.STRENGTH); t++) {
            game.tick(1);
            lowest = Math.min(lowest, game.player.getHealth());
        }
        // 1f is one half-heart: the drain must reach that floor and go no lower.
        assertEquals(1f, lowest, "drained to one heart-half in the rite");
        assertEquals(1, game.player.getEffect(MobEffects.STRENGTH).getAmplifier());
        assertTrue(((PlayerDataAccessor) game.player).melvinia$isPossessed());
        assertEquals(game.player.getMaxHealth(), game.player.getHealth());
        int torches = 0;
        // Scans the whole torch layer (y 65) of the arena, so a torch moved anywhere inside it
        // would still be counted.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++)
            if (game.level.getBlockState(new BlockPos(X + x, 65, z)).is(Blocks.TORCH)) torches++;
        assertEquals(0, torches, "the torches are consumed");
    }

    static byte stage() {
        RitePayload view = RiteState.get();
        // Reads the client copy of the rite; null means nothing is shown and counts as stage 0.
        return view == null ? 0 : view.stage();
    }

    @Test
    void theRiteNeedsNightAnUninitiatedPlayerAndSomeoneInside() {
        placeTorch(0, 0);
        placeTorch(4, 0);
        placeTorch(2, 3);
        game.player.teleportTo(X - 1.5, 65, 0.5); // beside the triangle, not in it
        ((PlayerDataAccessor) game.player).melvinia$setPossessed(true);
        game.level.getLevelData().setDayTime(14_000);
        game.tick(8);
        assertEquals(0, stage(), "an initiated player is not guided");
        ((PlayerDataAccessor) game.player).melvinia$setPossessed(false);
        game.level.getLevelData().setDayTime(6_000);
        game.tick(8);
        assertEquals(0, stage(), "nor anyone by day");
        game.level.getLevelData().setDayTime(14_000);
        // 4 + 76 + 80 + 8 = 168 ticks at night, enough for the figure to pass through to stage 4
        // with nobody inside.
        game.tick(4 + 76 + 80 + 8);
        assertEquals(4, stage(), "settled, inscribed, awaiting someone inside");

        double cx = 0, cz = 0;
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++)
            if (game.level.getBlockState(new BlockPos(X + x, 65, z)).is(Blocks.TORCH)) { cx += (X + x + 0.5) / 3; cz += (z + 0.5) / 3; }
        game.player.teleportTo(cx, 65, cz);
        game.tick(30);
        assertEquals(5, stage());
        // Frozen ticks are how the rite is seen to hold the player in place.
        assertTrue(game.player.getTicksFrozen() > 0, "the rite holds the player");
        game.player.teleportTo(X - 1.5, 65, 0.5);
        game.tick(8);
        assertEquals(4, stage(), "stepping out returns the figure to waiting");
        assertEquals(0, game.player.getTicksFrozen());
        // 23500 is just before the day starts, and the rite ends at stage 6 without possessing the
        // player.
        game.level.getLevelData().setDayTime(23_500);
        game.tick(8);
        assertEquals(6, stage(), "daybreak dissolves it");
        assertFalse(((PlayerDataAccessor) game.player).melvinia$isPossessed());
    }
}
