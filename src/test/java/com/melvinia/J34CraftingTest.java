/*
 * Crafts through real client click packets: stacks are laid into the player's 2x2 grid or a
 * crafting table's 3x3 grid from inventory slots, the result slot is read and then shift-clicked
 * out, and the inventory is checked. A second path, match, asks the server's recipe manager
 * directly what a grid would make, so matching rules are checked without moving items. The Athanor
 * test uses the same click helper on the Athanor's menu, and J37 uses it on the crate's menu. The
 * first two tests clear the shared player's inventory and close the menu when done.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.component.ModComponents;
import com.melvinia.item.BlankGrimoireItem;
import com.melvinia.item.GlyphItem;
import com.melvinia.item.ModItems;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** J34: the five custom crafting recipes in the player's 2x2 grid and at a crafting table, clicked from the client. */
class J34CraftingTest extends GameTest {
    /**
     * The crafting menu's level access points here, and the Athanor's floor sits 4 east and 1
     * below it.
     */
    static final BlockPos TABLE = new BlockPos(340_000, 64, 0);

    /**
     * Sends one click on the player's open menu with button 0, carrying that menu's id and current
     * state id.
     */
    static void click(int slot, ContainerInput input) {
        var menu = game.player.containerMenu;
        game.minecraft.getConnection().send(new ServerboundContainerClickPacket(menu.containerId, menu.getStateId(), slot, 0, input));
        // One tick lets the server apply the click and sync the menu before the next click reads
        // or changes it.
        game.tick(1);
    }

