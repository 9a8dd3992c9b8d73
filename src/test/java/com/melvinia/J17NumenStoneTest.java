/*
 * Tests Numen stones placed as lapillus blocks: a glass bottle takes 1000 out as a Numen vial, a
 * vial pours 1000 back, and a test vial fills a lapillus to its 2000 capacity. A ticking stone
 * rooted on pure calcite is mirrored into the client's bar state, a dip needs build permission,
 * and a perfect baetyl placed as a column breaks whole. Each test works at its own offset from
 * STONE so the stones stay apart.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.NumenStoneBlockEntity;
import com.melvinia.client.NumenBarClientState;
import com.melvinia.item.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J17: a stone holds Numen; dipping a test vial, a bottle and a vial moves it; the bar shows it. */
class J17NumenStoneTest extends NumenTest {
    static final BlockPos STONE = new BlockPos(170_000, 64, 0);

    /**
     * Places a lapillus and casts its block entity; the stylus and rhabdos tests reuse it to make
     * their stones.
     */
    static NumenStoneBlockEntity stone(BlockPos at) {
        game.level.setBlockAndUpdate(at, ModBlocks.LAPILLUS.defaultBlockState());
        return (NumenStoneBlockEntity) game.level.getBlockEntity(at);
    }

    @Test
    void dipsFillAndPourAndTheBarShowsTheStone() {
        reset(STONE.south(2));
        // The pure calcite under the stone is what makes it show up in the client bar state later
        // in this test.
        game.level.setBlockAndUpdate(STONE.below(), ModBlocks.PURE_CALCITE.defaultBlockState());
        NumenStoneBlockEntity be = stone(STONE);
        ItemStack flood = new ItemStack(ModItems.TEST_VIAL);
        click(flood, STONE);
        assertEquals(2000, be.stored(), "a test vial floods the lapillus to its capacity");
        assertEquals(1, flood.getCount(), "the test vial is kept");

        // Two bottles so the count shows exactly one was used; the dip takes 1000, one unit.
        ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE, 2);
        assertEquals(InteractionResult.SUCCESS, click(bottle, STONE));
        assertEquals(1000, be.stored());
        assertEquals(1, bottle.getCount());
        assertTrue(game.player.getInventory().contains(new ItemStack(ModItems.NUMEN_VIAL)));

        click(new ItemStack(ModItems.NUMEN_VIAL), STONE);
        assertEquals(2000, be.stored(), "the vial pours its unit back");

        // Ten ticks let the stone's state reach the client, which keys stones by their packed
        // position.
        game.tick(10);
        var bar = NumenBarClientState.stones().get(STONE.asLong());
        assertNotNull(bar, "a calcite-rooted ticking stone is sent to the client");
        assertEquals(2000f, bar.stored());
        assertEquals(2000f, bar.capacity());
    }

    @Test
    void aCreativeBreakOfAPerfectBaetylsTopLeavesNoItem() {
        BlockPos floor = STONE.east(32);
        reset(floor.south(2));
        game.level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // Clicking the item on the floor places a three-block column starting at base, so its top
        // is base.above(2).
        click(new ItemStack(ModBlocks.PERFECT_BAETYL), floor);
        BlockPos base = floor.above();
        assertTrue(game.level.getBlockState(base.above(2)).is(ModBlocks.PERFECT_BAETYL), "a column of three");
        game.player.setGameMode(GameType.CREATIVE);
        // Breaking the top in creative must remove the base too and drop nothing within three
        // blocks.
        game.player.gameMode.destroyBlock(base.above(2));
        assertTrue(game.level.getBlockState(base).isAir(), "the whole column is gone");
        assertEquals(List.of(), game.level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(3)), "nothing dropped");
        // Survival is restored so later tests on the shared player are not in creative.
        game.player.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void aDipMovesOnlyAWholeUnitAndNeedsPermission() {
        BlockPos at = STONE.east(16);
        reset(at.south(2));
        NumenStoneBlockEntity be = stone(at);
        ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
        click(bottle, at);
        // With nothing stored, the bottle is kept and nothing moves.
        assertEquals(1, bottle.getCount(), "an empty stone fills no vial");
        assertEquals(0, be.stored());
        click(new ItemStack(ModItems.TEST_VIAL), at);
        ItemStack vial = new ItemStack(ModItems.NUMEN_VIAL);
        click(vial, at);
        assertEquals(1, vial.getCount(), "a full stone takes no vial");
        assertEquals(2000, be.stored());
        // No glass bottle came back, so the refused vial was not emptied.
        assertFalse(game.player.getInventory().contains(new ItemStack(Items.GLASS_BOTTLE)));
        // In adventure mode the dip returns FAIL and changes neither the stone nor the bottle.
        game.player.setGameMode(GameType.ADVENTURE);
        assertEquals(InteractionResult.FAIL, click(bottle, at), "a player without permission cannot dip");
        assertEquals(2000, be.stored());
        assertEquals(1, bottle.getCount());
    }
}
