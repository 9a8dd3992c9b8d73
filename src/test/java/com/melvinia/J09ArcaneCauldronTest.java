/*
 * Drives the arcane cauldron through the world: it is placed on magma, left to start bubbling, and
 * then item entities are dropped into it and what lies around it afterwards is counted. The second
 * test checks that the decoders refuse unworkable limits and rows, installs an operator drops
 * override by reloading only the drop table, and checks that repeated processing of one classed
 * sword keeps the essence value inside a band around its score. The override is removed and the
 * table reloaded in finally, so the shipped minimum cost of 40 is back for the last check.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.melvinia.block.ArcaneCauldronBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.cauldron.CauldronDropTable;
import com.melvinia.cauldron.CauldronSystem;
import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassRoller;
import com.melvinia.data.TableCodecs;
import com.melvinia.item.ModItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J09: a cauldron on magma starts bubbling; thrown classed gear dissolves, hides become vellum, the rest comes back. */
class J09ArcaneCauldronTest extends GameTest {
    /**
     * POT is the block straight above the magma, where the placed cauldron lands.
     */
    static final BlockPos MAGMA = new BlockPos(90_000, 64, 0), POT = MAGMA.above();

    @Test
    void heatedCauldronDissolvesGearMakesVellumAndSpitsBackTheRest() throws InterruptedException {
        var p = game.player;
        ((com.melvinia.access.PlayerDataAccessor) p).melvinia$setReceivedCauldronGuide(false); // never given the guide
        NumenTest.reset(POT.east(3));
        game.level.setBlockAndUpdate(MAGMA, Blocks.MAGMA_BLOCK.defaultBlockState());
        // the player places the cauldron on the magma block from the hand
        Rifts.use(p, MAGMA, new ItemStack(ModBlocks.ARCANE_CAULDRON));
        assertTrue(game.level.getBlockState(POT).is(ModBlocks.ARCANE_CAULDRON));
        assertFalse(game.level.getBlockState(POT).getValue(ArcaneCauldronBlock.BUBBLING));
        // Not bubbling at once; 21 ticks are enough for the heat below to start it.
        game.tick(21);
        assertTrue(game.level.getBlockState(POT).getValue(ArcaneCauldronBlock.BUBBLING));
        // Counted among the items near the pot; it appears because the guide flag was cleared
        // first.
        assertEquals(1, countAround(ModItems.ARCANE_CAULDRON_GUIDE), "the guide pops out once");

        // gear in the inventory is given its class as the game does, then thrown into the basin
        p.getInventory().setItem(5, new ItemStack(Items.IRON_SWORD));
        // A tick in the inventory gives the sword its class; removeItemNoUpdate then takes it out
        // to be thrown.
        game.tick(1);
        ItemStack sword = p.getInventory().removeItemNoUpdate(5);
        assertNotNull(sword.get(ModComponents.CLASS_DATA), "the sword rolled a class");
        ItemEntity gear = toss(sword), hides = toss(new ItemStack(Items.LEATHER, 20)), dirt = toss(new ItemStack(Items.FEATHER, 3));
        game.tick(1); // first contact: the splash
        Thread.sleep(550); // the cauldron waits 500 ms of wall-clock time
        game.tick(1);

        assertTrue(gear.isRemoved() && hides.isRemoved() && dirt.isRemoved());
        // Essence is scored as lesser plus nine per pure, so any nonzero yield passes.
        assertTrue(countAround(ModItems.LESSER_PURE_ESSENCE) + 9 * countAround(ModItems.PURE_ESSENCE) >= 1, "gear becomes essence");
        assertEquals(20, countAround(ModItems.VELLUM), "hides become vellum one for one");
        // Feathers have no processing, so all three come back.
        assertEquals(3, countAround(Items.FEATHER), "the unprocessable stack is spat back whole");
        assertEquals(0, countAround(Items.IRON_SWORD));
    }

    @Test
    void dropFileRulesAndTheBudgetSpentOnEssences() throws Exception {
        // the decoder refuses rows and limits that cannot work
        for (String bad : new String[] {"{\"min_drop_cost\":0}", "{\"min_drop_cost\":50,\"budget_cap\":40}",
                "{\"drops\":[{\"item\":\"melvinia:pure_essence\",\"cost\":0}]}"})
            assertTrue(TableCodecs.decodeCauldron("t", JsonParser.parseString(bad).getAsJsonObject()).error().isPresent(), bad);
        // lesser_min above lesser_max is refused.
        assertTrue(TableCodecs.decodeCalcination("t", JsonParser.parseString(
                "{\"bonuses\":[{\"input\":\"minecraft:bone\",\"lesser_min\":2,\"lesser_max\":1}]}").getAsJsonObject()).error().isPresent());

        // an operator override: unknown items fall out, the rest is cheapest first
        Path over = J04DataReloadTest.OVERRIDES.resolve("cauldron/drops.json");
        Files.createDirectories(over.getParent());
        // Costs 9, 2 and 1; the unknown item is dropped and the rest sorted, giving lesser (1)
        // then pure (9).
        Files.writeString(over, "{\"min_drop_cost\":1,\"drops\":[{\"item\":\"melvinia:pure_essence\",\"cost\":9},"
                + "{\"item\":\"melvinia:no_such_thing\",\"cost\":2},{\"item\":\"melvinia:lesser_pure_essence\",\"cost\":1}]}");
        try {
            // Reloads only this table, not the whole server.
            CauldronDropTable.INSTANCE.onResourceManagerReload(game.server.getResourceManager());
            assertEquals(List.of("melvinia:lesser_pure_essence", "melvinia:pure_essence"),
                    CauldronDropTable.drops().stream().map(CauldronDropTable.Drop::itemId).toList());
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            ClassRoller.rollClass(sword, game.level, ClassRoller.RollSource.CRAFT);
            double score = CauldronSystem.calculateFinalScore(sword);
            // the budget (85-115 % of the score) is spent until less than the cheapest drop is left
            for (int i = 0; i < 20; i++) {
                int worth = 0;
                // Values each pure essence at its override cost of 9 and each lesser one at 1.
                for (ItemStack d : CauldronSystem.processItem(sword)) worth += d.getCount() * (d.is(ModItems.PURE_ESSENCE) ? 9 : 1);
                // The band is 85 to 115 percent of the score, with 1 below and 9 above to spare;
                // for a score of 100, a worth of 85 to 123 passes.
                assertTrue(worth > score * 0.85 - 1 && worth < score * 1.15 + 9, worth + " for " + score);
            }
            // An unclassed sword gives null, not an empty list.
            assertNull(CauldronSystem.processItem(new ItemStack(Items.IRON_SWORD)), "gear without a class is not processed");
        } finally {
            Files.delete(over);
            CauldronDropTable.INSTANCE.onResourceManagerReload(game.server.getResourceManager());
        }
        assertEquals(40, CauldronSystem.minDropCost());
    }

    private static ItemEntity toss(ItemStack stack) {
        // Spawned over the centre of the pot, a little above its floor, so it falls into the
        // basin.
        ItemEntity e = new ItemEntity(game.level, POT.getX() + 0.5, POT.getY() + 0.3, POT.getZ() + 0.5, stack);
        game.level.addFreshEntity(e);
        return e;
    }

    private static int countAround(Item item) {
        // Removed entities are skipped so items the cauldron consumed are not counted; the box
        // reaches two blocks past the pot.
        List<ItemEntity> out = game.level.getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(POT).inflate(2),
                e -> !e.isRemoved() && e.getItem().is(item));
        return out.stream().mapToInt(e -> e.getItem().getCount()).sum();
    }
}
