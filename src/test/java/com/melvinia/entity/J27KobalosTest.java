/*
 * Checks the kobalos creature in the shared test game: a world director brings one to a player, it
 * flees once the player comes near, and lost health pays out dropped items in 10% steps, with the
 * rest on death. The second test measures those steps with small hits, then feeds inline JSON to
 * the loot-band parser. Drops are counted as item entities near the kobalos, so the second test's
 * kobalos stands 2,000 blocks away along z.
 */
package com.melvinia.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.GameTest;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class J27KobalosTest extends GameTest {
    static final int X = 270_000;

    @BeforeEach
    void clear() {
        // Full health, an empty inventory and the player one block above y 64, where the director
        // test lays its floor.
        game.player.setHealth(game.player.getMaxHealth());
        game.player.getInventory().clearContent();
        game.player.teleportTo(X + 0.5, 65, 0.5);
    }

    static List<? extends KobalosEntity> alive() {
        // Dead ones are filtered out, so a corpse does not end the day loop.
        return game.level.getEntities(ModEntities.KOBALOS, LivingEntity::isAlive);
    }

    static int drops(KobalosEntity k) {
        // Counts every item entity within 12 blocks of the kobalos's box, whoever dropped it.
        return game.level.getEntitiesOfClass(ItemEntity.class, k.getBoundingBox().inflate(12), e -> true).size();
    }

    @Test
    void directorSpawnsItFleesAndPaysPerHealthStep() {
        for (int x = -48; x <= 48; x++) for (int z = -48; z <= 48; z++)
            game.level.setBlockAndUpdate(new BlockPos(X + x, 64, z), Blocks.STONE.defaultBlockState());
        // the director's pity check runs once a day (a player unmet for five days is sought out
        // 20 to 44 blocks away); its wild roll, 40 to 72 blocks away, may come first
        for (int day = 0; day < 60 && alive().isEmpty(); day++) {
            long t = game.level.getGameTime();
            // Sets the last tick of the current day so the next tick starts a new one: t = 50,000
            // gives 71,999, then 72,000.
            game.level.getLevelData().setGameTime(t - t % 24_000 + 24_000 - 1);
            game.tick(1);
        }
        KobalosEntity kobalos = alive().get(0);
        double d = kobalos.distanceTo(game.player);
        assertTrue(d >= 19 && d <= 73, "appears 20 to 72 blocks away: " + d);

        game.player.teleportTo(kobalos.getX() + 5, kobalos.getY(), kobalos.getZ());
        game.tick(20);
        assertEquals(KobalosEntity.FLEE, kobalos.state(), "alarmed by the player, then it flees");

        assertEquals(0, drops(kobalos));
        // For a maximum of 40, 10 damage leaves 30, or 75%: below both the 90% and 80% marks.
        kobalos.hurtServer(game.level, game.level.damageSources().playerAttack(game.player), kobalos.getMaxHealth() * 0.25f);
        int twoSteps = drops(kobalos);
        assertTrue(twoSteps > 0, "a quarter of its health crosses two 10% steps");
        kobalos.hurtServer(game.level, game.level.damageSources().playerAttack(game.player), 10_000f);
        assertTrue(drops(kobalos) > twoSteps, "the rest pays out on death");
    }

    @Test
    void lootStepsAndTheLootTableRules() {
        KobalosEntity k = ModEntities.KOBALOS.create(game.level, EntitySpawnReason.EVENT);
        k.setPos(X + 0.5, 65, 2_000.5); // away from where the director's kobalos may have dropped its loot
        game.level.addFreshEntity(k);
        float max = k.getMaxHealth();
        var hit = game.level.damageSources().playerAttack(game.player);
        // 5% lost leaves 95%; 6% more leaves 89%, past the 90% mark; 5% more leaves 84%, not yet
        // at 80%.
        k.hurtServer(game.level, hit, max * 0.05f);
        assertEquals(0, drops(k), "half a step pays nothing");
        game.tick(11); // past the hurt cooldown
        k.hurtServer(game.level, hit, max * 0.06f);
        int one = drops(k);
        assertTrue(one > 0, "crossing 10% pays a throw");
        game.tick(11);
        k.hurtServer(game.level, hit, max * 0.05f);
        assertEquals(one, drops(k), "16% lost: still one step");
        k.discard();
        game.level.getEntitiesOfClass(ItemEntity.class, k.getBoundingBox().inflate(12), e -> true).forEach(ItemEntity::discard);

        List<KobalosLoot.Band> bands = KobalosLoot.parse("""
                {"bands": [{"deaths": [5], "entries": [{"item": "minecraft:diamond", "chance": 1, "count": [3, 1]}]},
                           {"deaths": [0, 4], "rolls": 7, "entries": [
                             {"item": "minecraft:no_such_item", "chance": 1}, {"item": "minecraft:iron_ingot", "chance": 0},
                             {"item": "minecraft:enchanted_book", "chance": 1}, {"item": "minecraft:gold_ingot", "chance": 2}]}]}""");
        // The [0, 4] band is written second but sorts first; its gold entry is the only one kept,
        // and its chance of 2 is the total.
        assertEquals(0, bands.get(0).from(), "bands are sorted by their first death");
        assertEquals(7, bands.get(0).rolls());
        assertEquals(1, bands.get(0).entries().size(), "unknown items, no chance and a book without enchantment are skipped");
        assertEquals(2, bands.get(0).total());
        KobalosLoot.Entry diamond = bands.get(1).entries().get(0);
        // The diamond band names no rolls and gets 20; its count [3, 1] is read as 1 to 3, and a
        // single death with no end leaves it open up to Integer.MAX_VALUE.
        assertEquals(20, bands.get(1).rolls());
        assertEquals(1, diamond.min());
        assertEquals(3, diamond.max());
        assertEquals(Integer.MAX_VALUE, bands.get(1).to());
        assertNull(KobalosLoot.parse("{\"tables\": []}"), "without bands the old tables are kept");
    }
}
