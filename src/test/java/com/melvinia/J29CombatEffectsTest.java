/*
 * Tests the combat attributes that shape a player's hits. Each test works in its own area set up
 * through J32EmpoweredTest.reset at an x offset, using no-AI mobs on y 64. set adds a transient
 * ADD_VALUE modifier under the single TEST_MOD id, replacing any earlier one. swing waits 20
 * ticks, then returns the health one player hit takes off. loss returns the health lost over a
 * span of ticks. Each test's finally block removes the TEST_MOD modifiers, so later tests see the
 * base values even after a failed assertion.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.component.ModComponents;
import com.melvinia.effect.ModEffects;
import com.melvinia.entity.BlightZoneEntity;
import com.melvinia.entity.PlagueAuraEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

/** J29: a player swings a classed sword (its class modifiers through the mixins): every proc lands, dig speed follows. */
class J29CombatEffectsTest extends GameTest {
    static final int X = 290_000;

    /**
     * Builds a class modifier with id melvinia:path and the value v in both of its value slots, as
     * ADD_VALUE.
     */
    static ModComponents.AttributeModifierData mod(String path, double v) {
        return new ModComponents.AttributeModifierData(Identifier.fromNamespaceAndPath("melvinia", path), v, v,
                AttributeModifier.Operation.ADD_VALUE, 1.0, false, false);
    }

    @Test
    void classedSwordHitAppliesEveryProcAndDigSpeed() {
        var p = game.player;
        J32EmpoweredTest.reset(X, 0);
        BlockPos stone = new BlockPos(X, 63, 3);
        game.level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // The destroy progress is measured before the sword is held, so the dig_speed 1 modifier
        // can be checked as an exact doubling.
        float bare = game.level.getBlockState(stone).getDestroyProgress(p, game.level, stone);

        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.set(ModComponents.CLASS_DATA, new ModComponents.ClassData("warrior", "Warrior", 0xAA0000, true, "", "",
                List.of(mod("generic.bleed_on_hit", 2), mod("generic.blight", 1), mod("generic.plague", 1),
                        mod("generic.stat_steal", 1), mod("generic.whirlwind", 1), mod("generic.spellsurge", 1),
                        mod("generic.dig_speed", 1)), List.of(), "craft", false));
        // Selecting slot 0 before filling it makes the sword the main-hand item.
        p.getInventory().setSelectedSlot(0);
        p.getInventory().setItem(0, sword);
        game.tick(20); // the equipment change applies the class modifiers; the swing recharges
        assertEquals(1.0, p.getAttributeValue(ModAttributes.WHIRLWIND), 1e-9);
        assertEquals(2 * bare, game.level.getBlockState(stone).getDestroyProgress(p, game.level, stone), 1e-6);

        // The zombie stands one block east of the player, within reach of the hit.
        Zombie zombie = zombie(X + 1.5, 0.5);
        float before = zombie.getHealth();
        p.attack(zombie);

        assertTrue(zombie.getHealth() < before, "the hit lands");
        assertTrue(zombie.hasEffect(ModEffects.BLEED), "bleed");
        assertTrue(zombie.hasEffect(ModEffects.SPELLSURGE), "spellsurge mark");
        assertTrue(p.hasEffect(ModEffects.STAT_STEAL), "stat steal on the attacker");
        // Zones, auras and whirlwind swords are looked for within eight blocks of the player.
        var near = p.getBoundingBox().inflate(8);
        assertFalse(game.level.getEntitiesOfClass(BlightZoneEntity.class, near).isEmpty(), "blight zone");
        assertFalse(game.level.getEntitiesOfClass(PlagueAuraEntity.class, near).isEmpty(), "plague aura");
        var swords = game.level.getEntitiesOfClass(Display.ItemDisplay.class, near, d -> d.entityTags().contains("melvinia_whirlwind"));
        assertFalse(swords.isEmpty(), "whirlwind swords");
        TagValueOutput saved = TagValueOutput.createWithoutContext();
        swords.getFirst().saveWithoutId(saved); // a sword saved with the world mid-swirl

        float hit = zombie.getHealth();
        game.tick(61); // bleed deals its stacks every 40 ticks, blight pulses every 20; the whirlwind ends
        assertTrue(zombie.getHealth() < hit, "damage over time");
        // The saved sword is rebuilt with the LOAD spawn reason after the whirlwind has ended, to
        // see how a reloaded sword is handled.
        Display.ItemDisplay loaded = EntityTypes.ITEM_DISPLAY.create(game.level, EntitySpawnReason.LOAD);
        loaded.load(TagValueInput.create(game.level.registryAccess(), saved.buildResult()));
        game.level.addFreshEntity(loaded);
        assertTrue(loaded.isRemoved(), "the saved sword, no longer tracked, is discarded as it loads");
        p.getInventory().clearContent();
        zombie.discard();
    }

