/*
 * Uses each empowered block and item once, as a player or dispenser would, in separate areas along
 * x 320000 so one check's blocks and mobs do not reach the next. The helpers are shared: reset()
 * puts the shared player back to a known state, and other test classes call it too. floor() lays a
 * stone block to build on, click() uses an item on a block, use() uses it in the air, and
 * dispense() runs the dispenser behaviour for a stack. The second test covers refusals and the
 * minecart level cap. Each test ends with a reset so the player is left clean.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.component.MobLootData;
import com.melvinia.component.ModComponents;
import com.melvinia.entity.EmpoweredMinecartEntity;
import com.melvinia.entity.EmpoweredTntEntity;
import com.melvinia.item.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** J32: the empowered blocks and items, each used once as a player (or a dispenser) would. */
class J32EmpoweredTest extends GameTest {
    /**
     * Arena x origin; each check below works at its own offset from it.
     */
    static final int X = 320_000;

    /**
     * Puts the shared player back to a known state at (x, 64, z) facing yaw 0 and pitch 0. A fall
     * or hurt from one step does not carry into the next.
     */
    static void reset(double x, double z) {
        var p = game.player;
        p.closeContainer();
        p.getInventory().clearContent();
        p.setShiftKeyDown(false);
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.fallDistance = 0;
        p.damageCooldownTime = 0;
        p.teleportTo(x, 64, z);
        // Yaw 0 faces positive z; the snowball check relies on this, with its target 3 blocks
        // along z.
        p.setYRot(0);
        p.setXRot(0);
    }

    /** A right click with this item in the main hand on the top face of pos. */
    static InteractionResult click(ItemLike item, BlockPos pos) {
        return Rifts.use(game.player, pos, new ItemStack(item));
    }

    static InteractionResult use(ItemStack stack) {
        var p = game.player;
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Goes through the server game mode, as a right click in the air would, and returns its
        // result for the refusal checks.
        return p.gameMode.useItem(p, game.level, stack, InteractionHand.MAIN_HAND);
    }

