/*
 * Tests stylus threads between Numen stones: two clicks link a sender to a target, the server then
 * moves Numen along each link every tick and mirrors the links into the client's edge list, and
 * payloads sent from the client cycle the stylus mode and sever threads. After each gesture the
 * result is read from the last overlay message key. Stones come from J17NumenStoneTest.stone and
 * are filled with test vials, and each test works at its own offset from A.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.client.FlowNetClientState;
import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.network.StylusModePayload;
import com.melvinia.network.StylusSeverPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** J18: the stylus links two stones, Numen flows, the client sees the thread, BREAK grip severs it. */
class J18StylusThreadsTest extends NumenTest {
    /**
     * Four blocks apart, inside the 8-block reach of a lapillus.
     */
    static final BlockPos A = new BlockPos(180_000, 64, 0), B = A.east(4);

    /**
     * Sends from the client, then ticks once so the server has handled the payload before the test
     * checks.
     */
    static void send(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
        game.tick(1);
    }

    @Test
    void linkFlowSyncCycleAndSever() {
        reset(A.south(2));
        NumenStoneBlockEntity a = J17NumenStoneTest.stone(A), b = J17NumenStoneTest.stone(B);
        click(new ItemStack(ModItems.TEST_VIAL), A);
        ItemStack stylus = new ItemStack(ModItems.STYLUS);
        click(stylus, A);
        assertEquals("message.melvinia.link.start", lastOverlay());
        click(stylus, B);
        assertEquals("message.melvinia.link.created", lastOverlay());

        // Worked: 1 % of the 2000 capacity is 20 a second, 1 a tick, so 20 ticks move 20 and the
        // sender keeps 1980.
        game.tick(20);
        assertEquals(20, b.stored(), 1e-6, "a lapillus sends capacity * 1% a second, 1 a tick");
        assertEquals(2000 - b.stored(), a.stored(), 1e-6);
        var edges = FlowNetClientState.edges();
        assertEquals(1, edges.size());
        assertEquals(A, edges.get(0).sender());
        assertEquals(B, edges.get(0).target());

        // Mode -1 steps backward, and the value written back, 2, is BREAK.
        send(new StylusModePayload(-1));
        assertEquals(2, stylus.get(ModComponents.STYLUS_MODE), "NUMEN cycled back is BREAK");
        assertTrue(game.player.getOverlayMessages().getLast().getString().startsWith("Break grip."));

        // The sever point sits 0.55 above B's centre, just over its top face, and the payload
        // names the sender by its packed position.
        Vec3 end = Vec3.atCenterOf(B).add(0, 0.55, 0);
        send(new StylusSeverPayload(A.asLong(), (float) end.x, (float) end.y, (float) end.z));
        assertEquals("message.melvinia.stylus.thread_broken", lastOverlay());
        double held = b.stored();
        // Ten more ticks must leave the target's store unchanged and the client edge list empty.
        game.tick(10);
        assertEquals(held, b.stored(), "nothing flows after the sever");
        assertEquals(0, FlowNetClientState.edges().size(), "one empty payload clears the client");
        // Severing again finds no thread.
        send(new StylusSeverPayload(A.asLong(), (float) end.x, (float) end.y, (float) end.z));
        assertEquals("message.melvinia.stylus.no_thread", lastOverlay());
    }

    /**
     * Clicks the start stone, then the end stone, and returns the overlay key the second click
     * left.
     */
    static String link(ItemStack stylus, BlockPos from, BlockPos to) {
        click(stylus, from);
        click(stylus, to);
        return lastOverlay();
    }

