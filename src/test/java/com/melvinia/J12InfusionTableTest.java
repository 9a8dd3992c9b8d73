/*
 * Two tests of the infusion table. The first drives the open menu the way a player would: it swaps
 * stacks into the gem and item slots and presses buttons (0 one gem, 3 ten at once, 1 infuse or
 * transform, 2 unlock), then reads back power, lock state and the lit block state after each
 * press. The second calls the block entity directly on a fresh table. It checks the verdict and
 * required power for each infusion level, the level-4 unlock, gear with no affixes, the per-item
 * transformation price and the five vanilla inputs.
 */
package com.melvinia;

import static com.melvinia.Rifts.button;
import static com.melvinia.Rifts.swap;
import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.InfusionTableBlockEntity.InfuseVerdict;
import com.melvinia.block.entity.InfusionTableBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassRoller;
import com.melvinia.item.ModItems;
import com.melvinia.screen.InfusionTableScreenHandler;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** J12: essences and gems fill the table; the sword is infused to level 1 and unlocked; a minecart (and each vanilla input) is empowered. */
class J12InfusionTableTest extends GameTest {
    static final BlockPos TABLE = new BlockPos(120_000, 64, 0);
    /**
     * These menu slot indices are also passed to the block entity's setItem and canPlaceItem in
     * the second test.
     */
    static final int GEM = InfusionTableScreenHandler.GEM_SLOT, ITEM = InfusionTableScreenHandler.ITEM_SLOT;

    @Test
    void powerFromEssencesAndGemsInfusesGearAndTransformsAMinecart() {
        var p = game.player;
        NumenTest.reset(TABLE.east(2));
        game.level.setBlockAndUpdate(TABLE, ModBlocks.INFUSION_TABLE.defaultBlockState());
        p.getInventory().setItem(1, new ItemStack(ModItems.GREATER_PURE_ESSENCE, 15));
        p.getInventory().setItem(2, new ItemStack(Items.DIAMOND));
        p.getInventory().setItem(3, new ItemStack(Items.IRON_SWORD));
        p.getInventory().setItem(4, new ItemStack(Items.MINECART));
        game.tick(1); // the sword rolls its class in the inventory

        Ui.use(p, TABLE);
        game.tick(1);
        var menu = assertInstanceOf(InfusionTableScreenHandler.class, game.clientPlayer.containerMenu);
        swap(GEM, 1);
        button(3); // ten at once
        // Fifteen essences take two presses: the first draws ten and the second the last five,
        // which empties the slot; at 810 power each that makes at least 12,150.
        button(3);
        assertTrue(menu.getSlot(GEM).getItem().isEmpty());
        assertTrue(menu.getCurrentPower() >= 15 * 810);
        swap(GEM, 2);
        int before = menu.getCurrentPower();
        button(0); // one gem
        assertTrue(menu.getCurrentPower() >= before + 100);

        swap(ITEM, 3);
        assertEquals(InfuseVerdict.READY, menu.getInfuseVerdict());
        // The sword rolled at infusion level 0, so the price is the level-1 cost.
        assertEquals(InfusionTableBlockEntity.COST_LEVEL_1, menu.getRequiredPower());
        before = menu.getCurrentPower();
        button(1); // infuse
        assertTrue(menu.isItemLocked() && menu.isInfusionInProgress());
        assertTrue(game.level.getBlockState(TABLE).getValue(BlockStateProperties.LIT));
        // Power drops by exactly the cost as soon as the infusion starts, not when it ends.
        assertEquals(before - InfusionTableBlockEntity.COST_LEVEL_1, menu.getCurrentPower());
        button(2); // unlock: the infusion ends at once
        assertFalse(menu.isItemLocked() || menu.isInfusionInProgress());
        assertFalse(game.level.getBlockState(TABLE).getValue(BlockStateProperties.LIT));
        assertEquals(1, menu.getSlot(ITEM).getItem().get(ModComponents.ITEM_INFUSION).level());

        // swap exchanges the menu slot with inventory slot 4, so the infused sword lands where the
        // minecart was.
        swap(ITEM, 4); // the sword goes back, the minecart in
        assertEquals(1, p.getInventory().getItem(4).get(ModComponents.ITEM_INFUSION).level());
        button(1); // transform
        assertTrue(menu.getSlot(ITEM).getItem().is(ModItems.EMPOWERED_MINECART));
        game.tick(InfusionTableBlockEntity.TRANSFORMATION_TICKS);
        // The transformation lock lasts TRANSFORMATION_TICKS; after they pass the item is free
        // again, so the unlock press below finds nothing locked.
        assertFalse(menu.isItemLocked());

        // check: unlock with nothing locked is refused and changes nothing
        int power = menu.getCurrentPower();
        button(2);
        assertEquals(power, menu.getCurrentPower());
        assertTrue(menu.getSlot(ITEM).getItem().is(ModItems.EMPOWERED_MINECART));
    }