    /** What a dispenser at pos facing east does with the stack (the stand-in has the behaviours, not the dispenser block). */
    static void dispense(BlockPos pos, ItemStack stack) {
        // Facing east puts anything the dispenser spawns at pos.east(), where the TNT check looks.
        var state = Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.EAST);
        DispenserBlock.getDispenseMethod(stack).dispense(new BlockSource(game.level, pos, state, null), stack);
    }

    static BlockPos floor(int dx, int dz) {
        // Stone at y 63 makes y 64 the standing height, so anything placed on it sits at y 64 next
        // to the player's feet.
        BlockPos pos = new BlockPos(X + dx, 63, dz);
        game.level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        return pos;
    }

    @Test
    void empoweredBlocksAndItemsDoTheirThing() {
        var p = game.player;
        var level = game.level;
        // carpet: a fall onto it (the feet on its top, 1/16 up) hurts nothing; the same fall onto stone does
        reset(X + 0.5, 0.5);
        click(ModBlocks.EMPOWERED_CARPET, floor(0, 0));
        assertTrue(level.getBlockState(new BlockPos(X, 64, 0)).is(ModBlocks.EMPOWERED_CARPET));
        // The carpet is 1/16 of a block thick, so the feet are placed on its top surface.
        p.teleportTo(X + 0.5, 64 + 1 / 16.0, 0.5);
        p.fallDistance = 10;
        game.tick(1);
        assertEquals(p.getMaxHealth(), p.getHealth(), "the carpet takes the fall");
        floor(2, 0);
        p.teleportTo(X + 2.5, 64, 0.5);
        p.fallDistance = 10;
        game.tick(1);
        // A fall distance of 10 on stone does 10 - 3 = 7 damage under the vanilla fall rule.
        assertEquals(p.getMaxHealth() - 7, p.getHealth(), 1e-4, "stone does not");

        // door: opens while a player is within 4 blocks, closes when they leave
        reset(X + 6.5, 0.5);
        // The door stands at X+4, two blocks from the player at X+6.5, which is inside the 4-block
        // reach.
        BlockPos door = floor(4, 0).above();
        click(ModBlocks.EMPOWERED_DOOR, door.below());
        game.tick(10);
        assertTrue(level.getBlockState(door).getValue(DoorBlock.OPEN), "near: open");
        p.teleportTo(X + 40.5, 64, 0.5);
        game.tick(10);
        assertFalse(level.getBlockState(door).getValue(DoorBlock.OPEN), "away: closed");

        // TNT lit with flint and steel blows twice as far as vanilla TNT; a dispenser primes it too
        reset(X + 60.5, 0.5);
        BlockPos tnt = floor(60, 4).above();
        click(ModBlocks.EMPOWERED_TNT, tnt.below());
        click(Items.FLINT_AND_STEEL, tnt);
        assertTrue(level.getBlockState(tnt).isAir());
        // The TNT is at X+60 and the zombie at X+72.5, 12 blocks away and beyond the 8 blocks
        // vanilla TNT reaches.
        Zombie far = J29CombatEffectsTest.zombie(X + 72.5, 4.5); // 12 blocks off: out of vanilla TNT's reach (8)
        // The player is moved clear of the blast so only the zombie can be hurt.
        p.teleportTo(X + 100, 64, 0);
        // 81 ticks covers vanilla TNT's 80-tick fuse plus one tick for the explosion.
        game.tick(81);
        assertTrue(far.getHealth() < far.getMaxHealth(), "hit at 12 blocks");
        far.discard();
        BlockPos dispenser = new BlockPos(X + 80, 64, 0);
        ItemStack shots = new ItemStack(ModBlocks.EMPOWERED_TNT, 2);
        dispense(dispenser, shots);
        // One of the two stacked TNT is used up by a single dispense.
        assertEquals(1, shots.getCount());
        assertEquals(1, level.getEntitiesOfClass(EmpoweredTntEntity.class, new AABB(dispenser.east())).size());

        // snowball: knocks back what it hits
        reset(X + 100.5, 0.5);
        Zombie target = J29CombatEffectsTest.zombie(X + 100.5, 3.5);
        use(new ItemStack(ModItems.EMPOWERED_SNOWBALL));
        game.tick(3);
        // Both a strong push along z (the throw direction) and an upward lift are required.
        assertTrue(target.getDeltaMovement().z > 0.5 && target.getDeltaMovement().y > 0.2, "pushed: " + target.getDeltaMovement());
        target.discard();

        // minecart on a rail; shears count as shears for loot
        reset(X + 120.5, 0.5);
        BlockPos rail = floor(122, 0).above();
        level.setBlockAndUpdate(rail, Blocks.RAIL.defaultBlockState());
        // SUCCESS and an empty hand show the cart was placed and the item used up.
        assertEquals(InteractionResult.SUCCESS, click(ModItems.EMPOWERED_MINECART, rail));
        assertTrue(p.getMainHandItem().isEmpty());
        assertEquals(1, level.getEntitiesOfClass(EmpoweredMinecartEntity.class, new AABB(rail)).size());
        BlockPos web = floor(124, 0).above();
        level.setBlockAndUpdate(web, Blocks.COBWEB.defaultBlockState());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EMPOWERED_SHEARS));
        p.gameMode.destroyBlock(web);
        // Exactly one cobweb item must drop next to the block, meaning it was cut rather than
        // broken into string.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(web).inflate(1), e -> e.getItem().is(Items.COBWEB)).size(), "cut, not torn into string");

        // totem: saves a (new) player from death from anywhere in the inventory
        ServerPlayer body = Joins.join("J32", X + 140);
        try {
            body.getInventory().setItem(20, new ItemStack(ModItems.EMPOWERED_TOTEM));
            // The totem sits in slot 20, not in either hand, and 1000 damage would kill the player
            // without it.
            body.hurtServer(level, body.damageSources().generic(), 1000);
            assertTrue(body.isAlive() && body.getHealth() == 1 && body.hasEffect(MobEffects.REGENERATION));
            assertTrue(body.getInventory().getItem(20).isEmpty());
        } finally {
            Joins.leave(body);
        }

        // water bucket fills a cauldron and stays full; bottles give their experience; the pouch gives its loot
        reset(X + 160.5, 0.5);
        BlockPos cauldron = floor(162, 0).above();
        level.setBlockAndUpdate(cauldron, Blocks.CAULDRON.defaultBlockState());
        click(ModItems.EMPOWERED_WATER_BUCKET, cauldron);
        // Level 3 is a full water cauldron, and the empowered bucket stays in hand afterwards.
        assertEquals(3, level.getBlockState(cauldron).getValue(LayeredCauldronBlock.LEVEL));
        assertTrue(p.getMainHandItem().is(ModItems.EMPOWERED_WATER_BUCKET));
        int xp = p.totalExperience;
        use(new ItemStack(ModItems.GREATER_EXPERIENCE_BOTTLE));
        // Exactly 567 experience points per greater bottle, and the bottle is used up.
        assertEquals(xp + 567, p.totalExperience);
        assertTrue(p.getMainHandItem().isEmpty());
        ItemStack pouch = new ItemStack(ModItems.MOB_LOOT_POUCH);
        pouch.set(ModComponents.MOB_LOOT, new MobLootData(List.of(new ItemStack(Items.BONE, 5), new ItemStack(Items.LEATHER, 2))));
        use(pouch);
        assertTrue(p.getMainHandItem().isEmpty());
        assertEquals(5, Rifts.count(p, Items.BONE));
        assertEquals(2, Rifts.count(p, Items.LEATHER));
        // The player is sent back to the arena start for whatever runs next.
        reset(X + 0.5, 0.5);
    }

    /** Refusals: TNT while the tnt_explodes rule is off, a minecart off a rail, an empty pouch; a cart's level is capped and kept. */
    @Test
    void empoweredItemRules() {
        var p = game.player;
        var level = game.level;
        reset(X + 200.5, 0.5);
        BlockPos tnt = floor(202, 0).above();
        click(ModBlocks.EMPOWERED_TNT, tnt.below());
        // The rule is switched off only inside the try; the finally restores it, so a failed
        // assertion still leaves TNT working for later tests.
        level.getGameRules().set(GameRules.TNT_EXPLODES, false, game.server);
        try {
            assertEquals(InteractionResult.PASS, click(Items.FLINT_AND_STEEL, tnt));
            assertTrue(level.getBlockState(tnt).is(ModBlocks.EMPOWERED_TNT));
            // The refusal happens before the flint and steel is used, so it takes no damage.
            assertEquals(0, p.getMainHandItem().getDamageValue(), "the flint is not worn");
            ItemStack shots = new ItemStack(ModBlocks.EMPOWERED_TNT, 2);
            dispense(new BlockPos(X + 204, 64, 0), shots);
            // With the rule off the dispenser keeps both TNT and spawns no entity.
            assertEquals(2, shots.getCount());
            assertTrue(level.getEntitiesOfClass(EmpoweredTntEntity.class, new AABB(tnt).inflate(8)).isEmpty());
        } finally {
            level.getGameRules().set(GameRules.TNT_EXPLODES, true, game.server);
        }

        // tnt.below() is the stone floor, not a rail, so the cart is refused and the stack stays
        // in hand.
        assertEquals(InteractionResult.FAIL, click(ModItems.EMPOWERED_MINECART, tnt.below()));
        assertEquals(1, p.getMainHandItem().getCount(), "kept off a rail");
        BlockPos rail = floor(206, 0).above();
        level.setBlockAndUpdate(rail, Blocks.RAIL.defaultBlockState());
        ItemStack fast = new ItemStack(ModItems.EMPOWERED_MINECART);
        // A speed level of 50 is stored on the item; after placing and breaking the cart, the drop
        // reads 10 and keeps its custom name.
        fast.set(ModComponents.MINECART_SPEED_LEVEL, 50);
        fast.set(DataComponents.CUSTOM_NAME, Component.literal("Zoom"));
        Rifts.use(p, rail, fast);
        var cart = level.getEntitiesOfClass(EmpoweredMinecartEntity.class, new AABB(rail)).get(0);
        // The player attack breaks the cart; the drop is then found within two blocks of the rail.
        cart.hurtServer(level, p.damageSources().playerAttack(p), 5);
        var drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(rail).inflate(2), e -> e.getItem().is(ModItems.EMPOWERED_MINECART)).get(0).getItem();
        assertEquals(10, drop.get(ModComponents.MINECART_SPEED_LEVEL), "capped at 10");
        assertEquals("Zoom", drop.get(DataComponents.CUSTOM_NAME).getString());

        ItemStack empty = new ItemStack(ModItems.MOB_LOOT_POUCH);
        // An empty pouch passes, keeps its count and shows its message on the overlay rather than
        // in chat.
        assertEquals(InteractionResult.PASS, use(empty));
        assertEquals(1, empty.getCount());
        assertEquals("This pouch is empty.", p.getOverlayMessages().getLast().getString());
        reset(X + 0.5, 0.5);
    }
}
