/*
 * Changes four saved stores in one world (a mined meteorite, a placed Empowered Door, a stone link
 * and a Kobalos meeting), runs /save-all and checks each store's file. It then builds up state
 * that lives only while the game runs, and checks that /stop clears it on the server and, a tick
 * later, on the client. It also checks that chunk unload events fire for both levels. Finally it
 * starts the game again on the same world folder and reads the four stores back. It runs last
 * because it stops the server that the other classes use.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.chalk.ChalkWeb;
import com.melvinia.client.ClientDiscoveryState;
import com.melvinia.data.EmpoweredDoorState;
import com.melvinia.entity.KobalosState;
import com.melvinia.fracture.FractureManager;
import com.melvinia.item.ModItems;
import com.melvinia.numen.PriceService;
import com.melvinia.reveal.TakenSites;
import com.melvinia.rift.RiftPlayerRegistry;
import com.melvinia.transport.NumenLedger;
import com.melvinia.util.KnownRecipes;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.ModLoading;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** J51: /save-all writes the stores the run changed; /stop empties the mod's server state, logs the client out and unloads every chunk; the next start reads the world back. */
@Order(Integer.MAX_VALUE) // after every other class: they expect the game as the first start left it (its first join, for one)
class J51StopSaveTest extends GameTest {
    /**
     * Each test class here keeps its own x column (510_000 here, 520_000 and 530_000 in the
     * others), so its blocks stay apart from theirs.
     */
    static final int X = 510_000;

