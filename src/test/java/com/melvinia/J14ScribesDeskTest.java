package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.ScribesDeskBlockEntity;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.data.TableCodecs;
import com.melvinia.item.GlyphItem;
import com.melvinia.item.ModItems;
import com.melvinia.network.OpenDeskPayload;
import com.melvinia.network.OpenShelfPayload;
import com.melvinia.network.WriteGlyphPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.screen.ScribesDeskScreen;
import com.melvinia.screen.ScribesDeskScreenHandler;
import com.melvinia.screen.ScribesShelfScreen;
import com.melvinia.sigil.GlyphPotency;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J14: the Scribe's Desk is placed, gated on initiation, filled with vellum and ink, writes glyphs and swaps with its shelf. */
class J14ScribesDeskTest extends GameTest {
    static final BlockPos DESK = new BlockPos(140_000, 65, 0);

    @Test
    void deskWritesGlyphsWithInkAndSwitchesToItsShelf() {
        ServerPlayer p = game.player;
        PlayerDataAccessor data = (PlayerDataAccessor) p;
        game.tick(1); // a panel the client opens by itself on its first idle tick is closed first
        NumenTest.reset(DESK.south(2));
        game.level.setBlock(DESK.below(), Blocks.STONE.defaultBlockState(), 3);
        Rifts.use(p, DESK.below(), new ItemStack(ModBlocks.SCRIBES_DESK));
        assertTrue(game.level.getBlockState(DESK.above()).is(ModBlocks.SCRIBES_DESK), "the desk stands two high");
        // Check: a player not yet initiated is turned away
        data.melvinia$setPossessed(false);
        Rifts.use(p, DESK, ItemStack.EMPTY);
        assertSame(p.inventoryMenu, p.containerMenu);
        assertEquals("gate.melvinia.not_initiated", NumenTest.lastOverlay());
        data.melvinia$setPossessed(true);
        data.melvinia$setGlyphProgressAll(new int[] {6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Rifts.use(p, DESK, ItemStack.EMPTY);
        game.tick(2);
        assertInstanceOf(ScribesDeskScreen.class, game.minecraft.gui.screen());
        // Vellum and a crude ink go in by shift-click; the ink fills its well
        p.getInventory().add(new ItemStack(ModItems.VELLUM, 2));
        p.getInventory().add(new ItemStack(ModItems.CRUDE_INK, 1));
        game.tick(2);
        Rifts.shiftClick(ModItems.VELLUM);
        Rifts.shiftClick(ModItems.CRUDE_INK);
        var menu = (ScribesDeskScreenHandler) game.clientPlayer.containerMenu;
        assertEquals(4, menu.well(0));
        Rifts.button(ScribesDeskScreenHandler.BTN_SELECT_INK_0);
        // The unknown glyph: one of an unlearned force, into the inventory
        send(new WriteGlyphPayload(-1, 1, false));
        ItemStack glyph = p.getInventory().getNonEquipmentItems().stream().filter(s -> s.getItem() instanceof GlyphItem).findFirst().orElseThrow();
        int force = GlyphItem.forceOf(glyph).ordinal();
        assertNotEquals(0, force);
        assertEquals(1, data.melvinia$getGlyphProgress(force));
        // A learned force, asked for five, gets what one vellum allows, onto the shelf
        send(new WriteGlyphPayload(0, 5, true));
        var desk = (ScribesDeskBlockEntity) game.level.getBlockEntity(DESK);
        assertEquals(1, desk.shelfCount(0, 0));
        assertEquals(2, desk.well(0));
        assertTrue(desk.getItem(ScribesDeskBlockEntity.VELLUM_SLOT).isEmpty());
        send(new OpenShelfPayload());
        assertInstanceOf(ScribesShelfScreen.class, game.minecraft.gui.screen());
        send(new OpenDeskPayload());
        assertInstanceOf(ScribesDeskScreen.class, game.minecraft.gui.screen());
    }

    @Test
    void inkLadderGlyphGradesAndTheWellFollowTheirRules() {
        // The ladder 5/10/20/40 (scribes/inks.json): tiers clamp, a level takes the strongest tier it reaches
        assertEquals(5, InkPotencyManager.potency(-1));
        assertEquals(40, InkPotencyManager.potency(7));
        assertEquals(0, InkPotencyManager.tierOf(3));
        assertEquals(1, InkPotencyManager.tierOf(12));
        assertEquals(3, InkPotencyManager.tierOf(40));
        assertFalse(InkPotencyManager.isEmpowered(40));
        assertTrue(InkPotencyManager.isEmpowered(41));
        // A potency below 1 refuses the file; an absent ink keeps its default
        assertTrue(TableCodecs.decodeInks("t", JsonParser.parseString("{\"glow\": 0}").getAsJsonObject()).isError());
        assertArrayEquals(new int[] {5, 12, 20, 40},
                TableCodecs.decodeInks("t", JsonParser.parseString("{\"glow\": 12}").getAsJsonObject()).getOrThrow());
        // Grades: cells of 2 and 10 lose 0.35 of their spread from the mean of 6
        List<ItemStack> cells = List.of(glyph(2), glyph(10), ItemStack.EMPTY);
        assertEquals(4.6, GlyphPotency.gradedMean(cells), 1e-9);
        assertEquals(46, GlyphPotency.shownMean(cells));
        assertEquals(9.2, GlyphPotency.potency(cells), 1e-9);
        assertFalse(GlyphPotency.gridFull(cells));
        assertEquals(50, GlyphPotency.tierFloor(0));
        assertEquals(6000, GlyphPotency.tierFloor(9));
        assertEquals(50, GlyphPotency.requiredMean("mob", 180)); // 4 Numen a potency, over nine cells
        assertEquals(400, GlyphPotency.requiredMean("item", 180)); // 0.5 Numen a potency
        // A well takes whole inks only: 33 crude inks make 128 charges and one ink waits
        BlockPos at = DESK.offset(5, 0, 0);
        game.level.setBlock(at, ModBlocks.SCRIBES_DESK.defaultBlockState(), 3);
        var desk = (ScribesDeskBlockEntity) game.level.getBlockEntity(at);
        desk.setItem(ScribesDeskBlockEntity.FILL_SLOT, new ItemStack(ModItems.CRUDE_INK, 33));
        assertEquals(ScribesDeskBlockEntity.WELL_CAP, desk.well(0));
        assertEquals(1, desk.getItem(ScribesDeskBlockEntity.FILL_SLOT).getCount());
    }

    static ItemStack glyph(int potency) {
        ItemStack g = new ItemStack(ModItems.GLYPH_LIFE);
        GlyphItem.stampInk(g, potency);
        return g;
    }

    static void send(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
        game.tick(3);
    }
}