    /** The swing maths of PlayerMixin: the undead bonus, crit and super crit, the crit floor, execution below half, armor penetration. */
    @Test
    void swingMaths() {
        var p = game.player;
        J32EmpoweredTest.reset(X + 100, 0);
        Zombie zombie = zombie(X + 101.5, 0.5);
        // Each swing waits 20 ticks, and the player's plain hit on this zombie deals 1, which the
        // expected values build on.
        try {
            set(ModAttributes.UNDEAD_DAMAGE, 1);
            assertEquals(2f, swing(zombie), 1e-4f, "a zombie is undead: x2");
            set(ModAttributes.UNDEAD_DAMAGE, 0);
            set(ModAttributes.CRITICAL_RATE, 1);
            set(ModAttributes.CRITICAL_DAMAGE, 0.5);
            set(ModAttributes.SUPER_CRIT, 1);
            assertEquals(4f, swing(zombie), 1e-4f, "1 x (1.5 + 0.5) x super crit 2");
            set(ModAttributes.CRITICAL_DAMAGE, -0.8);
            set(ModAttributes.SUPER_CRIT, 0);
            // Crit damage −0.8 gives 1 × (1.5 − 0.8) = 0.7, which the floor lifts back to 1.
            assertEquals(1f, swing(zombie), 1e-4f, "a crit never deals less than a plain hit");
            set(ModAttributes.CRITICAL_RATE, 0);
            set(ModAttributes.EXECUTION_DAMAGE, 1);
            // At 10 of the zombie's 20 health the first swing is exactly half. It takes it to 9,
            // so the second swing starts below half.
            zombie.setHealth(10);
            assertEquals(1f, swing(zombie), 1e-4f, "exactly half: no execution bonus");
            assertEquals(2f, swing(zombie), 1e-4f, "below half: x2");
            set(ModAttributes.EXECUTION_DAMAGE, 0);
            set(ModAttributes.ARMOR_PENETRATION, 0.5);
            // 1 + 2 × 0.5 × 0.4 = 1.4.
            assertEquals(1.4f, swing(zombie), 1e-4f, "zombie armor 2 x 0.5 x 0.4 added");
        } finally {
            // The finally block clears all six attributes, whichever assertion failed.
            for (var a : List.of(ModAttributes.UNDEAD_DAMAGE, ModAttributes.CRITICAL_RATE, ModAttributes.CRITICAL_DAMAGE, ModAttributes.SUPER_CRIT,
                    ModAttributes.EXECUTION_DAMAGE, ModAttributes.ARMOR_PENETRATION)) p.getAttribute(a).removeModifier(TEST_MOD);
            zombie.discard();
        }
    }

