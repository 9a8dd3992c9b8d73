package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.block.ModBlocks;
import com.melvinia.entity.RitualEntity;
import com.melvinia.entity.SummonStamps;
import com.melvinia.entity.minion.SkeletonMinionEntity;
import com.melvinia.entity.minion.ZombieMinionEntity;
import com.melvinia.item.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J50: a summon that drowns keeps its stamps as a drowned; the necromancer's minions never convert. */
class J50ConversionsTest extends NumenTest {
    static final int X = 500_000;

    @AfterEach
    void plain() {
        game.player.getAttribute(ModAttributes.NECROMANCY).setBaseValue(0);
        game.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20);
        game.player.setHealth(20);
    }

    /** The player stands amid the block, 12 blocks every way: what hunts or follows them stays in it. */
    static void standAmid(Block block, BlockPos at) {
        game.player.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-12, -12, -12), at.offset(12, 12, 12)))
            game.level.setBlockAndUpdate(p.immutable(), block.defaultBlockState());
    }

    static List<Mob> around(EntityType<?> kind, BlockPos at) {
        return game.level.getEntitiesOfClass(Mob.class, new AABB(at).inflate(16), m -> m.isAlive() && m.getType() == kind);
    }

    /** A necromancer strikes down a one-health mob of the type: its minion rises. */
    static Mob raise(EntityType<? extends Mob> type, BlockPos at) {
        game.tick(20); // a full swing
        Mob victim = type.create(game.level, EntitySpawnReason.MOB_SUMMONED);
        victim.setPos(at.getX() + 2.5, at.getY(), at.getZ() + 0.5);
        victim.setHealth(1f);
        game.level.addFreshEntity(victim);
        game.player.attack(victim);
        return game.level.getEntitiesOfClass(Mob.class, new AABB(at).inflate(4), m -> m.isAlive() && m.getType() != type).get(0);
    }

    @Test
    void drownedSummonKeepsItsStampsAndMinionsNeverConvert() {
        // a ritual of one ring summons a zombie, stamped as a summon
        BlockPos centre = J23RitualsTest.floor(X, 6);
        reset(centre.above().south(3));
        click(J23RitualsTest.sigil("mob", "minecraft:zombie", 1), centre);
        RitualEntity ritual = J23RitualsTest.ritualAt(centre);
        J23RitualsTest.chalk(9, centre.east());
        click(new ItemStack(ModBlocks.CHALK_DUST), centre.west());
        click(new ItemStack(ModBlocks.CHALK_DUST), centre.north());
        click(new ItemStack(Items.BONE, 4), centre.west().above());
        click(new ItemStack(ModItems.SOUL_ASH, 4), centre.north().above());
        Mob zombie = J23RitualsTest.summon(ritual, centre).get(0);

        // under water it hunts the player (who has health enough to outlast it); 600 ticks there start the
        // conversion, 300 more end it
        BlockPos pool = centre.above();
        game.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        game.player.setHealth(1000);
        standAmid(Blocks.WATER, pool);
        game.tick(910);
        assertFalse(zombie.isAlive());
        List<Mob> drowned = around(EntityTypes.DROWNED, pool);
        assertEquals(1, drowned.size(), "the summon drowned");
        assertTrue(drowned.get(0).entityTags().contains(SummonStamps.MARK), "and kept its stamps");
        drowned.get(0).discard();

        // a zombie minion under water stays a zombie minion
        game.player.getAttribute(ModAttributes.NECROMANCY).setBaseValue(1.0);
        Mob minion = raise(EntityTypes.ZOMBIE, pool);
        assertInstanceOf(ZombieMinionEntity.class, minion);
        game.tick(910);
        assertTrue(minion.isAlive());
        assertEquals(List.of(), around(EntityTypes.DROWNED, pool));
        minion.discard();

        // check: a skeleton minion led into powder snow is refused the stray's conversion
        BlockPos snow = new BlockPos(X + 60, 65, 0);
        standAmid(Blocks.POWDER_SNOW, snow);
        Mob skeleton = raise(EntityTypes.SKELETON, snow);
        assertInstanceOf(SkeletonMinionEntity.class, skeleton);
        game.tick(450); // 140 ticks in the snow start the freezing, 300 more would end it
        assertTrue(skeleton.isAlive(), "it stays a skeleton");
        assertEquals(List.of(), around(EntityTypes.STRAY, snow));
        skeleton.discard();
    }
}
