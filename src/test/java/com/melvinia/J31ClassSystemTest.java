/*
 * Checks that classed gear gets a class when it lands in the player's inventory, using the data in
 * classes/ and class_mappings/. roll() puts items into the first slots, ticks once and returns the
 * slot stacks, whose CLASS_DATA component holds the rolled class. The first test covers which
 * items get a class, the hover name and tooltip, attributes that apply only in the right slot, and
 * a warning on reload. The second decodes a class JSON directly to check default operations. The
 * third rolls thirty items against the RANGE table, then checks that nothing re-rolls and that
 * loot is classed.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.compat.AccessoriesCompat;
import com.melvinia.compat.CuriosCompat;
import com.melvinia.component.ModComponents;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import org.junit.jupiter.api.Test;

/** J31: gear in the inventory rolls a class from classes/ and class_mappings/; its name and tooltip show it. */
class J31ClassSystemTest extends GameTest {

    /**
     * Resets the shared player at x 310000 through the empowered test's helper, then fills slots 0
     * to n-1 in order, so the returned list lines up index for index with the items passed in.
     */
    static List<ItemStack> roll(Item... items) {
        var p = game.player;
        J32EmpoweredTest.reset(310_000, 0);
        for (int i = 0; i < items.length; i++) p.getInventory().setItem(i, new ItemStack(items[i]));
        game.tick(1); // the player's tick rolls what changed in the inventory
        // Returns the stacks held in the slots after the tick; rollRules re-reads these same
        // objects later to show their data stays unchanged.
        return java.util.stream.IntStream.range(0, items.length).mapToObj(i -> p.getInventory().getItem(i)).toList();
    }

    @Test
    void gearRollsItsClassShowsItAndWearsIt() throws java.io.IOException {
        // With no trinket mod loaded, gear can only be worn in vanilla equipment slots, which the
        // offhand and chest checks below rely on.
        assertFalse(AccessoriesCompat.isLoaded() || CuriosCompat.isLoaded(), "no trinket mod here");
        var got = roll(Items.IRON_SWORD, Items.IRON_CHESTPLATE, Items.WOODEN_SWORD, Items.FEATHER);
        var sword = got.get(0).get(ModComponents.CLASS_DATA);
        var chest = got.get(1).get(ModComponents.CLASS_DATA);
        assertNotNull(sword, "tag mapping classed_weapons");
        assertNotNull(chest, "item mapping iron_chestplate");
        // The wooden sword matches the weapon tag but is excluded by the mapping, so it stays
        // unclassed; the feather matches no mapping at all.
        assertNull(got.get(2).get(ModComponents.CLASS_DATA), "blacklisted");
        assertNull(got.get(3).get(ModComponents.CLASS_DATA), "no mapping");
        assertTrue(Set.of("warrior", "rogue").contains(sword.classId()));
        assertEquals("inventory", sword.source());
        assertTrue(sword.usesWeaponPool());
        assertFalse(chest.usesWeaponPool());
        assertFalse(sword.modifiers().isEmpty());

        // the name and the tooltip the client shows on hover
        String plain = new ItemStack(Items.IRON_CHESTPLATE).getHoverName().getString();
        assertEquals("", chest.namePrefix(), "the mapping names by suffix only");
        // The chest mapping names by suffix: a rogue roll reads, for example, "Iron Chestplate of
        // Shadows", while a warrior roll keeps the plain name.
        assertEquals(chest.classId().equals("rogue") ? plain + " of Shadows" : plain, got.get(1).getHoverName().getString());
        List<String> tip = got.get(0).getTooltipLines(Item.TooltipContext.of(game.clientPlayer.level()), game.clientPlayer,
                TooltipFlag.NORMAL).stream().map(Component::getString).toList();
        // Modifier lines follow the last blank line of the tooltip; e.g. 5 lines with the blank at
        // index 2 leaves 5 - 1 - 2 = 2 lines, which must equal the modifier count.
        assertEquals(sword.modifiers().size(), tip.size() - 1 - tip.lastIndexOf(""), "one line a rolled modifier, after a gap: " + tip);

        // worn in its slot (trinket slots absent) its rolled modifiers apply; in the wrong slot they do not
        var p = game.player;
        var first = chest.modifiers().get(0);
        var attr = first.getAttribute().orElseThrow();
        // The attribute value is read before equipping, so both comparisons are made against the
        // unequipped value.
        double base = p.getAttributeValue(attr);
        // A copy goes in each slot so the rolled stack in the list is never moved, and the rolled
        // modifiers are tied to the chest slot, not the offhand.
        p.setItemSlot(EquipmentSlot.OFFHAND, got.get(1).copy());
        game.tick(1);
        assertEquals(base, p.getAttributeValue(attr), 1e-9, "a chestplate in the off hand gives nothing");
        p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.CHEST, got.get(1).copy());
        game.tick(1);
        assertNotEquals(base, p.getAttributeValue(attr), 1e-9, "worn, it gives " + first);
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // The chestplate is removed and a tick runs, so its modifier is gone before the reload
        // section and before later tests.
        p.getInventory().clearContent();
        game.tick(1);