    /** Effect rules: bleed stacks deal their sum each 40 ticks, spellsurge marks then surges and detonates its bank,
     *  stat steal moves attack damage and decays, both ways at once, plague pulses 0.34 of the hit, blight a sixth of it
     *  six times. */
    @Test
    void effectRules() {
        var p = game.player;
        J32EmpoweredTest.reset(X + 200, 0);
        var attrs = List.of(ModAttributes.BLEED_ON_HIT, ModAttributes.SPELLSURGE, ModAttributes.STAT_STEAL, ModAttributes.PLAGUE, ModAttributes.BLIGHT);
        try {
            set(ModAttributes.BLEED_ON_HIT, 2);
            Zombie z = zombie(X + 201.5, 0.5);
            // The first hit lands at tick 0 and the second at tick 20. loss then runs to tick 40,
            // when both stacks deal their 2.
            swing(z);
            swing(z);
            assertEquals(4f, loss(z, 20), 1e-4f, "two stacks of 2 at the 40th tick");
            set(ModAttributes.BLEED_ON_HIT, 0);
            set(ModAttributes.SPELLSURGE, 1);
            z = zombie(X + 201.5, 10.5);
            assertEquals(1f, swing(z), 1e-4f, "the first hit only marks");
            // Of the 3, 1 is the plain hit and 2 is the surge, 2 × spellsurge 1.
            assertEquals(3f, swing(z), 1e-4f, "the second adds 2 x spellsurge as magic");
            assertEquals(1f, loss(z, 200), 1e-4f, "half the surge is banked and detonates when the mark runs out");
            set(ModAttributes.SPELLSURGE, 0);
            set(ModAttributes.STAT_STEAL, 1);
            z = zombie(X + 201.5, 20.5);
            swing(z);
            // The player's attack goes from 1 to 2, and the zombie's from 3 to 2.
            assertEquals(2.0, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9, "one point of attack taken");
            assertEquals(2.0, z.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
            // After 41 ticks both values are back where they began.
            game.tick(41);
            assertEquals(1.0, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9, "decayed");
            assertEquals(3.0, z.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
            // After another swing both stand at 2 again. The zombie then steals back with its own
            // stat-steal attribute set to 1.
            swing(z);
            z.getAttribute(ModAttributes.STAT_STEAL).setBaseValue(1);
            com.melvinia.effect.StatStealTracker.steal(game.level, z, p); // a zombie with stat steal strikes back
            assertEquals(1.0, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9, "the player keeps its stolen point and loses one");
            assertEquals(3.0, z.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9, "the zombie likewise");
            set(ModAttributes.STAT_STEAL, 0);
            set(ModAttributes.PLAGUE, 1);
            z = zombie(X + 201.5, 30.5);
            swing(z);
            // Plague 1 on a hit of 1 gives one pulse of 0.34 within 40 ticks.
            assertEquals(0.34f, loss(z, 40), 1e-4f, "a plague pulse");
            set(ModAttributes.PLAGUE, 0);
            set(ModAttributes.BLIGHT, 1);
            z = zombie(X + 201.5, 40.5);
            swing(z);
            // One sixth of the hit per pulse, every 20 ticks. Six pulses add up to the full 1.
            assertEquals(1f / 6, loss(z, 20), 1e-4f, "a blight pulse");
            assertEquals(5f / 6, loss(z, 120), 1e-4f, "five more pulses, the last at the end of the zone: the whole hit");
        } finally {
            for (var a : attrs) p.getAttribute(a).removeModifier(TEST_MOD);
            // The 200 ticks let lingering effects and zones from these hits play out before
            // anything else runs in the shared game.
            game.tick(200);
        }
    }

    /** A negative heal-on-hurt costs HP on every hit: that cost is never dodged, and a thorns hit stays a thorns hit. */
    @Test
    void negativeHealOnHurtPenalty() {
        var p = game.player;
        J32EmpoweredTest.reset(X + 300, 0);
        Zombie z = zombie(X + 301.5, 0.5);
        var attrs = List.of(ModAttributes.HEAL_ON_HURT, ModAttributes.DODGE, ModAttributes.FIRE_ATTACKER);
        try {
            set(ModAttributes.HEAL_ON_HURT, -3);
            set(ModAttributes.DODGE, 100); // every dodgeable hit is dodged
            // A fall of 2 plus the 3 that heal-on-hurt −3 costs takes 5 health, even with dodge at
            // 100.
            p.hurtServer(game.level, p.damageSources().fall(), 2);
            assertEquals(p.getMaxHealth() - 5, p.getHealth(), 1e-4f, "a fall cannot be dodged, nor the 3 it costs");
            set(ModAttributes.DODGE, 0);
            set(ModAttributes.FIRE_ATTACKER, 1);
            // The 20-tick waits let the player's hurt cooldown lapse, so each following hit
            // registers.
            game.tick(20);
            p.hurtServer(game.level, p.damageSources().thorns(z), 1);
            assertEquals(0, z.getRemainingFireTicks(), "thorns never set the attacker on fire");
            game.tick(20);
            p.hurtServer(game.level, p.damageSources().mobAttack(z), 1);
            assertTrue(z.getRemainingFireTicks() > 0, "a plain hit does");
        } finally {
            for (var a : attrs) p.getAttribute(a).removeModifier(TEST_MOD);
            // Restores health, which the fall and the hit penalties lowered.
            p.setHealth(p.getMaxHealth());
            z.discard();
        }
    }

    static Zombie zombie(double x, double z) {
        return mob(EntityTypes.ZOMBIE, x, z);
    }

    /** A mob without AI standing at (x, 64, z). */
    static <T extends Mob> T mob(EntityType<T> type, double x, double z) {
        T mob = type.create(game.level, EntitySpawnReason.COMMAND);
        mob.setPos(x, 64, z);
        mob.setNoAi(true);
        game.level.addFreshEntity(mob);
        return mob;
    }

    /**
     * Health lost over the given ticks. Healing would make the result smaller or negative.
     */
    static float loss(Zombie zombie, int ticks) {
        float before = zombie.getHealth();
        game.tick(ticks);
        return before - zombie.getHealth();
    }

    /**
     * One id for every test modifier, so set can replace it and the finally blocks can remove it.
     */
    static final Identifier TEST_MOD = Identifier.fromNamespaceAndPath("melvinia", "j29_test");

    static void set(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> a, double v) {
        var inst = game.player.getAttribute(a);
        // Removing first makes each call replace the previous value rather than add a second
        // modifier.
        inst.removeModifier(TEST_MOD);
        inst.addTransientModifier(new AttributeModifier(TEST_MOD, v, AttributeModifier.Operation.ADD_VALUE));
    }

    static float swing(Zombie zombie) {
        game.tick(20); // full attack strength; the zombie's hurt cooldown runs out
        float before = zombie.getHealth();
        // Only health lost to this call is returned. Damage from earlier effects can land during
        // the wait but is not counted.
        game.player.attack(zombie);
        return before - zombie.getHealth();
    }
}
