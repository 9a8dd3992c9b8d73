/*
 * Walks one lime vat through its whole life on a shared level and player: two water cauldrons are
 * placed, quicklime is offered to both, hides soak in the cauldron that converts, the cure time is
 * ticked off, an empty hand collects the vellum and the block is broken. The steps must run in
 * this order, because each one depends on what the step before left in the player's hand or in the
 * vat's block entity.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.LimeCauldronBlockEntity;
import com.melvinia.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J11: quicklime slakes a full water cauldron; hides soak a minute; an empty hand collects the vellum. */
class J11LimeCauldronTest extends GameTest {
    /**
     * An x of 110,000 keeps this site apart from the other tests' sites at 120,000 and beyond; the
     * low cauldron stands three blocks east of the vat.
     */
    static final BlockPos VAT = new BlockPos(110_000, 64, 0), LOW = VAT.east(3);

    @Test
    void quicklimeSlakesAFullCauldronAndHidesCureIntoVellum() {
        var p = game.player;
        NumenTest.reset(VAT.north(5));
        game.level.setBlockAndUpdate(VAT, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        game.level.setBlockAndUpdate(LOW, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 2));

        // check: a cauldron below level 3 does not take the quicklime
        Rifts.use(p, LOW, new ItemStack(ModItems.QUICKLIME, 2));
        assertTrue(game.level.getBlockState(LOW).is(Blocks.WATER_CAULDRON));
        assertEquals(2, p.getMainHandItem().getCount(), "the quicklime is kept");

        // Ui.use clicks with whatever the hand holds, here the two quicklime the refused click
        // left behind, so one is spent and one remains.
        assertTrue(Ui.use(p, VAT).consumesAction());
        assertTrue(game.level.getBlockState(VAT).is(ModBlocks.LIME_CAULDRON));
        assertEquals(3, game.level.getBlockState(VAT).getValue(LayeredCauldronBlock.LEVEL));
        assertEquals(1, p.getMainHandItem().getCount());

        Rifts.use(p, VAT, new ItemStack(Items.LEATHER, 2));
        Rifts.use(p, VAT, new ItemStack(Items.ROTTEN_FLESH, 1));
        assertTrue(p.getMainHandItem().isEmpty(), "each click soaks one piece");
        var vat = (LimeCauldronBlockEntity) game.level.getBlockEntity(VAT);
        // Two pieces are soaking: one leather from the first click and the rotten flesh from the
        // second.
        assertEquals(2, vat.getSoakingCount());

        assertEquals(InteractionResult.PASS, Ui.use(p, VAT), "nothing to collect before the cure is done");
        game.tick(LimeCauldronBlockEntity.CURE_TICKS);
        assertEquals(InteractionResult.SUCCESS, Ui.use(p, VAT));
        assertEquals(2, game.level.getEntitiesOfClass(ItemEntity.class, new AABB(VAT).inflate(1),
                e -> !e.isRemoved() && e.getItem().is(ModItems.VELLUM)).size());
        assertEquals(19, vat.getRemainingCures());
        game.level.destroyBlock(VAT, true, p);
        // The filter matches on the registry path, so it counts the plain cauldron item and not
        // the two vellum still lying inside the same box.
        assertEquals(1, game.level.getEntitiesOfClass(ItemEntity.class, new AABB(VAT).inflate(1),
                e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getPath().equals("cauldron")).size(), "a broken vat drops its cauldron");
    }
}
