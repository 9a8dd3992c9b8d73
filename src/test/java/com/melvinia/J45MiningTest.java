/*
 * Checks a classed, socketed pickaxe and sword against the game's real block breaking and attack
 * paths. `mine` places a block, breaks it through the player's game mode so drop, experience and
 * enchantment logic all run, then takes the dropped items off the ground. `socketed` gives a tool
 * a sigil socket, so each use can be read back as one charge spent. The test keeps the same stack
 * object in the hotbar, so its components show the wear.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.melvinia.block.ModBlocks;
import com.melvinia.component.ModComponents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J45: a classed pickaxe mines ore through the game's break: raw iron, the ore bonus XP, Smelter's Touch, Silk Touch
 *  stopping both; each wear spends a socketed sigil's charge; the mod's blocks that need a tool drop to a pickaxe. */
class J45MiningTest extends GameTest {
    /**
     * A column of its own, far from the X values the other tests use, so blocks and entities do
     * not mix.
     */
    static final int X = 450_000;
    static final BlockPos AT = new BlockPos(X, 64, 2);

    /** The player breaks a fresh block of this kind at AT; what it dropped, taken off the ground. */
    static List<Item> mine(Block block) {
        game.level.setBlockAndUpdate(AT, block.defaultBlockState());
        // Breaking through the game mode rather than setting air is what triggers drops, XP and
        // the class modifiers.
        game.player.gameMode.destroyBlock(AT);
        List<ItemEntity> drops = game.level.getEntitiesOfClass(ItemEntity.class, new AABB(AT).inflate(1));
        // The drops are discarded so the next `mine` call sees only its own items; item types are
        // returned, not counts.
        drops.forEach(Entity::discard);
        return drops.stream().map(e -> e.getItem().getItem()).toList();
    }

    static ItemStack socketed(Item item) {
        ItemStack stack = new ItemStack(item);
        // The later checks expect a charge of 9 after one wear, so the socket starts at 10.
        stack.set(ModComponents.SIGIL_SOCKET, new ModComponents.SocketData(-1, "generic.bleed_on_hit", 10, 10, 10));
        return stack;
    }

    @Test
    void aClassedPickaxeMinesOreAndEveryWearSpendsACharge() {
        var p = game.player;
        J32EmpoweredTest.reset(X + 0.5, 0.5);
        assertEquals(List.of(), mine(Blocks.IRON_ORE), "a bare hand gets nothing from ore");

        ItemStack pickaxe = socketed(Items.IRON_PICKAXE);
        // The class gives +3 ore bonus XP and a Smelter's Touch of 1. The expected extra ingot
        // shows that one proc smelts one extra item.
        pickaxe.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("rogue", "Rogue", 0x555555, true, "", "",
                List.of(J29CombatEffectsTest.mod("generic.bonus_xp_mining_ore", 3), J29CombatEffectsTest.mod("generic.smelters_touch", 1)),
                List.of(), "craft", false));
        p.getInventory().setSelectedSlot(0);
        p.getInventory().setItem(0, pickaxe);
        // One tick lets the equipment change apply the class modifiers before mining.
        game.tick(1); // the equipment change applies the class modifiers
        int xp = p.totalExperience;
        assertEquals(List.of(Items.RAW_IRON, Items.IRON_INGOT), mine(Blocks.IRON_ORE), "raw iron, and one proc smelts one ingot");
        assertEquals(xp + 3, p.totalExperience, "the ore's bonus XP");
        // The same stack object is read back, so the spent charge (10 to 9) shows on it directly.
        assertEquals(9, pickaxe.get(ModComponents.SIGIL_SOCKET).charge(), "the pickaxe wore: one charge spent");
        mine(Blocks.STONE);
        assertEquals(xp + 3, p.totalExperience, "stone is no ore");
        // Silk Touch is added to the pickaxe; the test expects it to stop both the smelted ingot
        // and the bonus XP.
        pickaxe.enchant(game.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.SILK_TOUCH).orElseThrow(), 1);
        assertEquals(List.of(Items.RAW_IRON), mine(Blocks.IRON_ORE), "Silk Touch: no smelted ingot");
        assertEquals(xp + 3, p.totalExperience, "nor bonus XP");
        assertEquals(List.of(ModBlocks.METEORITE.asItem()), mine(ModBlocks.METEORITE));
        // The lime cauldron drops a plain cauldron rather than itself.
        assertEquals(List.of(Blocks.CAULDRON.asItem()), mine(ModBlocks.LIME_CAULDRON));
        assertEquals(List.of(ModBlocks.PURE_CALCITE.asItem()), mine(ModBlocks.PURE_CALCITE));

        ItemStack sword = socketed(Items.IRON_SWORD);
        p.getInventory().setItem(0, sword);
        // Twenty ticks restore the attack cooldown, so the hit counts as a full swing.
        game.tick(20); // the swing recharges
        Zombie zombie = J29CombatEffectsTest.zombie(X + 1.5, 0.5);
        p.attack(zombie);
        assertEquals(9, sword.get(ModComponents.SIGIL_SOCKET).charge(), "a hit wears the sword: one charge spent");
        zombie.discard();
        // Clearing the inventory keeps the pickaxe and sword out of later tests.
        p.getInventory().clearContent();
    }
}
