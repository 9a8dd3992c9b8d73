/*
 * Tests the rhabdos rod: held pointing at the sky for a while it is consecrated, used toward a
 * stone it channels Numen into itself up to its capacity, and its mode decides whether a sneaking
 * click hangs a wisp or pours Numen into blocks and stones. Consecration, empowerment, stored
 * Numen and mode all live on the item stack, so the rod helper builds ready rods directly.
 * Refusals are read from the last overlay message key, and most are checked to leave the stored
 * Numen untouched.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.client.SiphonClientState;
import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.item.RhabdosItem;
import com.melvinia.network.RhabdosModePayload;
import com.melvinia.transport.RhabdosMode;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J19: consecrate under the sky, channel a stone, glow, cycle to the wisp grip, hang a wisp, pour into blocks. */
class J19RhabdosTest extends NumenTest {
    /**
     * Base position; the other two tests work 20 and 40 blocks south of it.
     */
    static final BlockPos AT = new BlockPos(190_000, 64, 0);

    /**
     * Starts a use on the server, ticks for the given time, then releases; with 0 ticks it is a
     * single use.
     */
    static void use(ItemStack rod, int ticks) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, rod);
        game.player.gameMode.useItem(game.player, game.level, rod, InteractionHand.MAIN_HAND);
        game.tick(ticks);
        game.player.releaseUsingItem();
    }

    /**
     * Builds a consecrated rod, empowered or not, with a set amount of Numen and a mode written
     * onto the stack.
     */
    static ItemStack rod(boolean empowered, double held, RhabdosMode mode) {
        ItemStack rod = new ItemStack(ModItems.RHABDOS);
        RhabdosItem.consecrate(rod);
        if (empowered) RhabdosItem.empower(rod);
        RhabdosItem.setStored(rod, held);
        mode.writeTo(rod);
        return rod;
    }

    @Test
    void consecrateChannelGlowWispAndPour() {
        reset(AT);
        ItemStack rod = new ItemStack(ModItems.RHABDOS);
        // Pitch -90 looks straight up, and holding the use for 101 ticks consecrates the rod.
        game.player.setXRot(-90);
        use(rod, 101);
        assertTrue(RhabdosItem.isConsecrated(rod), "the storm rite consecrates the held rod");

        BlockPos stone = AT.above().north(2);
        NumenStoneBlockEntity be = J17NumenStoneTest.stone(stone);
        click(new ItemStack(ModItems.TEST_VIAL), stone);
        // Placed at the centre of AT facing yaw 180, north, toward the stone two blocks north and
        // one up.
        game.player.snapTo(AT.getX() + 0.5, AT.getY(), AT.getZ() + 0.5, 180, 0);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, rod);
        game.tick(1);
        // A channel started from the client stops on the server once the client opens a screen.
        Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND);
        game.tick(40);
        assertTrue(game.player.isUsingItem());
        // Opening the inventory on the client must stop the use on the server as well.
        Ui.mc().gui.setScreen(new InventoryScreen(game.clientPlayer));
        game.tick(2);
        assertFalse(game.player.isUsingItem(), "released on the server too");
        double held = RhabdosItem.stored(rod);
        assertTrue(held > 0);
        // Twenty idle ticks show the channel stopped, not just the use flag.
        game.tick(20);
        assertEquals(held, RhabdosItem.stored(rod), 1e-9, "the rod's Numen stops rising");
        Ui.key(41);
        Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND);
        // 320 ticks is enough to fill the rod to its capacity of 300.
        game.tick(320);
        assertEquals(300, RhabdosItem.stored(rod), 1e-6, "the channel fills the rod to its capacity");
        // The stone started at 2000 and the rod took 300, so at most 1700 remain; more than 1600
        // means it lost under 400 in all, including what it gave after the rod was full.
        assertTrue(be.stored() <= 1700 && be.stored() > 1600, "the stone gave what the rod took, and more once it was full");
        assertTrue(SiphonClientState.links().containsKey(game.player.getId()), "the client sees the siphon");
        var eyes = game.level.getBlockState(BlockPos.containing(game.player.getEyePosition()));
        // The glow is a light block at the eye position; any other block there counts as level 0.
        assertEquals(11, eyes.is(Blocks.LIGHT) ? (int) eyes.getValue(LightBlock.LEVEL) : 0, "a full rod glows at level 11");
        game.player.releaseUsingItem();

        // Mode 1 steps forward, and an unempowered rod goes from BOLT to WISP.
        J18StylusThreadsTest.send(new RhabdosModePayload(1));
        assertEquals(RhabdosMode.WISP, RhabdosMode.of(rod), "an unempowered rod cycles BOLT to WISP");
        assertTrue(game.player.getOverlayMessages().getLast().getString().startsWith("Light grip."));
        game.player.setShiftKeyDown(true);
        BlockPos floor = AT.below();
        game.level.setBlockAndUpdate(floor.east(2), Blocks.STONE.defaultBlockState());
        // A sneaking click on the stone's top places a wisp above it and spends the rod's full
        // 300.
        click(rod, floor.east(2));
        assertTrue(game.level.getBlockState(floor.east(2).above()).is(ModBlocks.NUMEN_WISP));
        assertEquals(0, RhabdosItem.stored(rod));

        // Worked: an empowered rod holds 600, and pouring into the furnace makes a two-high
        // athanor for 300.
        ItemStack strong = rod(true, 600, RhabdosMode.POUR);
        game.level.setBlockAndUpdate(floor.west(2), Blocks.FURNACE.defaultBlockState());
        click(strong, floor.west(2));
        assertTrue(game.level.getBlockState(floor.west(2)).is(ModBlocks.ATHANOR));
        assertTrue(game.level.getBlockState(floor.west(2).above()).is(ModBlocks.ATHANOR));
        assertEquals(300, RhabdosItem.stored(strong));
        // The component is set straight back to 600; pouring into pure calcite then costs 200,
        // removes the block and drops a sunstone.
        strong.set(ModComponents.NUMEN_HELD, 600.0);
        game.level.setBlockAndUpdate(floor.south(2), ModBlocks.PURE_CALCITE.defaultBlockState());
        click(strong, floor.south(2));
        assertTrue(game.level.getBlockState(floor.south(2)).isAir());
        assertEquals(400, RhabdosItem.stored(strong));
        assertTrue(game.level.getEntitiesOfClass(ItemEntity.class, new AABB(floor.south(2)).inflate(1))
                .stream().anyMatch(e -> e.getItem().is(ModItems.SUNSTONE)), "pure calcite pours into a sunstone");
    }

    @Test
    void aPourNeedsAFullEmpoweredRodRoomAndPermission() {
        // Refusals in order: a rod at 500 of 600 is not full, a block above leaves no room,
        // adventure mode gives no permission, and an unempowered rod, though full at 300, cannot
        // pour into blocks.
        BlockPos furnace = AT.south(20);
        reset(furnace.north(2));
        game.player.setShiftKeyDown(true);
        game.level.setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState());
        ItemStack half = rod(true, 500, RhabdosMode.POUR);
        click(half, furnace);
        assertEquals("message.melvinia.rhabdos.not_full", lastOverlay());
        game.level.setBlockAndUpdate(furnace.above(), Blocks.STONE.defaultBlockState());
        ItemStack full = rod(true, 600, RhabdosMode.POUR);
        click(full, furnace);
        assertEquals("message.melvinia.rhabdos.no_room_above", lastOverlay());
        game.level.setBlockAndUpdate(furnace.above(), Blocks.AIR.defaultBlockState());
        game.player.setGameMode(net.minecraft.world.level.GameType.ADVENTURE);
        click(full, furnace);
        assertTrue(game.level.getBlockState(furnace).is(Blocks.FURNACE), "without permission nothing is poured");
        game.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        ItemStack plain = rod(false, 300, RhabdosMode.POUR);
        click(plain, furnace);
        assertTrue(game.level.getBlockState(furnace).is(Blocks.FURNACE), "an unempowered rod cannot pour into blocks");
        // None of the refusals spent any Numen.
        assertEquals(600, RhabdosItem.stored(full));
        assertEquals(500, RhabdosItem.stored(half));
        assertEquals(300, RhabdosItem.stored(plain));
    }

    @Test
    void wispAndAirPourCosts() {
        BlockPos stone = AT.south(40);
        reset(stone.south(2).below());
        game.player.setShiftKeyDown(true);
        // 299 is one short of the 300 a wisp costs, so nothing is placed.
        ItemStack short_ = rod(false, 299, RhabdosMode.WISP);
        game.level.setBlockAndUpdate(stone.east(3), Blocks.STONE.defaultBlockState());
        click(short_, stone.east(3));
        assertTrue(game.level.getBlockState(stone.east(3).above()).isAir(), "a wisp costs 300");
        // With the spot above blocked, a rod holding 300 gets the blocked message and keeps its
        // Numen.
        game.level.setBlockAndUpdate(stone.east(3).above(), Blocks.STONE.defaultBlockState());
        ItemStack wisp = rod(false, 300, RhabdosMode.WISP);
        click(wisp, stone.east(3));
        assertEquals("message.melvinia.rhabdos.wisp_blocked", lastOverlay());
        assertEquals(300, RhabdosItem.stored(wisp));
        game.tick(10); // the failed wisp put the rod on a short cooldown

        NumenStoneBlockEntity be = J17NumenStoneTest.stone(stone);
        ItemStack pour = rod(true, 300, RhabdosMode.POUR);
        // One block below the stone and two and a half south, facing north, so a use in the air
        // aims at the stone.
        game.player.snapTo(stone.getX() + 0.5, stone.getY() - 1, stone.getZ() + 2.5, 180, 0);
        use(pour, 0);
        assertEquals(300, be.stored(), "a sneaking use in the air pours into the aimed stone");
        assertEquals(0, RhabdosItem.stored(pour));
        assertEquals("message.melvinia.stone.fill", lastOverlay());
        // A second pour with the emptied rod reports empty.
        use(pour, 0);
        assertEquals("message.melvinia.rhabdos.empty", lastOverlay());
        // Flooding the stone to capacity makes the next pour refuse with pour_full and keep its
        // 100.
        click(new ItemStack(ModItems.TEST_VIAL), stone);
        ItemStack more = rod(true, 100, RhabdosMode.POUR);
        use(more, 0);
        assertEquals("message.melvinia.rhabdos.pour_full", lastOverlay());
        assertEquals(100, RhabdosItem.stored(more));
    }
}
