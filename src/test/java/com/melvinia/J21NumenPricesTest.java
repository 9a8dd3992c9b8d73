/*
 * Checks the numen price list in three ways. The first test waits for the server's build and reads
 * prices for diamond, swords, a rolled sword, soul ash, quicklime and a material. It then writes a
 * data override and reloads with the integrated server detached, so the client installs the list
 * sent to it, and afterwards restores the original data. The second test builds a small recipe
 * graph by hand and runs Engine.build on it to check each pricing rule and refusal reason. The
 * third feeds malformed JSON rows to TableCodecs and expects errors, or a skipped row for an
 * unknown item.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.numen.Numen;
import com.melvinia.numen.PriceService;
import com.melvinia.data.TableCodecs;
import com.melvinia.numen.core.Engine;
import com.melvinia.numen.core.Entry;
import com.melvinia.numen.core.Graph;
import com.melvinia.numen.core.PriceList;
import com.melvinia.numen.core.Refusal;
import com.melvinia.numen.core.Sources;
import com.melvinia.value.MaterialRegistry;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J21: the price list is built at server start from numen/** data and recipes; a data reload rebuilds it. */
class J21NumenPricesTest extends GameTest {

    /** Ticks the server (which installs a finished build) until a table other than {@code old} is in. */
    static void awaitTable(Object old) throws InterruptedException {
        // Each pass ticks once and sleeps 10 ms, giving up to 500 ticks and about five seconds of
        // wall time; the loop stops once a table is installed that is not old.
        for (int i = 0; i < 500 && (PriceService.table() == null || PriceService.table() == old); i++) {
            game.tick(1);
            Thread.sleep(10);
        }
        // With old null, any installed table ends the wait; Numen.isReady must also hold.
        assertTrue(Numen.isReady() && PriceService.table() != old, "the price list is installed");
    }

    @Test
    void pricesFromDataAndRecipesAndAReload() throws Exception {
        awaitTable(null);
        assertEquals(64, Numen.ofType(Items.DIAMOND).orElseThrow(), "written by numen/prices/diamond.json");
        assertEquals(20, Numen.price(Items.IRON_SWORD).base(), "an item row beats the tag row");
        assertEquals(25, Numen.price(Items.DIAMOND_SWORD).base(), "the tag row melvinia:classed_weapons");
        ItemStack rolled = new ItemStack(Items.DIAMOND_SWORD);
        // The expected price is 25 × (1 + 15/50) = 32.5, with the rolls netting 15 as the test
        // writes it (25 − 10).
        var up = new ModComponents.AttributeModifierData(Identifier.parse("minecraft:attack_damage"), 1, 2, AttributeModifier.Operation.ADD_VALUE, 0.25, false, false);
        var down = new ModComponents.AttributeModifierData(Identifier.parse("minecraft:attack_speed"), 1, 0.9, AttributeModifier.Operation.ADD_VALUE, 0.9, true, false);
        rolled.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("warrior", "Warrior", 0, true, "", "", List.of(up, down), List.of(), "test", false));
        assertEquals(25 * (1 + (25 - 10) / 50.0), Numen.ofStack(rolled).orElseThrow(), 1e-9, "a rolled stack is its base times 1 + affix%/50");
        // Without CLASS_DATA, ofStack gives exactly the list value, so nothing is added to an
        // unrolled sword.
        assertEquals(Numen.price(Items.DIAMOND_SWORD).value(), Numen.ofStack(new ItemStack(Items.DIAMOND_SWORD)).orElseThrow());
        assertEquals(Entry.Rule.MADE, Numen.price(ModItems.SOUL_ASH).rule(), "soul ash is priced from its calcination recipe");
        assertEquals(Numen.floor(), Numen.ofStack(new ItemStack(ModItems.SOUL_ASH)).orElseThrow(), "0.5 is raised to the floor");
        assertTrue(Numen.ofType(ModItems.QUICKLIME).isEmpty(), "calcite has no price, so neither has quicklime");
        assertEquals("wood", MaterialRegistry.of(new ItemStack(Items.DARK_OAK_PLANKS)).name(), "numen/materials/planks.json, through minecraft:planks");

