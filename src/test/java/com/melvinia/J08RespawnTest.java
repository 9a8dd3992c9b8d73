/*
 * Kills a joined player after setting its data through the accessor and respawns it through the
 * player list, which returns a new ServerPlayer. Each field set on the old body must be readable
 * from the new one at once, while the pending emeralds arrive only after two ticks.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.access.PlayerDataAccessor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J08: after a death the new body carries the player's data, and what a rift owed it arrives once it stands again. */
class J08RespawnTest extends GameTest {

    @Test
    void theNewBodyKeepsThePlayersDataAndGetsTheOwedLootAfterwards() {
        // body starts as old so finally has a player to leave even if respawn throws.
        ServerPlayer old = Joins.join("J08", 80_000), body = old;
        try {
            var data = (PlayerDataAccessor) old;
            data.melvinia$setDissolutionUnlocked(true);
            data.melvinia$setDissolutionUsesToday(2);
            data.melvinia$setRiftHighestCleared(7);
            data.melvinia$addDiscoveredSigil("melvinia:j08");
            data.melvinia$addPendingRiftLoot(new ItemStack(Items.EMERALD, 3));

            old.kill(game.level);
            assertFalse(old.isAlive());
            body = game.server.getPlayerList().respawn(old, false, Entity.RemovalReason.KILLED);
            assertNotSame(old, body);
            var now = (PlayerDataAccessor) body;
            assertTrue(now.melvinia$isDissolutionUnlocked());
            assertEquals(2, now.melvinia$getDissolutionUsesToday());
            assertEquals(7, now.melvinia$getRiftHighestCleared());
            assertTrue(now.melvinia$getDiscoveredSigils().contains("melvinia:j08"));
            // Delivery is not part of respawn itself, so nothing has been given yet.
            assertEquals(0, Rifts.count(body, Items.EMERALD), "not before the new body is in place");

            game.tick(2);
            assertEquals(3, Rifts.count(body, Items.EMERALD));
            // One stack of three emeralds counts as 1 items in the message.
            assertTrue(Joins.said(body, "Your rift rewards have been delivered! (1 items)"));
            assertTrue(now.melvinia$getPendingRiftLoot().isEmpty());
        } finally {
            Joins.leave(body);
        }
    }
}