    /**
     * Lays the stacks (null = empty cell) into the open menu's grid from the player's inventory (inventory slot 9 is menu
     * slot invBase), then shift-clicks the result out; returns what the result slot showed.
     */
    static ItemStack craft(int invBase, ItemStack... grid) {
        var p = game.player;
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] == null) continue;
            // Cell i goes through inventory slot 9+i, which the menu shows as slot invBase+i;
            // picking that up and dropping it on grid slot 1+i moves the whole stack. Example: at
            // a table (invBase 10), cell 3 goes to inventory slot 12, menu slot 13, then grid slot
            // 4.
            p.getInventory().setItem(9 + i, grid[i]);
            click(invBase + i, ContainerInput.PICKUP);
            click(1 + i, ContainerInput.PICKUP);
        }
        // Copied before the shift-click, because the quick move takes the result out and uses up
        // the grid.
        ItemStack shown = p.containerMenu.getSlot(0).getItem().copy();
        click(0, ContainerInput.QUICK_MOVE);
        return shown;
    }

    /**
     * Every sigil built here has the same first string and an empty list, so potency is the only
     * thing that varies between tests.
     */
    static ItemStack sigil(double potency) {
        ItemStack s = new ItemStack(ModItems.SIGIL);
        s.set(ModComponents.SIGIL_DATA, new ModComponents.SigilData("critical_rate", potency, List.of()));
        return s;
    }

    /**
     * A stack of n chalk dust dyed colour c.
     */
    static ItemStack dust(int n, DyeColor c) { return ChalkDustBlock.dyed(new ItemStack(ModBlocks.CHALK_DUST, n), c); }

    @Test
    void customRecipesCraftInTheGrids() {
        var p = game.player;
        J32EmpoweredTest.reset(TABLE.getX() + 1.5, 0.5);
        // 2x2 grid of the player's own menu: result 0, grid 1-4, inventory 9-35
        ItemStack gem = craft(9, sigil(40), new ItemStack(ModItems.WARP_GEM));
        // In the player grid a sigil at 40 and a warp gem give a warp gem that carries the sigil's
        // potency of 40.
        assertTrue(gem.is(ModItems.WARP_GEM) && gem.get(ModComponents.SIGIL_DATA).potency() == 40, "attuned warp gem");
        // The same sigil with a plain book gives a grimoire with sigil data.
        ItemStack book = craft(9, sigil(40), new ItemStack(Items.BOOK));
        assertTrue(book.is(ModItems.GRIMOIRE) && book.has(ModComponents.SIGIL_DATA), "grimoire");
        // Cells 1, 2 and 4 hold white dust and cell 3 holds a red dye. Its result is not returned
        // here but is counted in the inventory below.
        craft(9, dust(1, DyeColor.WHITE), dust(1, DyeColor.WHITE), new ItemStack(Items.DYE.pick(DyeColor.RED)), dust(1, DyeColor.WHITE));
        assertEquals(1, Rifts.count(p, ModItems.WARP_GEM));
        assertEquals(1, Rifts.count(p, ModItems.GRIMOIRE));
        // One white-dust-and-dye craft yields three red dust, so the red dust in the inventory
        // must add up to 3.
        assertEquals(3, p.getInventory().getNonEquipmentItems().stream()
                .filter(s -> s.is(ModBlocks.CHALK_DUST.asItem()) && ChalkDustBlock.colorOf(s) == DyeColor.RED).mapToInt(ItemStack::getCount).sum());
        // The player's grid slot 1 is empty once the dust craft has been shift-clicked out.
        assertTrue(p.inventoryMenu.getSlot(1).getItem().isEmpty(), "the grid is used up");

        // a crafting table: result 0, grid 1-9, inventory 10-36
        J32EmpoweredTest.reset(TABLE.getX() + 1.5, 0.5);
        // Opens a crafting menu on the server whose level access is TABLE, giving result slot 0,
        // grid 1-9 and inventory 10-36.
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new CraftingMenu(id, inv, ContainerLevelAccess.create(game.level, TABLE)),
                Component.literal("Crafting")));
        // The three nulls skip the top row, so the red dust lands in grid slots 4-6, the middle
        // row. A row of same-coloured dust makes chalk with a dye colour.
        ItemStack chalk = craft(10, null, null, null, dust(1, DyeColor.RED), dust(1, DyeColor.RED), dust(1, DyeColor.RED));
        assertTrue(chalk.is(ModItems.CHALK) && chalk.has(DataComponents.DYED_COLOR), "red chalk from a row of red dust");
        // A blank grimoire must spend a tick in the inventory before BlankGrimoireItem.wants can
        // read it. It is then taken back out to use as the ring's centre.
        p.getInventory().setItem(0, new ItemStack(ModItems.BLANK_GRIMOIRE));
        game.tick(1); // the blank seals its roll in the inventory
        ItemStack blank = p.getInventory().removeItemNoUpdate(0);
        ItemStack[] ring = new ItemStack[9];
        // Index 4 is the centre of a 3x3 grid. The other eight cells are glyphs of the force the
        // sealed blank wants.
        Arrays.setAll(ring, i -> i == 4 ? blank : new ItemStack(GlyphItem.of(BlankGrimoireItem.wants(blank))));
        // Nine cells go through inventory slots 9-17 into grid slots 1-9.
        ItemStack awoken = craft(10, ring);
        assertTrue(awoken.is(ModItems.GRIMOIRE) && awoken.has(ModComponents.GRIMOIRE_UNSET), "awakened grimoire");
        assertEquals(1, Rifts.count(p, ModItems.GRIMOIRE));
        p.closeContainer();
        p.getInventory().clearContent();
    }

    /** The calcination recipes from data run in the Athanor: calcite becomes quicklime once the vessel is hot. */
    @Test
    void calcinationFromDataInTheAthanor() {
        var p = game.player;
        J32EmpoweredTest.reset(TABLE.getX() + 1.5, 0.5);
        // The Athanor is placed by using its item on a stone floor, so it ends up one block above
        // that floor.
        BlockPos floor = TABLE.offset(4, -1, 0), athanor = floor.above();
        game.level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        Rifts.use(p, floor, new ItemStack(ModBlocks.ATHANOR));
        assertTrue(game.level.getBlockState(athanor).is(ModBlocks.ATHANOR));
        // In the Athanor's menu, inventory slots 9 and 10 are menu slots 4 and 5.
        p.getInventory().setItem(9, new ItemStack(Items.CALCITE, 2));
        p.getInventory().setItem(10, new ItemStack(ModItems.LESSER_ASTRAL_SHARD));
        // Using the main hand on the placed Athanor opens its menu.
        p.gameMode.useItemOn(p, game.level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(athanor), Direction.NORTH, athanor, false));
        // athanor menu: 0 input, 1 fuel, 2 pure output, 3 lesser output, 4-30 inventory
        click(4, ContainerInput.QUICK_MOVE);
        // Shift-clicks send the calcite to the input slot and the shard to the fuel slot.
        click(5, ContainerInput.QUICK_MOVE);
        assertEquals(Items.CALCITE, p.containerMenu.getSlot(0).getItem().getItem());
        assertTrue(p.getInventory().getItem(10).isEmpty(), "the shard went in as fuel");
        // Ticks until the pure output slot fills, up to 1500 ticks, so the test does not depend on
        // the exact heat-up time. If 1500 is not enough, the next assertion fails.
        for (int i = 0; i < 1500 && p.containerMenu.getSlot(2).getItem().isEmpty(); i++) game.tick(1);
        assertTrue(p.containerMenu.getSlot(2).getItem().is(ModItems.QUICKLIME), "quicklime from calcite");
        click(2, ContainerInput.QUICK_MOVE);
        // Only the one quicklime in the output at that moment is moved out and counted.
        assertEquals(1, Rifts.count(p, ModItems.QUICKLIME));
        p.closeContainer();
        p.getInventory().clearContent();
    }

    /** What the grid would show: the crafting lookup the menus make, for a w-wide grid (null = empty cell). */
    static ItemStack match(int w, ItemStack... cells) {
        // Height is cells.length / w, and nulls become EMPTY. For example, 6 cells at w 3 make a
        // 3-wide, 2-high input, and 3 cells at w 1 make a column.
        var in = CraftingInput.of(w, cells.length / w, Arrays.stream(cells).map(c -> c == null ? ItemStack.EMPTY : c).toList());
        // Assembles the first crafting recipe that matches in this level. With no match it gives
        // EMPTY, which the assertions read as refused.
        return game.server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, in, game.level).map(h -> h.value().assemble(in)).orElse(ItemStack.EMPTY);
    }

    /** Matching rules: extras, uncharged or out-of-window sigils, the grade cap, dye and dust counts, colours, shape, the blank. */
    @Test
    void recipeMatchingRules() {
        ItemStack gem = new ItemStack(ModItems.WARP_GEM), book = new ItemStack(Items.BOOK), feather = new ItemStack(Items.FEATHER);
        // At w 2, four cells make a 2x2. The null leaves room, but the feather as a third
        // ingredient must stop the match.
        assertTrue(match(2, sigil(40), gem, feather, null).isEmpty(), "an extra item");
        assertTrue(match(2, new ItemStack(ModItems.SIGIL), book).isEmpty(), "an uncharged sigil");
        // 41 is just outside the window that 40 falls in.
        assertTrue(match(2, sigil(41), gem).isEmpty(), "outside the warp gem window");
        // The inner match makes an attuned gem, and the outer match tries to attune it a second
        // time.
        assertTrue(match(2, sigil(40), match(2, sigil(40), gem)).isEmpty(), "an attuned gem is no base");
        assertTrue(match(2, sigil(80.5), book).isEmpty(), "above the grimoire grade cap");
        // Together with 80.5 being refused, this shows the grade cap allows 80 itself.
        assertTrue(match(2, sigil(80), book).is(ModItems.GRIMOIRE), "at the cap");
        assertTrue(match(2, sigil(40), sigil(40), book, null).isEmpty(), "two sigils");

        ItemStack w = dust(1, DyeColor.WHITE), r = dust(1, DyeColor.RED), b = dust(1, DyeColor.BLUE);
        ItemStack red = new ItemStack(Items.DYE.pick(DyeColor.RED));
        assertTrue(match(2, w, w, w, new ItemStack(Items.DYE.pick(DyeColor.WHITE))).isEmpty(), "white dye");
        // At w 3 the six cells make a 3x2 grid with two dyes in it.
        assertTrue(match(3, w, w, w, red, red.copy(), null).isEmpty(), "two dyes");
        assertTrue(match(2, w, w, red, null).isEmpty(), "two dust");
        // White dust at 0, 2 and 6 with the dye at the centre (4) are not next to each other. The
        // recipe matches anyway, since it ignores position, and yields 3.
        assertEquals(3, match(3, w, null, w, null, red, null, w, null, null).getCount(), "shapeless, three out");
        assertTrue(match(3, r, r, b).isEmpty(), "mixed colours");
        // Three red dust in a 2x2 form an L, which is neither a row nor a column.
        assertTrue(match(2, r, r, r, null).isEmpty(), "not a row or a column");
        // In a 3x2, four red dust are a full row plus one more below it.
        assertTrue(match(3, r, r, r, r, null, null).isEmpty(), "four dust");
        assertTrue(match(1, r, r, r).is(ModItems.CHALK), "a column");
        // Three white dust still make chalk, but without a dye colour.
        assertFalse(match(3, w, w, w).has(DataComponents.DYED_COLOR), "white chalk is plain");

        // The inventory is cleared first so that slot 0 is free for the blank to tick in.
        game.player.getInventory().clearContent();
        game.player.getInventory().setItem(0, new ItemStack(ModItems.BLANK_GRIMOIRE));
        game.tick(1);
        ItemStack blank = game.player.getInventory().removeItemNoUpdate(0);
        Item glyph = GlyphItem.of(BlankGrimoireItem.wants(blank));
        ItemStack[] ring = new ItemStack[9];
        Arrays.setAll(ring, i -> i == 4 ? blank : new ItemStack(glyph));
        assertTrue(match(3, ring).has(ModComponents.GRIMOIRE_UNSET));
        // The same sealed blank, but as a stack of two.
        ring[4] = blank.copyWithCount(2);
        assertTrue(match(3, ring).isEmpty(), "a stacked blank");
        // A new blank has never ticked in an inventory, so it is not sealed.
        ring[4] = new ItemStack(ModItems.BLANK_GRIMOIRE);
        assertTrue(match(3, ring).isEmpty(), "an unsealed blank");
        ring[4] = blank;
        // Cell 0 gets the glyph of the first force whose glyph differs from the wanted one.
        ring[0] = new ItemStack(GlyphItem.of(java.util.Arrays.stream(com.melvinia.sigil.SigilForce.values())
                .filter(f -> GlyphItem.of(f) != glyph).findFirst().orElseThrow()));
        assertTrue(match(3, ring).isEmpty(), "a glyph of another force");
    }
}