    @Test
    void costsAndCaps() {
        // A second table three blocks east is used without a menu; it starts with no power, so
        // every priced verdict in the loop is NO_POWER.
        BlockPos pos = TABLE.east(3);
        game.level.setBlockAndUpdate(pos, ModBlocks.INFUSION_TABLE.defaultBlockState());
        var be = (InfusionTableBlockEntity) game.level.getBlockEntity(pos);
        assertEquals(InfuseVerdict.NOTHING, be.verdictAt(0));
        assertFalse(be.canPlaceItem(GEM, new ItemStack(Items.FEATHER)), "only gems and essences feed the table");
        assertEquals(100, be.getGemPower(new ItemStack(Items.DIAMOND)));
        assertEquals(810, be.getGemPower(new ItemStack(ModItems.GREATER_PURE_ESSENCE)));

        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // Rolling a class gives the sword affixes; emptying them later is what yields
        // NO_ATTRIBUTE.
        ClassRoller.rollClass(sword, game.level, ClassRoller.RollSource.CRAFT);
        var data = sword.get(ModComponents.CLASS_DATA);
        int[] costs = {InfusionTableBlockEntity.COST_LEVEL_1, InfusionTableBlockEntity.COST_LEVEL_2, InfusionTableBlockEntity.COST_LEVEL_3};
        for (int level = 0; level < 3; level++) {
            // Each pass stores a copy, so editing sword for the next level leaves the table's
            // stack alone; levels 0, 1 and 2 are priced at the cost of the level above.
            sword.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(level, List.of(), false, -1));
            be.setItem(ITEM, sword.copy());
            assertEquals(costs[level], be.getRequiredPower());
            assertEquals(InfuseVerdict.NO_POWER, be.verdictAt(0));
        }
        sword.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(3, List.of(), false, -1));
        be.setItem(ITEM, sword.copy());
        // With the third field false, level 3 asks for no power and the verdict is AT_LIMIT;
        // setting the field to true in the next step prices level 4.
        assertEquals(InfuseVerdict.AT_LIMIT, be.verdictAt(0), "level 3 is the cap until level 4 is unlocked");
        assertEquals(0, be.getRequiredPower());
        sword.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(3, List.of(), true, -1));
        be.setItem(ITEM, sword.copy());
        assertEquals(InfusionTableBlockEntity.COST_LEVEL_4, be.getRequiredPower());
        // The level-4 unlock is still set, but with the affix list emptied there is nothing left
        // to raise.
        sword.set(ModComponents.CLASS_DATA, data.withModifiers(List.of()));
        be.setItem(ITEM, sword.copy());
        assertEquals(InfuseVerdict.NO_ATTRIBUTE, be.verdictAt(0), "nothing to raise");

        be.setItem(ITEM, new ItemStack(Items.MINECART, 3));
        // Three minecarts at 30,000 means 10,000 per cart.
        assertEquals(30_000, be.getRequiredPower(), "a transformation is priced per item");
        ItemStack cart = new ItemStack(ModItems.EMPOWERED_MINECART);
        cart.set(ModComponents.MINECART_SPEED_LEVEL, 10);
        be.setItem(ITEM, cart);
        assertEquals(InfuseVerdict.AT_LIMIT, be.verdictAt(0), "speed 10 is the last level");

        // the vanilla carpet, door, TNT, totem and water bucket each transform
        for (int i = 0; i < 12; i++) {
            // Twelve loads of ten essences, at 810 each, bank enough power for the five
            // transformations that follow.
            be.setItem(GEM, new ItemStack(ModItems.GREATER_PURE_ESSENCE, 10));
            be.consumeGemBulk(game.player, 10);
        }
        // Map.of has no fixed iteration order, and none is needed, because each input replaces the
        // previous output in the item slot.
        Map.of("red_carpet", ModBlocks.EMPOWERED_CARPET.asItem(), "oak_door", ModBlocks.EMPOWERED_DOOR.asItem(), "tnt", ModBlocks.EMPOWERED_TNT.asItem(),
                "totem_of_undying", ModItems.EMPOWERED_TOTEM, "water_bucket", ModItems.EMPOWERED_WATER_BUCKET).forEach((id, out) -> {
            be.setItem(ITEM, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id))));
            // The id doubles as the failure message, so a failing input is named.
            assertEquals(0, be.performUpgrade(game.player), id);
            assertTrue(be.getItem(ITEM).is(out), id);
            // Waiting out the transformation unlocks the slot before the next input is set.
            game.tick(InfusionTableBlockEntity.TRANSFORMATION_TICKS);
        });
    }
}
