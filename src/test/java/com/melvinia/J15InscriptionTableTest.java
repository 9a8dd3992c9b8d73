package com.melvinia;

import static com.melvinia.J14ScribesDeskTest.send;
import static com.melvinia.Rifts.count;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.InscriptionTableBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.data.TableCodecs;
import com.melvinia.item.ModItems;
import com.melvinia.network.AutoFillSigilPayload;
import com.melvinia.network.InscribeSigilPayload;
import com.melvinia.network.RitualInscribePayload;
import com.melvinia.network.RitualMobCostsPayload;
import com.melvinia.network.SigilHintPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.screen.InscriptionLayout;
import com.melvinia.screen.InscriptionTableScreen;
import com.melvinia.sigil.SigilForce;
import com.melvinia.sigil.SigilPatternManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J15: the Inscription Table's menu and the payloads its screen sends: hint, fill, inscribe a sigil and a ritual sigil. */
class J15InscriptionTableTest extends GameTest {
    static final BlockPos TABLE = new BlockPos(150_000, 65, 0);
    static final String SIGIL = "critical_rate"; // light chaos light / destruction time destruction / light chaos light

    @Test
    void tableInscribesSigilsAndRitualSigilsFromHintsAndFills() {
        ServerPlayer p = game.player;
        PlayerDataAccessor data = (PlayerDataAccessor) p;
        game.tick(1); // a panel the client opens by itself on its first idle tick is closed first
        NumenTest.reset(TABLE.south(2));
        game.level.setBlock(TABLE, ModBlocks.INSCRIPTION_TABLE.defaultBlockState(), 3);
        for (int cell = 0; cell < 7; cell++) data.melvinia$revealSigilCell(SIGIL, cell);
        Ui.use(p, TABLE);
        game.tick(2);
        assertInstanceOf(InscriptionTableScreen.class, game.minecraft.gui.screen());
        int id = game.clientPlayer.containerMenu.containerId;
        p.getInventory().setItem(8, new ItemStack(ModItems.GLYPH_CHAOS));
        game.tick(2);
        Rifts.swap(7, 8); // hotbar 9 to cell 7
        p.getInventory().add(new ItemStack(ModItems.GLYPH_LIGHT, 4));
        p.getInventory().add(new ItemStack(ModItems.GLYPH_CHAOS));
        p.getInventory().add(new ItemStack(ModItems.GLYPH_DESTRUCTION, 2));
        p.getInventory().add(new ItemStack(ModItems.GLYPH_TIME));
        game.tick(2);
        // The hint reveals the one cell neither known nor already laid; the fill lays the known ones
        int hints = data.melvinia$getSigilHintCharges();
        send(new SigilHintPayload(SIGIL));
        assertEquals(0x1FF & ~(1 << 7), data.melvinia$getSigilMask(SIGIL));
        assertEquals(hints - 1, data.melvinia$getSigilHintCharges());
        send(new AutoFillSigilPayload(SIGIL));
        var table = (InscriptionTableBlockEntity) game.level.getBlockEntity(TABLE);
        for (int cell = 0; cell < 9; cell++) assertFalse(table.getItem(cell).isEmpty(), "cell " + cell);
        // Check: an unknown sigil id writes nothing
        send(new InscribeSigilPayload("no_such_sigil"));
        assertTrue(table.getItem(InscriptionTableBlockEntity.OUTPUT_SLOT).isEmpty());
        send(new InscribeSigilPayload(SIGIL));
        assertEquals(SIGIL, table.getItem(InscriptionTableBlockEntity.OUTPUT_SLOT).get(ModComponents.SIGIL_DATA).attributeId());
        assertTrue(table.getItem(4).isEmpty());
        assertEquals(0x1FF, data.melvinia$getSigilMask(SIGIL));
        game.minecraft.gameMode.handleContainerInput(id, InscriptionTableBlockEntity.OUTPUT_SLOT, 0, ContainerInput.QUICK_MOVE, game.clientPlayer);
        game.tick(2);
        assertEquals(1, count(p, ModItems.SIGIL));
        // A ritual sigil needs the rites read (the tome), then nine glyphs strong enough for its tier
        p.getInventory().add(new ItemStack(ModItems.GLYPH_LIFE, 9));
        ItemStack tome = new ItemStack(ModItems.TOME_OF_RITES);
        p.setItemInHand(InteractionHand.OFF_HAND, tome);
        p.gameMode.useItem(p, game.level, tome, InteractionHand.OFF_HAND);
        send(new AutoFillSigilPayload("__ritual__50"));
        assertEquals(0, count(p, ModItems.GLYPH_LIFE));
        send(new RitualInscribePayload("drain", "", 1));
        var ritual = table.getItem(InscriptionTableBlockEntity.OUTPUT_SLOT).get(ModComponents.RITUAL_SIGIL_DATA);
        assertTrue(ritual.isDrain());
        assertEquals(1, ritual.tier());
        assertTrue(table.getItem(0).isEmpty());
        // A refill keeps the weakest qualifying tier: the nine numen glyphs laid count, so arcane ones stay carried
        ItemStack numen = new ItemStack(ModItems.GLYPH_LIFE, 9);
        numen.set(ModComponents.GLYPH_POTENCY, 20);
        p.getInventory().add(numen);
        send(new AutoFillSigilPayload("__ritual__20"));
        ItemStack arcane = new ItemStack(ModItems.GLYPH_DEATH, 9);
        arcane.set(ModComponents.GLYPH_POTENCY, 40);
        p.getInventory().add(arcane);
        send(new AutoFillSigilPayload("__ritual__20"));
        for (int cell = 0; cell < 9; cell++) assertEquals(20, table.getItem(cell).get(ModComponents.GLYPH_POTENCY), "cell " + cell);
        assertEquals(9, count(p, ModItems.GLYPH_DEATH));
        // On a ritual tab the tier buttons pick the tier that the Inscribe button sends
        game.minecraft.gameMode.handleContainerInput(id, InscriptionTableBlockEntity.OUTPUT_SLOT, 0, ContainerInput.QUICK_MOVE, game.clientPlayer);
        ServerPlayNetworking.send(p, RitualMobCostsPayload.collect(p)); // the client learns the rites are read
        game.tick(2);
        var screen = (InscriptionTableScreen) game.minecraft.gui.screen();
        Ui.click(screen.getGuiLeft() + InscriptionLayout.TAB_X + InscriptionLayout.TAB_W + 1 + 4,
                screen.getGuiTop() + InscriptionLayout.TAB_Y + 4, 1); // the DRAIN leaf
        Ui.click(Ui.widget("2"));
        Ui.frame();
        Ui.click(Ui.widget("Empty"));
        game.tick(3);
        Ui.frame();
        Ui.click(Ui.widget("Fill")); // tier 2 needs 25 potency: the arcane glyphs
        game.tick(3);
        Ui.frame();
        Ui.click(Ui.widget("Inscribe"));
        game.tick(3);
        assertEquals(2, table.getItem(InscriptionTableBlockEntity.OUTPUT_SLOT).get(ModComponents.RITUAL_SIGIL_DATA).tier());
    }

