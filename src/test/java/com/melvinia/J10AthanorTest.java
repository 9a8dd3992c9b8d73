/*
 * Checks the athanor two ways: built in play by sneak-using a full consecrated, empowered rhabdos
 * on a furnace and fed through its two menus, then driven tick by tick through its block entity.
 * The first test follows one run from furnace to quicklime: the shard in the upper half's reserve
 * heats the vessel, the sword in the lower menu turns to essence, and calcite calcines once heat
 * passes the minimum. The second fixes the speed curve at five heat values, then checks when fuel
 * is lit, how heat grows, that heat survives breaking and placing, and that a blaze rod burns.
 */
package com.melvinia;

import static com.melvinia.Rifts.swap;
import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.AthanorBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.AthanorBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.item.RhabdosItem;
import com.melvinia.screen.AthanorReserveScreenHandler;
import com.melvinia.screen.AthanorScreenHandler;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders;
import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** J10: a rhabdos pours 300 Numen into a furnace, which becomes an Athanor; a reserve shard heats it; gear becomes essence; calcite calcines. */
class J10AthanorTest extends GameTest {
    /**
     * TOP must be free for the upper half that appears when the furnace is converted.
     */
    static final BlockPos LOW = new BlockPos(100_000, 64, 0), TOP = LOW.above();

    @Test
    void pouredFurnaceBurnsReserveFuelIntoHeatSmeltsGearAndCalcines() {
        var p = game.player;
        NumenTest.reset(LOW.east(2));
        game.level.setBlockAndUpdate(TOP, Blocks.AIR.defaultBlockState());
        game.level.setBlockAndUpdate(LOW, Blocks.FURNACE.defaultBlockState());

        ItemStack rod = new ItemStack(ModItems.RHABDOS);
        rod.set(ModComponents.RHABDOS_CONSECRATED, true);
        rod.set(ModComponents.RHABDOS_EMPOWERED, true);
        // Filled to capacity, so after the 300 poured the rod holds capacity minus 300.
        rod.set(ModComponents.NUMEN_HELD, RhabdosItem.capacity(rod));
        p.setItemInHand(InteractionHand.MAIN_HAND, rod);
        // Sneaking makes the click pour Numen into the furnace.
        p.setShiftKeyDown(true);
        click(LOW);
        p.setShiftKeyDown(false);
        assertTrue(game.level.getBlockState(LOW).is(ModBlocks.ATHANOR));
        assertEquals(DoubleBlockHalf.UPPER, game.level.getBlockState(TOP).getValue(AthanorBlock.HALF));
        assertEquals(RhabdosItem.capacity(rod) - 300, RhabdosItem.stored(p.getMainHandItem()), 1e-9);

        // An empty hand makes the following clicks open menus.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.getInventory().setItem(1, new ItemStack(Items.IRON_SWORD));
        p.getInventory().setItem(2, new ItemStack(ModItems.LESSER_ASTRAL_SHARD));
        p.getInventory().setItem(3, new ItemStack(Items.FEATHER));
        p.getInventory().setItem(4, new ItemStack(Items.CALCITE));
        game.tick(1); // the sword rolls its class in the inventory

        click(TOP); // the upper half opens the reserve
        var reserve = assertInstanceOf(AthanorReserveScreenHandler.class, menu());
        // Moves the shard from inventory slot 2 into slot 0 of the reserve.
        swap(0, 2);
        assertTrue(reserve.getSlot(0).getItem().is(ModItems.LESSER_ASTRAL_SHARD));
        p.closeContainer();

        click(LOW);
        var athanor = assertInstanceOf(AthanorScreenHandler.class, menu());
        swap(0, 3); // check: a feather cannot be processed
        assertTrue(athanor.getSlot(0).getItem().isEmpty() && p.getInventory().getItem(3).is(Items.FEATHER));
        swap(0, 1);
        assertTrue(athanor.getSlot(0).getItem().is(Items.IRON_SWORD));
        // Stops as soon as either output count rises, at most 400 ticks.
        tickUntil(() -> athanor.getLesserOutputCount() + athanor.getPureOutputCount() > 0, 400);
        assertTrue(athanor.getSlot(0).getItem().isEmpty(), "the sword was smelted");
        assertTrue(game.level.getBlockState(TOP).getValue(AthanorBlock.LIT), "both halves are lit");

        // the reserve shard burns on into heat: calcination starts from 50 000
        tickUntil(() -> athanor.getHeat() >= AthanorBlockEntity.CALCINE_MIN_HEAT, 1200);
        swap(0, 4);
        // Slot 2 of the athanor menu is where the quicklime shows up.
        tickUntil(() -> athanor.getSlot(2).getItem().is(ModItems.QUICKLIME), 400);
        assertTrue(athanor.getSlot(0).getItem().isEmpty());
    }

