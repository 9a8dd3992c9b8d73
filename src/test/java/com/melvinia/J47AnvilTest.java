package com.melvinia;

import static com.melvinia.Rifts.swap;
import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J47: the game's anvil, placed and clicked: a rename drops the class words, a sigil is set into a socket, no cost is too high. */
class J47AnvilTest extends NumenTest {
    static final BlockPos ANVIL = new BlockPos(470_000, 64, 0);

    static ItemStack sigil(String attribute) {
        ItemStack s = new ItemStack(ModItems.SIGIL);
        s.set(ModComponents.SIGIL_DATA, new ModComponents.SigilData(attribute, 20, List.of()));
        return s;
    }

    /** The player stands beside a fresh anvil with 60 levels to spend. */
    static ServerPlayer atAnvil() {
        reset(ANVIL.east(2));
        game.level.setBlockAndUpdate(ANVIL, Blocks.ANVIL.defaultBlockState());
        game.player.giveExperienceLevels(60 - game.player.experienceLevel);
        return game.player;
    }

    @Test
    void renameSigilSetAndNoTooExpensiveCap() {
        var p = atAnvil();
        p.getInventory().setItem(1, new ItemStack(Items.IRON_SWORD));
        p.getInventory().setItem(2, sigil("max_health"));
        game.tick(1); // the sword rolls its class in the inventory
        var rolled = p.getInventory().getItem(1).get(ModComponents.CLASS_DATA);
        // whichever class it rolled (a rogue's sword, named by prefix only, has no words at all), it wears both words to strip
        rolled = new ModComponents.ClassData(rolled.classId(), rolled.displayName(), rolled.color(), rolled.usesWeaponPool(),
                "Warrior's", "of Shadows", rolled.modifiers(), rolled.staticModifiers(), rolled.source(), rolled.setBonus());
        p.getInventory().getItem(1).set(ModComponents.CLASS_DATA, rolled);
        p.getInventory().setItem(3, sigil(rolled.modifiers().get(0).attributeId().toString()));
        ItemStack worn = new ItemStack(Items.LEATHER);
        worn.set(DataComponents.REPAIR_COST, 44); // worked on anvils many times before
        p.getInventory().setItem(4, worn);

        Ui.use(p, ANVIL);
        game.tick(2);
        assertInstanceOf(AnvilScreen.class, Ui.mc().gui.screen());
        var menu = (AnvilMenu) p.containerMenu;
        swap(0, 1);
        Ui.type("Warrior's Blade of Shadows");
        game.tick(2);
        assertEquals("Blade", menu.getSlot(2).getItem().get(DataComponents.CUSTOM_NAME).getString(), "the class words are left out of the name");

        // check: a sword has no socket for a health sigil, so the anvil offers nothing
        swap(1, 2);
        assertTrue(menu.getSlot(2).getItem().isEmpty());

        swap(1, 3);
        var socket = menu.getSlot(2).getItem().get(ModComponents.SIGIL_SOCKET);
        assertEquals(0, socket.affix(), "the sigil is set into the socket of its attribute");
        Ui.slot(2, true); // the result taken
        game.tick(2);
        var sword = Rifts.find(p, Items.IRON_SWORD);
        assertEquals("Warrior's Blade of Shadows", sword.getHoverName().getString(), "the class words shown once");
        assertNotNull(sword.get(ModComponents.SIGIL_SOCKET));
        assertTrue(menu.getSlot(1).getItem().isEmpty(), "one sigil is used");

        swap(0, 4); // renamed too: 44 levels of prior work and 1 for the name
        assertEquals(45, menu.getCost());
        assertFalse(menu.getSlot(2).getItem().isEmpty(), "45 levels are not too expensive");
        Ui.key(41);
        game.tick(1);
    }

    /** A book above the enchantment's max gives its level; a higher level that the item already has is kept. */
    @Test
    void overMaxBookLevels() {
        var p = atAnvil();
        var sharpness = game.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("sharpness"))).orElseThrow();
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.enchant(sharpness, 7);
        p.getInventory().setItem(1, sword);
        p.getInventory().setItem(2, EnchantmentHelper.createBook(new EnchantmentInstance(sharpness, 6)));
        p.getInventory().setItem(3, new ItemStack(Items.IRON_SWORD));

        Ui.use(p, ANVIL);
        game.tick(2);
        var menu = (AnvilMenu) p.containerMenu;
        swap(1, 2);
        swap(0, 3);
        assertEquals(6, menu.getSlot(2).getItem().getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(sharpness), "Sharpness VI from the book");
        swap(0, 3);
        swap(0, 1);
        assertEquals(7, menu.getSlot(2).getItem().getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(sharpness), "the sword's own Sharpness VII stays");
        Ui.key(41);
        game.tick(1);
    }
}