        // The override lives under J04DataReloadTest.OVERRIDES; the finally block deletes it and
        // reloads so later tests see the diamond back at 64.
        var override = J04DataReloadTest.OVERRIDES.resolve("numen/prices/diamond.json");
        Files.createDirectories(override.getParent());
        Files.writeString(override, "{\"numen\": 100}");
        game.minecraft.setSingleplayerServer(null); // the client takes the sent list as a remote client would
        try {
            // Captured before the reload so awaitTable waits for a newer table, not the one
            // already in place.
            var before = PriceService.table();
            game.server.reloadResources(List.of()).join();
            awaitTable(before);
            game.tick(2);
            // built().table() is the server's own result, so a different object on the client
            // shows it came from the sent list.
            assertNotSame(PriceService.built().table(), PriceService.table(), "the client installed the list it was sent");
            assertEquals(100, Numen.ofType(Items.DIAMOND).orElseThrow(), "an override rewrites the price on reload");
        } finally {
            // The server is reattached first, then the override is removed and a second reload is
            // awaited, which restores the written 64 checked after the try.
            game.minecraft.setSingleplayerServer(game.server);
            Files.delete(override);
            var before = PriceService.table();
            game.server.reloadResources(List.of()).join();
            awaitTable(before);
        }
        assertEquals(64, Numen.ofType(Items.DIAMOND).orElseThrow());
    }

    @Test
    void theEngineSolvesEachRuleAndNamesWhatItCannotPrice() {
        // Nine items and seven recipes: block and unblock trade nine ingots for one block and
        // back, nine nuggets make an ingot, an ingot cooks into two dust or crafts a plate, two
        // plates make a sword, and rod needs mystery, which nothing makes; orphan has no recipe.
        var g = new Graph.Builder();
        for (String id : List.of("ingot", "block", "nugget", "dust", "plate", "sword", "rod", "mystery", "orphan")) g.item(id);
        g.recipe("block", Graph.Kind.CRAFT, "block", 1).slot(List.of("ingot"), 9).done();
        g.recipe("unblock", Graph.Kind.CRAFT, "ingot", 9).slot(List.of("block"), 1).done();
        g.recipe("nuggets_to_ingot", Graph.Kind.CRAFT, "ingot", 1).slot(List.of("nugget"), 9).done();
        g.recipe("dust", Graph.Kind.COOK, "dust", 2).slot(List.of("ingot"), 1).done();
        g.recipe("plate", Graph.Kind.CRAFT, "plate", 1).slot(List.of("ingot"), 1).done();
        g.recipe("sword", Graph.Kind.CRAFT, "sword", 1).slot(List.of("plate"), 2).done();
        g.recipe("rod", Graph.Kind.CRAFT, "rod", 1).slot(List.of("mystery"), 1).done();
        Graph graph = g.build();
        // Only ingot has a written price (8); the sword is a class item of the swords class, with
        // 1.5 as its multiplier.
        Sources src = new Sources.Builder(graph).written(graph.item("ingot"), 8)
                .classItem(graph.item("sword"), 1.5, "swords").build();
        PriceList list = Engine.build(graph, src);
        record P(Entry.Rule rule, double value) {}
        java.util.function.Function<String, P> p = id -> {
            Entry e = list.entry(graph.item(id));
            return e == null ? null : new P(e.rule(), e.value());
        };
        // Traced: block is 9 × 8 = 72 untaxed; nugget is 8 / 9; dust is one ingot for two, 4 each,
        // halved to 2 as a dead end; plate is 8; the sword's parts add to 16, times 1.5 gives 24.
        assertEquals(new P(Entry.Rule.WRITTEN, 8), p.apply("ingot"), "a written price beats its recipes");
        assertEquals(new P(Entry.Rule.MADE, 72), p.apply("block"), "a denomination is untaxed");
        assertEquals(new P(Entry.Rule.CONVERSION, 8 / 9.0), p.apply("nugget"), "nine nuggets turn alone into an ingot");
        assertEquals(new P(Entry.Rule.MADE, 2), p.apply("dust"), "a dead end is taxed by half");
        assertEquals(new P(Entry.Rule.MADE, 8), p.apply("plate"), "what leads to gear is untaxed");
        assertEquals(new P(Entry.Rule.ADDING_UP, 24), p.apply("sword"), "gear adds its parts up, times its roll");
        assertEquals(16, list.entry(graph.item("sword")).base());
        // rod is refused for a missing ingredient because mystery has no price, while orphan,
        // which no recipe makes, gets NOTHING_MAKES_IT.
        assertEquals(Refusal.Reason.MISSING_INGREDIENT, list.refusal(graph.item("rod")).reason());
        assertEquals(Refusal.Reason.NOTHING_MAKES_IT, list.refusal(graph.item("orphan")).reason());
    }

    @Test
    void priceAndFormatRowsRefuseBadData() {
        // Parses each literal into a JsonObject; every decoder call is given the same first
        // argument.
        var json = (java.util.function.Function<String, com.google.gson.JsonObject>) t -> com.google.gson.JsonParser.parseString(t).getAsJsonObject();
        // Errors are expected for an item and a tag in one row, for a numen of 0, and for a row
        // with neither item nor tag.
        assertTrue(TableCodecs.decodePrice("t", json.apply("{\"item\":\"minecraft:diamond\",\"tag\":\"c:gems\",\"numen\":5}")).isError());
        assertTrue(TableCodecs.decodePrice("t", json.apply("{\"item\":\"minecraft:diamond\",\"numen\":0}")).isError());
        assertTrue(TableCodecs.decodePrice("t", json.apply("{\"numen\":3}")).isError());
        // An unknown item decodes without error to an empty result, so getOrThrow returns rather
        // than throws.
        assertTrue(TableCodecs.decodePrice("t", json.apply("{\"item\":\"minecraft:no_such_item\",\"numen\":3}")).getOrThrow().isEmpty(),
                "an unknown item is skipped, not an error");
        // Recipe formats: a format without amounts and one with a negative amount are errors,
        // while the word count next to a positive number decodes.
        assertTrue(TableCodecs.decodeRecipeFormats("t", json.apply("{\"formats\":{\"a:b\":{}}}")).isError(), "a read format needs amounts");
        assertTrue(TableCodecs.decodeRecipeFormats("t", json.apply("{\"formats\":{\"a:b\":{\"amounts\":[-1]}}}")).isError());
        assertFalse(TableCodecs.decodeRecipeFormats("t", json.apply("{\"formats\":{\"a:b\":{\"amounts\":[\"count\",2]}}}")).isError());
    }
}
