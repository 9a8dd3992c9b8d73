package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.melvinia.client.model.ItemModelProperties;
import com.melvinia.component.ModComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J46: a classed bow drawn and loosed (its arrows carry the archer's attributes, the draw speeds the archer), a trident thrown. */
class J46RangedTest extends GameTest {
    static final int X = 460_000;

    static ItemStack classed(ItemStack stack, ModComponents.AttributeModifierData... mods) {
        stack.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("ranger", "Ranger", 0x55AA55, true, "", "",
                List.of(mods), List.of(), "craft", false));
        return stack;
    }

    /** Draws the held item for the ticks (the client's right click, its packet to the server), then lets go. */
    static void drawAndLoose(int ticks) {
        Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND);
        game.tick(ticks);
        game.player.releaseUsingItem();
        game.clientPlayer.releaseUsingItem();
    }

    @Test
    void classedBowAndTrident() {
        var p = game.player;
        J32EmpoweredTest.reset(X + 0.5, 0.5);
        p.getInventory().setSelectedSlot(0);
        // The bow is in the classed weapons: one that already has a class with no rolled modifier keeps the game's damage.
        p.getInventory().setItem(0, classed(new ItemStack(Items.BOW)));
        game.tick(2); // the bow reaches the client

        // Check: a bow with no arrow to loose does not draw.
        Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND);
        game.tick(2);
        assertFalse(p.isUsingItem(), "no arrows, no draw");

        // The unrolled bow drawn full: the game's damage.
        p.getInventory().setItem(9, new ItemStack(Items.ARROW, 8));
        Zombie first = J29CombatEffectsTest.zombie(X + 0.5, 6.5);
        drawAndLoose(20);
        float plain = J29CombatEffectsTest.loss(first, 3);
        assertEquals(6f, plain, 1e-4f, "the arrow flies and hits: 2 x its speed 3");
        assertEquals(7, Rifts.count(p, Items.ARROW), "one arrow loosed");
        first.discard();

        // The classed bow: arrow damage doubles the arrow's, pierce 1 passes through the first zombie, draw speed 1.
        p.getInventory().setItem(0, classed(new ItemStack(Items.BOW), J29CombatEffectsTest.mod("generic.arrow_damage", 1),
                J29CombatEffectsTest.mod("generic.pierce", 1), J29CombatEffectsTest.mod("generic.draw_speed", 1)));
        Zombie near = J29CombatEffectsTest.zombie(X + 0.5, 6.5);
        Zombie far = J29CombatEffectsTest.zombie(X + 0.5, 9.5);
        game.tick(2);
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND);
        game.tick(10);
        assertEquals(speed * 1.2, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "the archer moves faster while drawing");
        ItemStack drawn = game.clientPlayer.getUseItem();
        assertEquals(1.0f, new ItemModelProperties.BowPull().get(drawn, null, game.clientPlayer, 0), 1e-6f,
                "the client's pull: 10 ticks drawn at twice the speed");
        game.tick(10);
        game.player.releaseUsingItem();
        game.clientPlayer.releaseUsingItem();
        float nearLoss = J29CombatEffectsTest.loss(near, 3);
        assertEquals(2 * plain, nearLoss, 1e-4f, "arrow damage 1 doubles the arrow's damage");
        assertEquals(nearLoss, far.getMaxHealth() - far.getHealth(), 1e-4f, "pierce: the arrow goes on into the zombie behind");
        game.tick(1);
        assertEquals(speed, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "the boost ends with the draw");
        near.discard();
        far.discard();

        // A thrown trident: lifesteal (from the chestplate) heals by half the 8 it deals.
        p.setItemSlot(EquipmentSlot.CHEST, classed(new ItemStack(Items.IRON_CHESTPLATE), J29CombatEffectsTest.mod("generic.lifesteal", 0.5)));
        p.getInventory().setItem(0, new ItemStack(Items.TRIDENT));
        Zombie target = J29CombatEffectsTest.zombie(X + 0.5, 6.5);
        game.tick(2);
        p.setHealth(10);
        drawAndLoose(10);
        assertTrue(p.getInventory().getItem(0).isEmpty(), "the trident leaves the hand");
        assertEquals(8f, J29CombatEffectsTest.loss(target, 3), 1e-4f);
        assertEquals(14f, p.getHealth(), 1e-4f, "healed 8 x 0.5");
        target.discard();
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        p.getInventory().clearContent();
    }
}
