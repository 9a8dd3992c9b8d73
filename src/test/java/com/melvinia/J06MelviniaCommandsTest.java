package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.network.SigilDiscoverySyncPayload;
import com.melvinia.sigil.PlayerDiscoveredSigils;
import com.melvinia.sigil.SigilPatternManager;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** J06: /melvinia discoverall (every sigil to the caller, synced to its client) and /melvinia fracture (event/ModServerEvents). */
class J06MelviniaCommandsTest extends GameTest {

    @Test
    void discoverAllGrantsEverySigilAndFractureLooksForASite() {
        var p = Joins.join("J06", 60_000);
        try {
            var commands = game.server.getCommands();
            assertEquals(0, commands.performPrefixedCommand(Joins.source(p, 0), "/melvinia discoverall"));
            assertTrue(PlayerDiscoveredSigils.get(p).isEmpty());

            var ids = Set.copyOf(SigilPatternManager.INSTANCE.orderedIds());
            assertFalse(ids.isEmpty());
            p.connection.getUnsentPackets().clear();
            assertEquals(ids.size(), commands.performPrefixedCommand(Joins.source(p, 2), "/melvinia discoverall"));
            assertTrue(Joins.said(p, "Discovered all " + ids.size() + " sigils."));
            assertEquals(ids, PlayerDiscoveredSigils.get(p));
            var sync = Joins.sent(p, SigilDiscoverySyncPayload.ID, SigilDiscoverySyncPayload.CODEC).getLast();
            assertEquals(ids, sync.masks().entrySet().stream().filter(e -> e.getValue() == PlayerDiscoveredSigils.FULL_MASK)
                    .map(e -> e.getKey()).collect(Collectors.toSet()), "the client is told at once");

            // The shipped fracture_sites tag names no structure, so no site is ever found.
            assertEquals(0, commands.performPrefixedCommand(Joins.source(p, 2), "/melvinia fracture"));
            assertTrue(Joins.said(p, "No fracture_site structure found within range."));
        } finally {
            Joins.leave(p);
        }
    }
}