    @Test
    void sigilPatternsMatchOnlyTheirOwnGridAndBadFilesAreRefusedWhole() {
        SigilPatternManager patterns = SigilPatternManager.INSTANCE;
        List<SigilForce> grid = new ArrayList<>(patterns.gridFor(SIGIL));
        assertEquals(SIGIL, patterns.match(grid));
        assertEquals("lifesteal", patterns.match(new ArrayList<>(patterns.gridFor("lifesteal"))));
        assertEquals(3, patterns.modelIndexOf("max_health"));
        Collections.swap(grid, 0, 1);
        assertNull(patterns.match(grid), "one swapped pair is another grid");
        assertNull(patterns.match(grid.subList(0, 8)));
        grid.set(0, null);
        assertNull(patterns.match(grid));
        // Each fault refuses the whole file: a repeated id, eight forces, an unknown force, a shared model, a repeated grid
        String row = "{\"id\": \"%s\", \"model\": %d, \"grid\": [%s]}";
        String nine = "\"life\",\"death\",\"life\",\"void\",\"time\",\"void\",\"life\",\"death\",\"life\"";
        String other = nine.replace("time", "light");
        for (String rows : List.of(row.formatted("a", 1, nine) + "," + row.formatted("a", 2, other),
                row.formatted("a", 1, nine.substring(7)),
                row.formatted("a", 1, nine.replace("time", "fire")),
                row.formatted("a", 1, nine) + "," + row.formatted("b", 1, other),
                row.formatted("a", 1, nine) + "," + row.formatted("b", 2, nine))) {
            var file = JsonParser.parseString("{\"patterns\": [" + rows + "]}").getAsJsonObject();
            assertTrue(TableCodecs.decodeSigils("t", file).isError(), rows);
        }
        // A synced file that does not decode leaves the patterns in place
        patterns.applySynced("{\"patterns\": [" + row.formatted("a", 1, nine.substring(7)) + "]}");
        assertEquals(SIGIL, patterns.match(new ArrayList<>(patterns.gridFor(SIGIL))));
    }
}
