/*
 * Two world checks. A thrown egg, stopped by a wall, leaves an eggshell item where it broke. A TNT
 * blast primes nearby Empowered TNT, while a rift bonus chest survives both that blast and the
 * larger second one. Blocks are placed by the player's clicks, so the game's placement rules
 * apply.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.entity.EmpoweredTntEntity;
import com.melvinia.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J49: a thrown egg leaves an eggshell; a blast sets off Empowered TNT, and rift blocks resist it. */
class J49EggshellsBlastsTest extends NumenTest {
    /**
     * An X column of its own, away from the other tests.
     */
    static final int X = 490_000;

    @Test
    void eggLeavesEggshell() {
        var p = game.player;
        J32EmpoweredTest.reset(X + 0.5, 0.5);
        // The stone sits six blocks ahead at eye level, so the egg hits it rather than the ground.
        game.level.setBlockAndUpdate(new BlockPos(X, 65, 6), Blocks.STONE.defaultBlockState()); // a wall ahead, at eye level
        J32EmpoweredTest.use(new ItemStack(Items.EGG, 4));
        // Four eggs in hand and one use leave 3, proving a single throw.
        assertEquals(3, p.getMainHandItem().getCount(), "one egg thrown");
        var around = p.getBoundingBox().inflate(8);
        assertEquals(1, game.level.getEntitiesOfClass(ThrownEgg.class, around).size());
        // Five ticks are enough for the egg to cross the six blocks and break.
        game.tick(5);
        assertTrue(game.level.getEntitiesOfClass(ThrownEgg.class, around).isEmpty(), "the egg broke");
        var shells = game.level.getEntitiesOfClass(ItemEntity.class, around, e -> e.getItem().is(ModItems.EGGSHELL));
        assertEquals(1, shells.size(), "an eggshell where it landed");
        // A shell with z above 4 lies near the wall at z 6, not near the thrower at z 0.5.
        assertTrue(shells.getFirst().getZ() > 4, "at the wall, not at the thrower's feet");
        shells.getFirst().discard();
        p.getInventory().clearContent();
    }

    @Test
    void blastSetsOffEmpoweredTnt() {
        BlockPos tnt = new BlockPos(X, 64, 100);
        reset(tnt.east(5));
        // A 9 by 9 stone floor one block below the TNT row gives the clicked blocks something to
        // be placed on.
        for (BlockPos f : BlockPos.betweenClosed(tnt.offset(-4, -1, -4), tnt.offset(4, -1, 4)))
            game.level.setBlockAndUpdate(f.immutable(), Blocks.STONE.defaultBlockState());
        click(new ItemStack(Blocks.TNT), tnt.below());
        click(new ItemStack(ModBlocks.EMPOWERED_TNT), tnt.below().east(2));
        click(new ItemStack(ModBlocks.RIFT_BONUS_CHEST), tnt.below().west(2));
        assertTrue(game.level.getBlockState(tnt.west(2)).is(ModBlocks.RIFT_BONUS_CHEST));
        click(new ItemStack(Items.FLINT_AND_STEEL), tnt);
        // Forty blocks east keeps the player clear of both blasts.
        game.player.teleportTo(X + 40.5, 64, 100.5); // out of the blast's reach
        // Eighty ticks cover the plain TNT's fuse, so its blast has gone off by the next checks.
        game.tick(80);
        assertTrue(game.level.getBlockState(tnt.below()).isAir(), "the stone under the TNT is broken");
        assertTrue(game.level.getBlockState(tnt.east(2)).isAir());
        assertEquals(1, game.level.getEntitiesOfClass(EmpoweredTntEntity.class, new AABB(tnt.east(2))).size(), "the blast primed the Empowered TNT");
        assertTrue(game.level.getBlockState(tnt.west(2)).is(ModBlocks.RIFT_BONUS_CHEST), "the bonus chest resists the blast");
        // Thirty more ticks let the primed Empowered TNT explode, and the chest must still stand.
        game.tick(30); // the Empowered TNT's own, bigger blast
        assertTrue(game.level.getBlockState(tnt.west(2)).is(ModBlocks.RIFT_BONUS_CHEST));
    }
}
