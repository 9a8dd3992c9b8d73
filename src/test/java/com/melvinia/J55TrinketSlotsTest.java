package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melvinia.component.ModComponents;
import io.wispforest.accessories.api.AccessoriesCapability;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.ModLoading;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * J55: started with Accessories or Curios (the start option melvinia.mods, one surefire execution each), a data pack
 * in the world tags an item for the ring slot; the item rolls a ring's class, and worn in the player's ring slot it
 * gives its modifiers, counts toward its class's set and drains its sigil socket.
 */
class J55TrinketSlotsTest {
    static final String MOD = System.getProperty("melvinia.mods", "");

    /** The user's pack is in the world before the game starts (so this is no GameTest, whose start would come first). */
    @BeforeAll
    static void startWithThePack() throws IOException {
        assumeTrue(MOD.equals("accessories") || MOD.equals("curios"), "runs in the starts with a trinket mod");
        GameTest.newWorld();
        Path pack = ModLoading.worldFolder().resolve("datapacks/rings");
        Map<String, String> files = Map.of("pack.mcmeta", "{\"pack\": {\"pack_format\": 80, \"description\": \"Rings\"}}",
                "data/" + MOD + "/tags/item/ring.json", "{\"values\": [\"minecraft:iron_nugget\"]}",
                "data/melvinia/class_mappings/rings.json", "{\"tag\": \"accessories:ring\", \"classes\": [\"warrior\"]}",
                "data/melvinia/class_mappings/golden_sword.json", "{\"item\": \"minecraft:golden_sword\", \"classes\": [\"warrior\"]}");
        for (var file : files.entrySet()) {
            Files.createDirectories(pack.resolve(file.getKey()).getParent());
            Files.writeString(pack.resolve(file.getKey()), file.getValue());
        }
        GameTest.startAndCheck();
    }

    /** The player's ring slot, as the trinket mod's screen fills it. */
    static void wear(ItemStack stack) {
        var game = GameTest.game;
        if (MOD.equals("accessories")) AccessoriesCapability.get(game.player).getContainers().get("ring").getAccessories().setItem(0, stack);
        else CuriosApi.getCuriosInventory(game.player).orElseThrow().getCurios().get("ring").getStacks().setStackInSlot(0, stack);
    }

    @Test
    void aRingWornInItsSlotGivesItsClass() {
        var game = GameTest.game;
        var p = game.player;
        var got = J31ClassSystemTest.roll(Items.GOLDEN_SWORD, Items.IRON_NUGGET); // the sword in the main hand
        ItemStack ring = got.get(1).copy();
        var data = ring.get(ModComponents.CLASS_DATA);
        assertEquals("warrior", data.classId());
        assertFalse(data.usesWeaponPool(), "a ring rolls from the armor pool: " + data);
        p.getInventory().setItem(1, ItemStack.EMPTY);
        var first = data.modifiers().get(0);
        var attribute = first.getAttribute().orElseThrow();
        ring.set(ModComponents.SIGIL_SOCKET, new ModComponents.SocketData(0, first.attributeId().toString(), 10, 5, 5));
        game.tick(1);
        double base = p.getAttributeValue(attribute), knockback = p.getAttributeValue(Attributes.ATTACK_KNOCKBACK);

        wear(ring);
        game.tick(5); // the player's tick counts set pieces every 5 ticks
        assertTrue(p.getAttributeValue(attribute) > base, "worn, it gives " + first);
        assertEquals(knockback + 0.5 * 0.2, p.getAttributeValue(Attributes.ATTACK_KNOCKBACK), 1e-9,
                "two warrior pieces: the sword's set bonus on its static knockback");
        p.hurtServer(game.level, p.damageSources().generic(), 1f);
        assertEquals(4, ring.get(ModComponents.SIGIL_SOCKET).charge(), "a hit drains the worn socket");

        wear(ItemStack.EMPTY);
        game.tick(5);
        assertEquals(base, p.getAttributeValue(attribute), 1e-9, "taken out, its modifiers leave");
        assertEquals(knockback, p.getAttributeValue(Attributes.ATTACK_KNOCKBACK), 1e-9);

        // check: a classed sword is no trinket, so in the ring slot it adds nothing of its own
        var swordAttribute = got.get(0).get(ModComponents.CLASS_DATA).modifiers().get(0).getAttribute().orElseThrow();
        double held = p.getAttributeValue(swordAttribute);
        wear(got.get(0).copy());
        assertEquals(held, p.getAttributeValue(swordAttribute), 1e-9);
        wear(ItemStack.EMPTY);
        p.getInventory().clearContent();
    }
}