    @Test
    void linksAreRefusedInOrderAndAGestureExpires() {
        // Offsets from a: b 3 east, c 6 east, d 3 west, e 3 north, and far 9 east, one past the
        // reach.
        BlockPos a = A.south(200), b = a.east(3), c = a.east(6), d = a.west(3), e = a.north(3), far = a.east(9);
        reset(a.south(2));
        for (BlockPos p : new BlockPos[] {a, b, c, d, e, far}) J17NumenStoneTest.stone(p);
        ItemStack stylus = new ItemStack(ModItems.STYLUS);
        // Order of outcomes: a self-link cancels, far is too far, a repeated a to b already
        // exists, b to a runs against the flow; a then leads b and c, so a to d is full out, and c
        // to b makes two threads into b, so e to b is full in.
        assertEquals("message.melvinia.link.cancelled", link(stylus, a, a));
        assertEquals("message.melvinia.link.too_far", link(stylus, a, far), "a lapillus reaches 8 blocks");
        assertEquals("message.melvinia.link.created", link(stylus, a, b));
        assertEquals("message.melvinia.link.already", link(stylus, a, b));
        assertEquals("message.melvinia.link.contraflow", link(stylus, b, a));
        assertEquals("message.melvinia.link.created", link(stylus, a, c));
        assertEquals("message.melvinia.link.full_out", link(stylus, a, d), "a lapillus leads two threads");
        assertEquals("message.melvinia.link.created", link(stylus, c, b));
        assertEquals("message.melvinia.link.full_in", link(stylus, e, b));

        // A gesture started at d ends with the expired message within one tick of the hand being
        // emptied.
        click(stylus, d);
        game.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick(1);
        assertEquals("message.melvinia.link.expired", lastOverlay(), "the gesture ends when the stylus leaves the hand");
    }

    @Test
    void flowSplitsTheBudgetAmongEndsWithRoomAndBrokenEndsDropTheirThreads() {
        BlockPos a = A.south(400), b = a.east(3), c = a.west(3);
        reset(a.south(2));
        NumenStoneBlockEntity src = J17NumenStoneTest.stone(a), left = J17NumenStoneTest.stone(b), right = J17NumenStoneTest.stone(c);
        click(new ItemStack(ModItems.TEST_VIAL), a);
        ItemStack stylus = new ItemStack(ModItems.STYLUS);
        link(stylus, a, b);
        link(stylus, a, c);
        // Worked: 1 a tick split over two targets with room is 0.5 each, so 5 each in ten ticks.
        game.tick(10);
        assertEquals(5, left.stored(), 1e-6, "two ends with room share the 1 a tick");
        assertEquals(5, right.stored(), 1e-6);
        // Flooding c fills it, so the next ten ticks send the whole 1 a tick to b: 5 + 10 = 15,
        // while the source has given 5 + 5 + 10 and holds 1980.
        click(new ItemStack(ModItems.TEST_VIAL), c);
        game.tick(10);
        assertEquals(15, left.stored(), 1e-6, "a full end takes no share");
        assertEquals(1980, src.stored(), 1e-6, "nothing is made or lost");

        // Breaking a target drops only its own thread; breaking the sender then drops every thread
        // it led.
        game.player.gameMode.destroyBlock(b);
        game.tick(10);
        assertEquals(List.of(c), FlowNetClientState.edges().stream().map(FlowNetClientState.VisEdge::target).toList());
        game.player.gameMode.destroyBlock(a);
        game.tick(10);
        assertEquals(List.of(), FlowNetClientState.edges(), "a broken sender takes its threads along");
    }

    @Test
    void aRitualThreadFeedsTheStoneItKeeps() {
        // Builds a ritual from J22NumenPanelTest at this X and banks Numen into it with
        // J23RitualsTest.dip before linking.
        var ritual = J22NumenPanelTest.ritual(180_400);
        BlockPos at = ritual.blockPosition().south(4).above();
        NumenStoneBlockEntity stone = J17NumenStoneTest.stone(at);
        J23RitualsTest.dip(ritual);
        double banked = ritual.getStoredNumen();
        assertTrue(banked > 0);
        ItemStack stylus = new ItemStack(ModItems.STYLUS);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stylus);
        // The link starts by interacting with the ritual entity while holding the stylus and ends
        // by clicking the stone.
        game.player.interactOn(ritual, InteractionHand.MAIN_HAND);
        assertEquals("message.melvinia.link.start_ritual", lastOverlay());
        click(stylus, at);
        assertEquals("message.melvinia.link.created", lastOverlay());
        // Creating the link also grants the ritual_linked book advancement.
        assertTrue(J23RitualsTest.granted("book/ritual_linked"));
        game.tick(20);
        assertTrue(stone.stored() > 0, "the ritual trickles its bank into the stone");
    }
}