        // a mapping whose tag matches nothing is warned about once, when the reloaded tags are announced
        Path missing = J04DataReloadTest.OVERRIDES.resolve("class_mappings/j31_missing.json");
        Files.createDirectories(missing.getParent());
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // The mapping names a tag that matches no item; only the warning about it is expected.
            Files.writeString(missing, "{\"tag\": \"c:j31_nothing\", \"classes\": {\"rogue\": {}}}");
            // stderr is captured only around the reload; the finally block puts it back, deletes
            // the file and reloads again, so the broken mapping never reaches other tests.
            System.setErr(new PrintStream(log, true));
            game.server.reloadResources(List.of()).join(); // what /reload does
        } finally {
            System.setErr(err);
            Files.delete(missing);
            game.server.reloadResources(List.of()).join();
        }
        // Splitting with limit -1 keeps trailing empty parts, so n matches give n+1 parts;
        // subtracting one counts the warnings, and exactly one is required.
        assertEquals(1, log.toString().split("class_mappings/j31_missing.json names c:j31_nothing", -1).length - 1, log.toString());
    }

    /** A pool row without an operation takes its attribute's default: attack damage, attack speed and movement speed
     *  multiply the base, under their ids and under the older generic ids; the rest add. */
    @Test
    void rowsWithoutAnOperationTakeTheAttributesDefault() {
        // None of the three rows gives an operation; one uses the older generic.attack_speed id to
        // exercise the alias.
        var json = com.google.gson.JsonParser.parseString("""
                {"id": "j31_ops", "display_name": "Ops", "color": "dark_green",
                 "weapon_pool": [{"attribute": "minecraft:attack_damage", "min": 0.05, "max": 0.1},
                                 {"attribute": "minecraft:generic.attack_speed", "min": 0.05, "max": 0.1},
                                 {"attribute": "minecraft:max_health", "min": 1, "max": 2}]}""").getAsJsonObject();
        var pool = com.melvinia.data.ClassCodecs.decodeClass("j31_ops.json", json).getOrThrow().def().weaponPool;
        var multiply = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
        // Attack damage and the aliased attack speed come out as ADD_MULTIPLIED_BASE and
        // max_health as ADD_VALUE, in row order.
        assertEquals(List.of(multiply, multiply, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE),
                pool.stream().map(a -> a.operation()).toList());
    }

    /** Pool ranges of classes/*.json (armor max_health from the iron_chestplate override), by class, pool and attribute. */
    static final java.util.Map<String, double[]> RANGE = java.util.Map.ofEntries(
            java.util.Map.entry("warrior w attack_damage", new double[] {0.05, 0.15}),
            java.util.Map.entry("warrior w critical_rate", new double[] {0.02, 0.08}),
            java.util.Map.entry("warrior w attack_speed", new double[] {-0.1, -0.02}),
            java.util.Map.entry("rogue w critical_rate", new double[] {0.03, 0.1}),
            java.util.Map.entry("rogue w lifesteal", new double[] {0.01, 0.05}),
            java.util.Map.entry("rogue w smelters_touch", new double[] {0.1, 0.3}),
            java.util.Map.entry("warrior a max_health", new double[] {2, 5}),
            java.util.Map.entry("warrior a armor", new double[] {0.5, 2}),
            java.util.Map.entry("warrior a movement_speed", new double[] {-0.05, -0.01}),
            java.util.Map.entry("rogue a movement_speed", new double[] {0.01, 0.04}));

    /** Roll rules: exclusions, overrides, tag and per-item multipliers, naming modes, affix counts, no re-roll, the loot source. */
    @Test
    void rollRules() {
        // 12 chestplates, 12 diamond swords and 6 iron axes, so both classes are likely to show up
        // in each pool.
        Item[] items = new Item[30];
        java.util.Arrays.fill(items, 0, 12, Items.IRON_CHESTPLATE);
        java.util.Arrays.fill(items, 12, 24, Items.DIAMOND_SWORD);
        java.util.Arrays.fill(items, 24, 30, Items.IRON_AXE);
        var got = roll(items);
        for (ItemStack stack : got) {
            var data = stack.get(ModComponents.CLASS_DATA);
            boolean armor = stack.is(Items.IRON_CHESTPLATE);
            // Per-item multipliers: 1.2 for the chestplate, 1.5 for the diamond sword, 1.0 for the
            // axe; e.g. warrior attack_damage on a diamond sword must lie in 0.075..0.225.
            double mult = armor ? 1.2 : stack.is(Items.DIAMOND_SWORD) ? 1.5 : 1.0;
            // Armor mappings name by suffix (empty prefix) and weapon mappings by prefix (empty
            // suffix).
            assertTrue(armor ? data.namePrefix().isEmpty() : data.nameSuffix().isEmpty(), "naming mode of the mapping");
            long positives = data.modifiers().stream().filter(m -> !m.isNegative()).count();
            long negatives = data.modifiers().size() - positives;
            boolean warrior = data.classId().equals("warrior");
            // At least one positive modifier; the upper limit is 2 for warriors, 1 for rogue armor
            // and 3 for rogue weapons. Only warriors may carry one negative.
            assertTrue(positives >= 1 && positives <= (warrior ? 2 : armor ? 1 : 3), data.toString());
            assertTrue(negatives <= (warrior ? 1 : 0), data.toString());
            for (var m : data.modifiers()) {
                // Keeps the text after the last dot, so "generic.attack_speed" and "attack_speed"
                // look up the same row.
                String path = m.attributeId().getPath().substring(m.attributeId().getPath().lastIndexOf('.') + 1);
                assertNotEquals("dodge", path, "excluded by the mapping");
                double[] r = RANGE.get(data.classId() + (armor ? " a " : " w ") + path);
                assertNotNull(r, data.classId() + " " + path);
                assertTrue(m.value() >= r[0] * mult - 1e-9 && m.value() <= r[1] * mult + 1e-9, m + " in " + r[0] * mult + ".." + r[1] * mult);
            }
            // Warrior weapons carry a fixed knockback of 0.5 times the item multiplier, e.g. 0.75
            // on a diamond sword.
            if (warrior && !armor) assertEquals(0.5 * mult, data.staticModifiers().get(0).value(), 1e-9, "static knockback scaled");
        }
        var before = got.stream().map(s -> s.get(ModComponents.CLASS_DATA)).toList();
        // A feather in slot 35 changes the inventory, so the next tick runs the roll pass again
        // over stacks that are already classed.
        game.player.getInventory().setItem(35, new ItemStack(Items.FEATHER));
        game.tick(1);
        assertEquals(before, got.stream().map(s -> s.get(ModComponents.CLASS_DATA)).toList(), "a classed item never re-rolls");
        // chest loot rolls as it is generated, with its own source
        var params = new LootParams.Builder(game.level).withParameter(LootContextParams.ORIGIN, game.player.position())
                .create(LootContextParamSets.CHEST);
        // Generates stronghold corridor loot and takes the first iron sword or chestplate;
        // orElseThrow fails the test if this roll produced neither.
        ItemStack looted = game.server.reloadableRegistries().getLootTable(BuiltInLootTables.STRONGHOLD_CORRIDOR).getRandomItems(params)
                .stream().filter(s -> s.is(Items.IRON_SWORD) || s.is(Items.IRON_CHESTPLATE)).findFirst().orElseThrow();
        // Loot gets its class as it is generated, marked with the loot_chest source rather than
        // inventory.
        assertEquals("loot_chest", looted.get(ModComponents.CLASS_DATA).source());
        game.player.getInventory().clearContent();
    }
}
