package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J49: a thrown egg leaves an eggshell where it lands. */
class J49EggshellsBlastsTest extends GameTest {

    @Test
    void eggLeavesEggshell() {
        int x = 490_000;
        var p = game.player;
        J32EmpoweredTest.reset(x + 0.5, 0.5);
        game.level.setBlockAndUpdate(new BlockPos(x, 65, 6), Blocks.STONE.defaultBlockState()); // a wall ahead, at eye level
        J32EmpoweredTest.use(new ItemStack(Items.EGG, 4));
        assertEquals(3, p.getMainHandItem().getCount(), "one egg thrown");
        var around = p.getBoundingBox().inflate(8);
        assertEquals(1, game.level.getEntitiesOfClass(ThrownEgg.class, around).size());
        game.tick(5);
        assertTrue(game.level.getEntitiesOfClass(ThrownEgg.class, around).isEmpty(), "the egg broke");
        var shells = game.level.getEntitiesOfClass(ItemEntity.class, around, e -> e.getItem().is(ModItems.EGGSHELL));
        assertEquals(1, shells.size(), "an eggshell where it landed");
        assertTrue(shells.getFirst().getZ() > 4, "at the wall, not at the thrower's feet");
        shells.getFirst().discard();
        p.getInventory().clearContent();
    }
}
