package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.fracture.FractureManager;
import com.melvinia.network.SigilDiscoverySyncPayload;
import com.melvinia.sigil.PlayerDiscoveredSigils;
import com.melvinia.sigil.SigilPatternManager;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J06: /melvinia discoverall (every sigil to the caller, synced to its client) and /melvinia fracture at the nearest fracture site (event/ModServerEvents). */
class J06MelviniaCommandsTest extends GameTest {

    @Test
    void discoverAllGrantsEverySigilAndFractureOpensAtTheNearestSite() {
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

            // A fracture site placed by hand on ground (two blocks deep, so nothing is filled down under it) holds its core in the
            // surface at the middle of the player's chunk; the fracture opens above it.
            BlockPos core = new BlockPos(60_007, 63, 7);
            for (BlockPos f : BlockPos.betweenClosed(core.offset(-8, -1, -8), core.offset(8, 0, 8)))
                game.level.setBlock(f.immutable(), Blocks.STONE.defaultBlockState(), 2);
            assertEquals(1, commands.performPrefixedCommand(Joins.source(p, 2), "/place structure melvinia:fracture_site"));
            assertTrue(game.level.getBlockState(core).is(ModBlocks.FRACTURE_CORE));
            assertEquals(1, commands.performPrefixedCommand(Joins.source(p, 2), "/melvinia fracture"));
            assertTrue(Joins.said(p, "Fracture torn open on the nearest fracture_site."));
            assertTrue(FractureManager.hasActiveAt(game.level, core.above()));
            game.tick(1); // the fracture opens: its cult goes, the core too, so nothing of it stays in the shared level
            game.level.getEntitiesOfClass(Mob.class, new AABB(core).inflate(20), m -> m.entityTags().contains("fracture_cult")).forEach(Mob::discard);
            game.level.removeBlock(core, false);

            // Far from any site (more than 100 chunks) none is found.
            p.teleportTo(60_000 + 16 * 101 + 0.5, 64, 0.5);
            assertEquals(0, commands.performPrefixedCommand(Joins.source(p, 2), "/melvinia fracture"));
            assertTrue(Joins.said(p, "No fracture_site structure found within range."));
        } finally {
            Joins.leave(p);
        }
    }
}
