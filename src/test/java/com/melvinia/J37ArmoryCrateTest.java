/*
 * Places an Armory Crate on a stone floor, opens it and shift-clicks two inventory items toward it
 * through client click packets. Only the sword, which has gained CLASS_DATA, is accepted; the
 * feather stays in the inventory. The sword is still in the crate after the menu is closed and
 * reopened. Breaking the crate drops both the sword, with its data, and the crate's own item.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.component.ModComponents;
import com.melvinia.screen.ArmoryCrateScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J37: the Armory Crate keeps class items (shift-clicked in from the client), refuses the rest, and gives them back when broken. */
class J37ArmoryCrateTest extends GameTest {
    /**
     * The crate is placed by using its item on FLOOR, so it stands one block above.
     */
    static final BlockPos FLOOR = new BlockPos(370_000, 63, 0), CRATE = FLOOR.above();

    @Test
    void crateStoresClassItemsOnly() {
        var p = game.player;
        NumenTest.reset(CRATE.east(2));
        p.setHealth(p.getMaxHealth());
        game.level.setBlockAndUpdate(FLOOR, Blocks.STONE.defaultBlockState());
        Rifts.use(p, FLOOR, new ItemStack(ModBlocks.ARMORY_CRATE));
        assertTrue(game.level.getBlockState(CRATE).is(ModBlocks.ARMORY_CRATE));

        p.getInventory().setItem(9, new ItemStack(Items.IRON_SWORD));
        p.getInventory().setItem(10, new ItemStack(Items.FEATHER));
        // The crate only takes items with CLASS_DATA, and the sword gets that component after a
        // tick in the inventory.
        game.tick(1); // the sword rolls its class in the inventory
        assertTrue(p.getInventory().getItem(9).has(ModComponents.CLASS_DATA));
        Ui.use(p, CRATE);
        assertInstanceOf(ArmoryCrateScreenHandler.class, p.containerMenu);
        // crate menu: 0-26 crate, 27-53 inventory (inventory slot 9 is menu slot 27)
        J34CraftingTest.click(27, ContainerInput.QUICK_MOVE);
        // Inventory slots 9 and 10 show in the crate menu as slots 27 and 28.
        J34CraftingTest.click(28, ContainerInput.QUICK_MOVE);
        assertTrue(p.containerMenu.getSlot(0).getItem().is(Items.IRON_SWORD), "the class item goes in");
        assertTrue(p.getInventory().getItem(10).is(Items.FEATHER), "the feather is refused");
        p.closeContainer();
        Ui.use(p, CRATE);
        assertTrue(p.containerMenu.getSlot(0).getItem().has(ModComponents.CLASS_DATA), "kept while closed");
        p.closeContainer();

        p.gameMode.destroyBlock(CRATE);
        // Collects the item entities that are still present within 2 blocks of the crate's block
        // box after it breaks.
        var drops = game.level.getEntitiesOfClass(ItemEntity.class, new AABB(CRATE).inflate(2), e -> !e.isRemoved());
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.IRON_SWORD) && e.getItem().has(ModComponents.CLASS_DATA)),
                "a broken crate gives its items back: " + drops);
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(ModBlocks.ARMORY_CRATE.asItem())));
        // Discards the drops and clears the inventory, so neither item is left in the level or on
        // the player.
        drops.forEach(e -> e.discard());
        p.getInventory().clearContent();
    }
}
