package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.ModBlocks;
import com.melvinia.attribute.ModAttributes;
import com.melvinia.component.ModComponents;
import com.melvinia.effect.ModEffects;
import com.melvinia.item.ModItems;
import com.melvinia.network.DiscoveryPayloads;
import com.melvinia.practice.PlayerPracticeData;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J42: the hover tooltip's class and Numen lines, a discovery card, the dormant cauldron hint and the rift HUD as drawn. */
class J42HudTooltipsTest extends GameTest {
    static final int X = 420_000;

    /** Opens the inventory and points at one of its slots: the frame then draws that item's tooltip. */
    static List<String> hover(int slotIndex) {
        var scr = new InventoryScreen(game.clientPlayer);
        Ui.mc().gui.setScreen(scr);
        var slot = scr.getMenu().slots.get(slotIndex);
        int s = Ui.mc().getWindow().getGuiScale();
        Ui.mc().mouseHandler.onMove(0, (scr.getGuiLeft() + slot.x + 8) * s, (scr.getGuiTop() + slot.y + 8) * s);
        List<String> shown = Ui.frame();
        Ui.key(41);
        return shown.subList(shown.indexOf("container.crafting") + 1, shown.size());
    }

    /** A max-health grimoire read from the client's hand. */
    static void readGrimoire() {
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE);
        grimoire.set(ModComponents.SIGIL_DATA, new ModComponents.SigilData("max_health", 40, List.of()));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, grimoire);
        game.tick(1);
        Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND);
        game.tick(2);
    }

    /** Runs {@code body} without the shared player's discoveries, then gives them back; the client's copy follows both. */
    private static void undiscovered(Runnable body) {
        var practice = ((PlayerDataAccessor) game.player).melvinia$getPracticeData();
        var saved = new PlayerPracticeData();
        saved.copyFrom(practice);
        practice.clearDiscovery();
        ClientPlayNetworking.send(new DiscoveryPayloads.DiscoveryResyncRequestPayload());
        try {
            body.run();
        } finally {
            practice.copyFrom(saved);
            ClientPlayNetworking.send(new DiscoveryPayloads.DiscoveryResyncRequestPayload());
            game.tick(2);
        }
    }

    @Test
    void tooltipsCardsCauldronHintAndRiftHud() {
        undiscovered(J42HudTooltipsTest::hudAndTooltips);
    }

    private static void hudAndTooltips() {
        NumenTest.reset(new BlockPos(X, 64, 0));
        game.player.getInventory().setItem(9, new ItemStack(Items.IRON_SWORD));
        game.player.getInventory().setItem(10, new ItemStack(Items.LEATHER));
        game.tick(2); // the sword rolls its class; the inventory reaches the client

        var rolled = game.player.getInventory().getItem(9).get(ModComponents.CLASS_DATA).modifiers();
        List<String> sword = hover(9);
        assertEquals(rolled.size(), sword.size() - 1 - sword.lastIndexOf(""), "a class line a rolled modifier: " + sword);
        assertTrue(hover(10).getLast().startsWith("Numen ? "), "an undiscovered item's worth is hidden");

        // A sunstone raised, a dropped leather scanned: the discovery card, and the worth in the tooltip.
        ItemEntity drop = new ItemEntity(game.level, X + 2.5, 64, 0.5, new ItemStack(Items.LEATHER));
        game.level.addFreshEntity(drop);
        J24SunstoneRevealTest.raise(new ItemStack(ModItems.SUNSTONE));
        game.tick(4);
        J24SunstoneRevealTest.scan(drop);
        assertTrue(String.join("", Ui.frame()).contains("RECORDED"), "the card of the recorded item");
        assertTrue(Ui.frame().contains("Worth: 4 NM"));
        J24SunstoneRevealTest.lower();
        assertEquals("Numen 4", hover(10).getLast());

        // The crosshair on a dormant Arcane Cauldron (the client's copy of the block, as the server's block update brings it).
        BlockPos cauldron = new BlockPos(X, 64, 3);
        game.level.setBlockAndUpdate(cauldron, ModBlocks.ARCANE_CAULDRON.defaultBlockState());
        game.clientPlayer.setYRot(0);
        game.clientPlayer.setXRot(20);
        game.tick(1);
        assertTrue(Ui.frame().contains("The liquid is inert and cold..."));
        game.clientPlayer.setXRot(-60);
        game.tick(1);
        assertFalse(Ui.frame().contains("The liquid is inert and cold..."), "only while looking at it");

        // A grimoire read from the client: the client's player holds the buff and its modifier as the server sent them.
        readGrimoire();
        assertTrue(game.clientPlayer.hasEffect(ModEffects.GRIMOIRE_BUFF));
        assertEquals(game.player.getMaxHealth(), game.clientPlayer.getMaxHealth(), "the buff's modifier");
        assertTrue(game.player.getMaxHealth() > 20);
        ((PlayerDataAccessor) game.player).melvinia$getGrimoireBuffs().forEach(b -> b.ticksRemaining = 0);
        game.player.removeEffect(ModEffects.GRIMOIRE_BUFF);
        game.tick(2);
        assertFalse(game.clientPlayer.hasEffect(ModEffects.GRIMOIRE_BUFF));
        assertEquals(20, game.clientPlayer.getMaxHealth(), "the buff lapsed");

        // Struck three times with Fury: the count on the client's Fury icon.
        var fury = game.player.getAttribute(ModAttributes.FURY);
        var furyModifier = new AttributeModifier(Identifier.fromNamespaceAndPath("melvinia", "j42_fury"), 1, AttributeModifier.Operation.ADD_VALUE);
        fury.addTransientModifier(furyModifier);
        var zombie = J29CombatEffectsTest.zombie(X + 1.5, 0.5);
        for (int i = 0; i < 3; i++) {
            zombie.doHurtTarget(game.level, game.player);
            game.tick(11);
        }
        assertTrue(Ui.frame().contains("x3"), "three Fury stacks");
        fury.removeModifier(furyModifier);
        zombie.discard();
        game.player.removeAllEffects();
        game.player.setHealth(game.player.getMaxHealth());

        // A rift run: its HUD line from the server's RiftHudSyncPayload.
        BlockPos altar = new BlockPos(X + 40, 65, 0);
        try {
            Rifts.arena(altar);
            Rifts.start(altar);
            Ui.key(41);
            game.tick(25); // the first sync (on each 20th game tick) has shown the HUD, which fades in by the wall clock
            // drawn on the tick of a later sync: between syncs the HUD counts the time down by the wall clock
            do game.tick(1); while (game.level.getGameTime() % 20 != 0);
            assertTrue(Ui.frame().containsAll(List.of("L1", "10:00", "0 mobs")));
        } finally {
            Rifts.altar(altar).cancelRift();
            game.player.getAbilities().invulnerable = false;
        }
    }

    /** The number in each class line of the sword's tooltip. */
    static List<String> classLineNumbers() {
        List<String> tip = hover(9);
        return tip.subList(tip.lastIndexOf("") + 1, tip.size()).stream().map(line -> {
            var m = java.util.regex.Pattern.compile("[\\d.]+").matcher(line);
            assertTrue(m.find(), line);
            return m.group();
        }).toList();
    }

    /** The mods list's settings screen: a click on one of the Item tooltip row's decimals keys. */
    static void tooltipDecimals(String key) {
        var mod = net.neoforged.fml.ModList.get().getModContainerById("melvinia").orElseThrow();
        Ui.mc().gui.setScreen(mod.getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
        Ui.clickBeside("Item tooltip", key);
        Ui.key(41);
    }

    @Test
    void tooltipLinesFollowTheDecimalsSettingAndHideUnknownWorth() {
        undiscovered(J42HudTooltipsTest::tooltipLines);
    }

    private static void tooltipLines() {
        game.player.getInventory().clearContent();
        game.player.removeAllEffects(); // no effect list beside the slots
        Ui.mc().gui.setScreen(null);
        ItemStack sword = new ItemStack(Items.IRON_SWORD); // a class of two rolls: 29.1175% and a whole 50%
        var touch = net.minecraft.resources.Identifier.parse("melvinia:generic.smelters_touch");
        var add = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE;
        sword.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("rogue", "Rogue", 0x00AA00, true, "", "", List.of(
                new ModComponents.AttributeModifierData(touch, 0.291175, 0.291175, add, 0.95, false, false, "none"),
                new ModComponents.AttributeModifierData(touch, 0.5, 0.5, add, 0.5, false, false, "none")), List.of(), "inventory", false));
        game.player.getInventory().setItem(9, sword);
        game.player.getInventory().setItem(11, new ItemStack(Items.FEATHER));
        game.player.getInventory().setItem(12, new ItemStack(Items.BONE));
        game.player.getInventory().setItem(13, new ItemStack(Items.DIAMOND));
        game.tick(2);
        try {
            tooltipDecimals("0");
            assertEquals(List.of("29", "50"), classLineNumbers());
            tooltipDecimals("3");
            assertEquals(List.of("29.118", "50"), classLineNumbers(), "the setting's decimals; a whole value stays whole");
        } finally {
            tooltipDecimals("1");
        }
        assertEquals(List.of("29.1", "50"), classLineNumbers());
        assertEquals(List.of("item.minecraft.feather"), hover(11), "no worth, no Numen line");
        String bone = hover(12).getLast(), diamond = hover(13).getLast();
        assertTrue(bone.matches("Numen \\? [a-z]{3}") && diamond.matches("Numen \\? [a-z]{3}"), bone + " / " + diamond);
        assertNotEquals(bone, diamond, "each item its own letters");
        assertEquals(bone, hover(12).getLast(), "always the same for one item");
    }

    @Test
    void aWholeClassValueBeyondTheIntRangeShowsInFull() {
        game.player.getInventory().clearContent();
        Ui.mc().gui.setScreen(null);
        ItemStack sword = new ItemStack(Items.IRON_SWORD); // a class of one whole roll: 3,000,000,000%
        var touch = Identifier.parse("melvinia:generic.smelters_touch");
        sword.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("rogue", "Rogue", 0x00AA00, true, "", "", List.of(
                new ModComponents.AttributeModifierData(touch, 3.0e7, 3.0e7, AttributeModifier.Operation.ADD_VALUE, 0.5, false, false, "none")), List.of(), "inventory", false));
        game.player.getInventory().setItem(9, sword);
        game.tick(2);
        assertEquals(List.of("3000000000"), classLineNumbers());
    }
}