    @Test
    void saveAllStopAndTheNextStart() throws Exception {
        J21NumenPricesTest.awaitTable(null);
        ServerLevel level = game.level;
        // Held before the stop because game.minecraft.level is null once the client has
        // disconnected, yet this old client level's chunks are still checked afterwards.
        ClientLevel clientLevel = game.minecraft.level;
        UUID player = game.player.getUUID();
        var console = game.server.createCommandSourceStack();

        // What the run changes: a meteorite mined (its site taken), an Empowered Door set down, two stones linked, the player met by the Kobalos director.
        NumenTest.reset(new BlockPos(X, 64, 4));
        // All four positions lie on one row at y 64, z 0: the meteorite at X, the door at X + 3
        // and the stones at X + 6 and X + 9. The door's chunk is the one later checked for chalk
        // and unloads.
        BlockPos meteorite = new BlockPos(X, 64, 0), door = new BlockPos(X + 3, 64, 0), a = new BlockPos(X + 6, 64, 0), b = a.east(3);
        level.setBlockAndUpdate(meteorite, ModBlocks.METEORITE.defaultBlockState());
        game.player.gameMode.destroyBlock(meteorite);
        // The door goes down by clicking its item on this stone, so the block under it has to be
        // set first.
        level.setBlockAndUpdate(door.below(), Blocks.STONE.defaultBlockState());
        NumenTest.click(new ItemStack(ModBlocks.EMPOWERED_DOOR), door.below());
        J17NumenStoneTest.stone(a);
        J17NumenStoneTest.stone(b);
        assertEquals("message.melvinia.link.created", J18StylusThreadsTest.link(new ItemStack(ModItems.STYLUS), a, b));
        long t = level.getGameTime();
        // Moves the clock to the last tick of the current day: for t = 30_500 it sets 30_500 -
        // 6_500 + 24_000 - 1 = 47_999, so the single tick below reaches 48_000.
        level.getLevelData().setGameTime(t - t % 24_000 + 24_000 - 1);
        game.tick(1); // the director's daily check
        long met = KobalosState.of(level).lastMet(player);
        // Long.MIN_VALUE is taken as "never met", so any other value shows that the daily check
        // recorded this player.
        assertNotEquals(Long.MIN_VALUE, met);

        assertEquals(1, game.server.getCommands().performPrefixedCommand(console, "/save-all"));
        // Each store must now exist on disk as data/melvinia/<name>.dat, and the store's name is
        // the failure message.
        Path data = ModLoading.worldFolder().resolve("data/melvinia");
        for (String store : List.of("taken_sites", "empowered_doors", "numen_ledger", "kobalos"))
            assertTrue(Files.exists(data.resolve(store + ".dat")), store);

        // What the stop empties: the client's discoveries, a running rift, an open fracture, the chalk web, the price service.
        J24SunstoneRevealTest.raise(new ItemStack(ModItems.SUNSTONE));
        var bone = new ItemEntity(level, X + 3.5, 65, 4.5, new ItemStack(Items.BONE)); // out of the player's pickup reach
        level.addFreshEntity(bone);
        J24SunstoneRevealTest.scan(bone);
        assertTrue(ClientDiscoveryState.knowsItem(Items.BONE));
        BlockPos altar = new BlockPos(X + 32, 64, 64);
        Rifts.arena(altar);
        Rifts.start(altar);
        assertTrue(RiftPlayerRegistry.hasActiveRift(player));
        game.player.teleportTo(X + 64.5, 64, 0.5);
        BlockPos core = new BlockPos(X + 71, 63, 7);
        // Lays a 17 by 17 stone bed two blocks deep (y 62 and 63) centred on the core, 578 blocks
        // in all. Flag 2 sends each change to clients without neighbour updates.
        for (BlockPos f : BlockPos.betweenClosed(core.offset(-8, -1, -8), core.offset(8, 0, 8)))
            level.setBlock(f.immutable(), Blocks.STONE.defaultBlockState(), 2);
        assertEquals(1, game.server.getCommands().performPrefixedCommand(Joins.source(game.player, 2), "/place structure melvinia:fracture_site"));
        assertEquals(1, game.server.getCommands().performPrefixedCommand(Joins.source(game.player, 2), "/melvinia fracture"));
        assertTrue(FractureManager.hasActiveAt(level, core.above()));
        // The chalk web is keyed by chunk, here the door's chunk, which was loaded around the
        // player.
        long chunk = ChalkWeb.key(door);
        assertTrue(ChalkWeb.generation(level, chunk) > 0, "bumped as the chunk loaded");
        assertNotNull(PriceService.built());
        assertNotSame(RecipeMap.EMPTY, KnownRecipes.client);

        List<ChunkEvent.Unload> unloads = new ArrayList<>();
        // Registered before the stop so it catches the unload events that the stop fires for both
        // the server level and the client level.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload u) -> unloads.add(u));
        assertEquals(1, game.server.getCommands().performPrefixedCommand(console, "/stop"));
        assertFalse(game.server.isRunning());
        assertFalse(RiftPlayerRegistry.hasActiveRift(player));
        assertFalse(FractureManager.hasActiveAt(level, core.above()));
        assertEquals(0, ChalkWeb.generation(level, chunk));
        assertNull(PriceService.built());
        // With its chunks unloaded, the old server level reads air even where the door stood.
        assertTrue(level.getBlockState(door).isAir(), "the level's chunks are gone");
        assertTrue(unloads.stream().anyMatch(u -> u.getLevel() == level && u.getChunk().getPos().equals(ChunkPos.containing(door))));
        game.tick(1); // the client handles the disconnect
        assertNull(game.minecraft.level);
        assertSame(RecipeMap.EMPTY, KnownRecipes.client, "logging out resets the known recipes");
        assertFalse(ClientDiscoveryState.knowsItem(Items.BONE), "the client's state is reset as it disconnects");
        assertTrue(clientLevel.getBlockState(door).isAir());
        assertTrue(unloads.stream().anyMatch(u -> u.getLevel() == clientLevel && u.getChunk().getPos().equals(ChunkPos.containing(door))));

        // The next start on the same world folder finds what was saved.
        startGame();
        ServerLevel next = game.level;
        // A new level object, so every read below comes from the saved files rather than from the
        // old level's memory.
        assertNotSame(level, next);
        assertTrue(TakenSites.get(next).isTaken(meteorite.getX(), meteorite.getZ()));
        assertTrue(EmpoweredDoorState.get(next).getDoorPositions().contains(door));
        assertEquals(met, KobalosState.of(next).lastMet(player));
        // The ledger edge out of stone a still targets b after the reload.
        assertEquals(b, NumenLedger.of(next).edgesFrom(a).getFirst().blockTarget);
    }
}
