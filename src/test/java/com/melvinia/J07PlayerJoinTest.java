/*
 * Joins a fresh player and checks the join packets, the single starter guide with its message, and
 * that the initiated advancement is not yet done. It then sets player data through the accessor,
 * leaves so the server saves it, and joins again under the same name. The data read back sets the
 * handbook flag, delivers the pending rift loot and grants the advancement, and no second guide is
 * given.
 */
package com.melvinia;

import static com.melvinia.Rifts.count;
import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.item.ModItems;
import com.melvinia.network.HandbookSyncPayload;
import java.util.List;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J07: a player joining is sent its state and the tables, gets the starter guide once, and on a later visit what it is owed. */
class J07PlayerJoinTest extends GameTest {
    static final List<String> ON_JOIN = List.of("sunstone_light", "rift_loot_preview", "tuning_sync", "gem_sync",
            "ink_potency_sync", "cauldron_drop_sync", "class_data_sync", "rift_data_sync", "ore_sight_sync", "price_list",
            "handbook_sync", "sigil_discovery_sync", "discovery_sync");

    @Test
    void aFreshPlayerIsSentItsStateAndGiftsAndLaterWhatItIsOwed() throws InterruptedException {
        // price_list is among the join packets, so the test waits for that table before anyone
        // joins.
        J21NumenPricesTest.awaitTable(null); // the server's first price list, built off-thread and installed on a tick
        // Looked up through the loaded language, so the check follows whatever the translation
        // says.
        String given = Language.getInstance().getOrDefault("message.melvinia.guidebook_given");
        var initiated = game.server.getAdvancements().get(Identifier.fromNamespaceAndPath("melvinia", "book/initiated"));
        assertNotNull(initiated);
        // back stays null until the rejoin; finally leaves whichever of the two is current.
        ServerPlayer p = Joins.join("J07", 70_000), back = null;
        try {
            assertTrue(Joins.sent(p).containsAll(ON_JOIN), Joins.sent(p).toString());
            assertFalse(Joins.sent(p, HandbookSyncPayload.ID, HandbookSyncPayload.CODEC).getLast().dissolutionUnlocked());
            assertEquals(1, count(p, ModItems.STARTER_GUIDE));
            assertTrue(Joins.said(p, given));
            assertFalse(Joins.said(p, "rift rewards"));
            assertFalse(p.getAdvancements().getOrStartProgress(initiated).isDone());

            // Before the next visit the player was initiated, unlocked dissolution and is owed a rift's loot.
            var data = (PlayerDataAccessor) p;
            data.melvinia$setPossessed(true);
            data.melvinia$setDissolutionUnlocked(true);
            data.melvinia$addPendingRiftLoot(new ItemStack(Items.DIAMOND, 2));
            data.melvinia$addDiscoveredSigil("melvinia:j07");
            Joins.leave(p); // the server saves it
            // Same name and position as before, so the data saved on leaving is the data read.
            back = Joins.join("J07", 70_000); // and reads it back

            assertTrue(Joins.sent(back).containsAll(ON_JOIN));
            assertTrue(Joins.sent(back, HandbookSyncPayload.ID, HandbookSyncPayload.CODEC).getLast().dissolutionUnlocked());
            assertEquals(2, count(back, Items.DIAMOND));
            // The count is of stacks: one stack of two diamonds reads as 1 items.
            assertTrue(Joins.said(back, "Your rift rewards have been delivered! (1 items)"));
            assertTrue(((PlayerDataAccessor) back).melvinia$getPendingRiftLoot().isEmpty());
            assertTrue(((PlayerDataAccessor) back).melvinia$hasDiscoveredSigil("melvinia:j07"));
            // Not done on the first join; the possessed flag set before the save grants it on this
            // one.
            assertTrue(back.getAdvancements().getOrStartProgress(initiated).isDone());
            assertEquals(1, count(back, ModItems.STARTER_GUIDE), "the guide it kept, no second one");
            assertFalse(Joins.said(back, given));
        } finally {
            Joins.leave(back != null ? back : p);
        }
    }
}