    @Test
    void heatAndFuelRules() {
        // Fixed points of the speed curve: 500 at no heat, 1250 at 100 000, 2000 at MAX_HEAT, 3000
        // at 250 000 and 4000 at MAX_OVERHEAT.
        assertEquals(500, AthanorBlockEntity.speedPermilleAt(0));
        assertEquals(1250, AthanorBlockEntity.speedPermilleAt(100_000));
        assertEquals(2000, AthanorBlockEntity.speedPermilleAt(AthanorBlockEntity.MAX_HEAT));
        assertEquals(3000, AthanorBlockEntity.speedPermilleAt(250_000));
        assertEquals(4000, AthanorBlockEntity.speedPermilleAt(AthanorBlockEntity.MAX_OVERHEAT));

        BlockPos low = LOW.east(4);
        // Both halves are set directly, so no rhabdos or Numen is involved.
        game.level.setBlockAndUpdate(low, ModBlocks.ATHANOR.defaultBlockState());
        game.level.setBlockAndUpdate(low.above(), ModBlocks.ATHANOR.defaultBlockState().setValue(AthanorBlock.HALF, DoubleBlockHalf.UPPER));
        var be = (AthanorBlockEntity) game.level.getBlockEntity(low);
        // The menu is used only to read the heat.
        var view = (AthanorScreenHandler) be.createMenu(0, game.player.getInventory(), game.player);
        int fuel = AthanorBlockEntity.FUEL_SLOT;

        be.setItem(fuel, new ItemStack(ModItems.LESSER_ASTRAL_SHARD));
        game.tick(3);
        // With nothing in the input the vessel counts as idle, so the shard stays whole and no
        // heat appears.
        assertEquals(1, be.getItem(fuel).getCount(), "a shard is never lit into an idle vessel");
        assertEquals(0, view.getHeat());

        be.setItem(AthanorBlockEntity.INPUT_SLOT, new ItemStack(Items.CALCITE));
        be.setItem(fuel, fuel(Items.STRING, 40_000)); // 250 000 heat: more than a plain fuel may bring
        game.tick(3);
        // With calcite in the input the vessel is not idle, so the refusal comes from the fuel
        // itself.
        assertTrue(be.getItem(fuel).is(Items.STRING), "a plain fuel does not light past the threshold");
        be.setItem(fuel, fuel(Items.LAVA_BUCKET, 40_000)); // lava may
        game.tick(1);
        assertTrue(be.getItem(fuel).is(Items.BUCKET), "the lava is burnt, the bucket stays");
        game.tick(10);
        // The tick that burnt the lava adds no heat; only the ten ticks after it add BURN_RATE
        // each.
        assertEquals(10 * AthanorBlockEntity.BURN_RATE, view.getHeat(), "fuel becomes heat at the burn rate");
        assertTrue(be.getItem(AthanorBlockEntity.INPUT_SLOT).is(Items.CALCITE), "no calcination below 50 000 heat");
        assertTrue(be.getItem(AthanorBlockEntity.PURE_OUTPUT_SLOT).isEmpty());

        // broken, it keeps its heat on the item and has it again when placed; a blaze rod is a fuel
        game.player.gameMode.destroyBlock(low);
        // The athanor item dropped by breaking it; getFirst fails the test if nothing dropped.
        ItemStack broken = game.level.getEntitiesOfClass(ItemEntity.class, new AABB(low).inflate(1), e -> e.getItem().is(ModBlocks.ATHANOR.asItem())).getFirst().getItem();
        BlockPos again = low.east(3), cold = low.east(6);
        game.level.setBlockAndUpdate(again.below(), Blocks.STONE.defaultBlockState());
        game.level.setBlockAndUpdate(cold.below(), Blocks.STONE.defaultBlockState());
        // Using the dropped item on the stone places the athanor at again, where its heat is read
        // back.
        Rifts.use(game.player, again.below(), broken);
        view = (AthanorScreenHandler) ((AthanorBlockEntity) game.level.getBlockEntity(again)).createMenu(0, game.player.getInventory(), game.player);
        assertEquals(10 * AthanorBlockEntity.BURN_RATE, view.getHeat(), "placed again with its heat");
        // A new athanor item carries no heat, giving a cold vessel for the blaze rod.
        Rifts.use(game.player, cold.below(), new ItemStack(ModBlocks.ATHANOR));
        be = (AthanorBlockEntity) game.level.getBlockEntity(cold);
        be.setItem(fuel, new ItemStack(Items.BLAZE_ROD));
        game.tick(1);
        assertTrue(be.getItem(fuel).isEmpty(), "the blaze rod burns");
    }

    private static ItemStack fuel(net.minecraft.world.item.Item item, int ticks) {
        // Any item becomes fuel through a COOKING_FUEL component with a constant burn time, here
        // in ticks.
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.COOKING_FUEL, new CookingFuel(new ResolvableInt.Constant(ticks),
                ResolvableFloat.fromKey(ContextFloatProviders.COOKING_DEFAULT_SPEED_MULTIPLIER)));
        return stack;
    }

    private static AbstractContainerMenu menu() {
        // One tick lets the menu opened on the server reach the client player, whose open menu is
        // returned.
        game.tick(1);
        return game.clientPlayer.containerMenu;
    }

    private static void tickUntil(BooleanSupplier done, int max) {
        // Checks before each tick and stops early once the condition holds; the assertion fails if
        // max ticks pass without it.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) game.tick(1);
        assertTrue(done.getAsBoolean(), "not reached in " + max + " ticks");
    }

    private static void click(BlockPos pos) {
        var p = game.player;
        // A right-click aimed at the block's centre on its north face, with whatever is in the
        // main hand.
        p.gameMode.useItemOn(p, game.level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }
}
