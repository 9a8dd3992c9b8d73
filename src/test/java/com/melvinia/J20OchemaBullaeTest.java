/*
 * Drives a full item route between two Ochema blocks: it places both, fills the sender from the
 * test vial, binds them with a stylus in item mode, and loads three stacks through the open
 * screen. Bullae then launch one after another, iron, diamond, bone. The iron is left to land, the
 * diamond is grabbed and the bone popped with action payloads that carry each bulla's client id.
 * The final checks tie the numen spent to three launches and show that only the first cargo
 * reached the far Ochema.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.OchemaBlockEntity;
import com.melvinia.client.BullaClientState;
import com.melvinia.item.ModItems;
import com.melvinia.network.BullaPayloads;
import com.melvinia.screen.OchemaLayout;
import com.melvinia.screen.OchemaScreen;
import com.melvinia.transport.StylusMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J20: a stylus route between two Ochemas; bullae carry the items; one is grabbed and one popped mid-flight; the panel reads the route. */
class J20OchemaBullaeTest extends NumenTest {
    /**
     * TO is six blocks east of FROM, the distance the panel reading must name.
     */
    static final BlockPos FROM = new BlockPos(200_000, 64, 0), TO = FROM.east(6);

    /**
     * Clicks the Ochema item onto a stone set just below, so the block lands at the given
     * position; the cast assumes its block entity exists there.
     */
    static OchemaBlockEntity ochema(BlockPos at) {
        game.level.setBlockAndUpdate(at.below(), Blocks.STONE.defaultBlockState());
        click(new ItemStack(ModBlocks.OCHEMA.asItem()), at.below());
        return (OchemaBlockEntity) game.level.getBlockEntity(at);
    }

    /**
     * Ticks once per pass and returns element 0 of the client's bullae for the current game time,
     * so the earlier bulla must already have landed or been acted on before the next call.
     */
    static BullaClientState.VisBulla nextBulla(int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            game.tick(1);
            var list = BullaClientState.bullae(game.minecraft.level.getGameTime());
            if (!list.isEmpty()) return list.get(0);
        }
        // fail is generic in its return type, so it can serve as the return value, though it
        // always throws.
        return fail("no bulla was launched");
    }

    @Test
    void routeCarryGrabAndPanel() {
        reset(FROM.south(3));
        OchemaBlockEntity from = ochema(FROM), to = ochema(TO);
        assertTrue(game.level.getBlockState(FROM.above()).is(ModBlocks.OCHEMA), "placing an Ochema sets both halves");
        // Clicking the upper half must reach the same block entity, which then holds 10,000 numen.
        click(new ItemStack(ModItems.TEST_VIAL), FROM.above());
        assertEquals(10_000, from.stored());
        ItemStack stylus = new ItemStack(ModItems.STYLUS);
        // The mode is written before binding; FROM is clicked first and TO second, and the overlay
        // key confirms the bind.
        StylusMode.ITEM.writeTo(stylus);
        click(stylus, FROM);
        click(stylus, TO);
        assertEquals("message.melvinia.stylus.bound", lastOverlay());

        // The hand is emptied before Ui.use opens the screen; the three stacks go into inventory
        // slots 1 to 3.
        game.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.player.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 16));
        game.player.getInventory().setItem(2, new ItemStack(Items.DIAMOND));
        game.player.getInventory().setItem(3, new ItemStack(Items.BONE, 5));
        Ui.use(game.player, FROM);
        game.tick(1);
        assertInstanceOf(OchemaScreen.class, game.minecraft.gui.screen());
        // Shift-clicking screen slots 37 to 39 should move the stacks into the Ochema; the check
        // covers iron in its slot 0 and diamond in slot 1.
        Ui.slot(37, true);
        Ui.slot(38, true);
        Ui.slot(39, true);
        game.tick(1);
        assertTrue(from.getItem(0).is(Items.IRON_INGOT) && from.getItem(1).is(Items.DIAMOND), "shift-clicks fill the Ochema");
        var screen = (OchemaScreen) game.minecraft.gui.screen();
        int s = game.minecraft.getWindow().getGuiScale();
        // Hovers nine GUI units into the outbound cap on the items row; GUI coordinates are
        // multiplied by the window's GUI scale to give the pixel position onMove takes.
        game.minecraft.mouseHandler.onMove(0, (screen.getGuiLeft() + OchemaLayout.CAP_OUT_X + 9) * s,
                (screen.getGuiTop() + OchemaLayout.CAP_ROW_ITEMS_Y + 9) * s);
        assertTrue(Ui.shown().contains("To Ochema, 6 blocks"), "the refreshed reading shows the route");
        Ui.key(41);

        // After the iron launches, 40 ticks are allowed for all 16 ingots to reach TO's slot 0.
        var iron = nextBulla(70);
        assertTrue(iron.stack().is(Items.IRON_INGOT));
        game.tick(40);
        assertEquals(16, to.getItem(0).getCount(), "the bulla lands its cargo in the far Ochema");
        assertTrue(from.getItem(0).isEmpty());

        // The player is put 3.5 blocks east of FROM, the middle of the six-block route, before the
        // next two bullae are acted on.
        game.player.snapTo(FROM.getX() + 3.5, FROM.getY(), FROM.getZ() + 0.5);
        var diamond = nextBulla(70);
        // Action 1 grabs the bulla by its id: the diamond ends up in the inventory and FROM's slot
        // 1 is empty.
        J18StylusThreadsTest.send(new BullaPayloads.ActPayload(diamond.id(), (byte) 1));
        assertTrue(game.player.getInventory().contains(new ItemStack(Items.DIAMOND)), "a grabbed bulla goes to the inventory");
        assertTrue(from.getItem(1).isEmpty());
        var bone = nextBulla(70);
        // Action 0 pops the bone bulla; its five bones must lie as one item entity within seven
        // blocks of FROM.
        J18StylusThreadsTest.send(new BullaPayloads.ActPayload(bone.id(), (byte) 0));
        assertTrue(from.getItem(2).isEmpty());
        assertTrue(game.level.getEntitiesOfClass(ItemEntity.class, new AABB(FROM).inflate(7))
                .stream().anyMatch(e -> e.getItem().is(Items.BONE) && e.getItem().getCount() == 5), "a popped bulla drops its cargo");
        // Three launches were paid for, so stored numen is 10,000 minus three times COST_PER_BULLA
        // even though two cargoes never arrived.
        assertEquals(10_000 - 3 * OchemaBlockEntity.COST_PER_BULLA, from.stored());
        // Fifty more ticks would be time enough to land, yet TO still holds only the 16 iron and
        // an empty slot 1.
        game.tick(50);
        assertEquals(16, to.getItem(0).getCount(), "grabbed and popped bullae never land");
        assertTrue(to.getItem(1).isEmpty());
    }
}
