package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.melvinia.component.ModComponents;
import com.melvinia.effect.ModEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J48: a two-piece classed set worn (its set bonus): sneaking speed while crouching, water gravity in water, Pack Leader on a wolf tamed with bones. */
class J48MovementTest extends GameTest {
    static final int X = 480_000;

    /** A piece of the "wayfarer" set: sneaking speed +0.5 (set-eligible) and its own perk. */
    static ItemStack piece(ItemStack stack, ModComponents.AttributeModifierData perk) {
        var sneaking = new ModComponents.AttributeModifierData(Identifier.withDefaultNamespace("sneaking_speed"), 0.5, 0.5,
                AttributeModifier.Operation.ADD_VALUE, 1.0, false, true);
        stack.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("wayfarer", "Wayfarer", 0x3366AA, false, "", "",
                List.of(perk), List.of(sneaking), "craft", true));
        return stack;
    }

    @Test
    void sneakingWaterAndPackLeader() {
        var p = game.player;
        J32EmpoweredTest.reset(X + 0.5, 0.5);
        p.setItemSlot(EquipmentSlot.FEET, piece(new ItemStack(Items.IRON_BOOTS), J29CombatEffectsTest.mod("generic.water_gravity", -0.05)));
        p.setItemSlot(EquipmentSlot.LEGS, piece(new ItemStack(Items.IRON_LEGGINGS), J29CombatEffectsTest.mod("generic.pack_leader", 2)));
        game.tick(5);
        assertEquals(1.5, p.getAttributeValue(Attributes.SNEAKING_SPEED), 1e-9, "0.3 + 2 x 0.5, and the two-piece bonus of 20% on each");

        // Crouching: the shift key sets the pose, the speed rises by the sneaking speed.
        float walking = p.getSpeed();
        p.setShiftKeyDown(true);
        game.tick(1);
        assertTrue(p.isCrouching());
        assertEquals(walking * 1.5f, p.getSpeed(), 1e-6f);
        p.setShiftKeyDown(false);
        game.tick(1);
        assertEquals(walking, p.getSpeed(), 1e-6f, "standing again");

        // In water: the gravity modifier; out of it, gone.
        BlockPos feet = p.blockPosition();
        game.level.setBlockAndUpdate(feet, Blocks.WATER.defaultBlockState());
        game.tick(1);
        assertTrue(p.isInWater());
        assertEquals(0.03, p.getAttributeValue(Attributes.GRAVITY), 1e-9, "0.08 - 0.05");
        game.level.setBlockAndUpdate(feet, Blocks.AIR.defaultBlockState());
        game.tick(1);
        assertEquals(0.08, p.getAttributeValue(Attributes.GRAVITY), 1e-9);

        // A wolf fed bones until tamed; Pack Leader 2 buffs it. Check: a wild wolf beside it gets nothing.
        Wolf tamed = J29CombatEffectsTest.mob(EntityTypes.WOLF, X + 3.5, 0.5);
        Wolf wild = J29CombatEffectsTest.mob(EntityTypes.WOLF, X + 5.5, 0.5);
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), new ItemStack(Items.BONE, 64));
        while (!tamed.isTame() && p.getMainHandItem().is(Items.BONE)) p.interactOn(tamed, InteractionHand.MAIN_HAND);
        assertSame(p, tamed.getOwner(), "tamed by the player's bones");
        game.tick(100); // Pack Leader looks for the owner's wolves every 100 ticks
        assertTrue(tamed.hasEffect(ModEffects.PACK_BUFF));
        assertEquals(10.0, tamed.getAttributeValue(Attributes.MAX_HEALTH), 1e-9, "8 + 2");
        assertFalse(wild.hasEffect(ModEffects.PACK_BUFF));
        tamed.discard();
        wild.discard();
        p.getInventory().clearContent();
    }
}
