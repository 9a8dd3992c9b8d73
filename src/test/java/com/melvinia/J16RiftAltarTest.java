/*
 * Drives the Rift Altar end to end: a player uses the altar block, presses menu buttons by id, and
 * the world is ticked until waves, boss or timer end the rift, after which keys, fragments, stats
 * and messages are checked. The first two tests share the ALTAR position and lean on the inherited
 * helpers arena, use, button, run, start, menu and altar. The second test also joins another
 * player and removes it in a finally block, even when an assertion fails. The last three tests
 * call the static level, wave, codec, loot and reward functions directly, without starting a rift.
 */
package com.melvinia;

import static com.melvinia.Rifts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.rift.RiftCodecs;
import com.melvinia.rift.RiftDifficulty;
import com.melvinia.rift.RiftLevelData.Era;
import com.melvinia.rift.RiftLevelData;
import com.melvinia.rift.RiftLootTable;
import com.melvinia.rift.RiftReward;
import com.melvinia.rift.RiftSession.RiftState;
import com.melvinia.rift.RiftWaveEngine;
import com.melvinia.rift.WavePlan;
import com.melvinia.screen.RiftAltarScreen;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J16: the Rift Altar, driven through its block, its menu buttons, ticks and kills. */
class J16RiftAltarTest extends GameTest {
    /**
     * Altar position far out on the X axis, used by both rift tests; the second test places its
     * other player three blocks west of it.
     */
    static final BlockPos ALTAR = new BlockPos(160_000, 65, 0);

    @Test
    void riftRunsFromStartThroughWavesAndBossToRewards() {
        ServerPlayer p = arena(ALTAR);
        use(p, ALTAR, ItemStack.EMPTY);
        game.tick(2);
        assertInstanceOf(RiftAltarScreen.class, game.minecraft.gui.screen());
        button(0); // Check: no essence in the altar
        assertFalse(altar(ALTAR).isRiftActive());
        // The refused start leaves the rift inactive and leaves the essence error code in the open
        // menu, where the test reads it back.
        assertEquals(RiftAltarBlockEntity.ERR_NEED_ESSENCE, menu().getErrorCode());
        game.tick(40);
        putEssence();
        button(0);
        assertTrue(altar(ALTAR).isRiftActive());
        assertTrue(Ui.widget("Close Rift").visible, "the client's altar mirrors its owner: only the owner may close");
        // An empty altar after the start shows the essence was taken in.
        assertTrue(altar(ALTAR).isEmpty());
        // Check: while it runs a shift-click puts no essence in, not even onto essence left in the slot
        altar(ALTAR).setItem(RiftAltarBlockEntity.ESSENCE_SLOT, new ItemStack(ModItems.PURE_ESSENCE));
        putEssence();
        assertEquals(1, altar(ALTAR).getItem(RiftAltarBlockEntity.ESSENCE_SLOT).getCount());
        altar(ALTAR).setItem(RiftAltarBlockEntity.ESSENCE_SLOT, ItemStack.EMPTY);
        // Starting level 1 took five experience levels off the ten this check expects, the same
        // cost getXpCost(1) returns in the maths test.
        assertEquals(10 - 5, p.experienceLevel);
        // Given true, run ticks up to 2000 times, and a result of at least two is read as the wave
        // and the boss having both been fought.
        assertTrue(run(ALTAR, true, 2000) >= 2, "the wave and the boss were fought");
        assertFalse(altar(ALTAR).isRiftActive());
        assertTrue(p.getOverlayMessages().stream().anyMatch(m -> m.getString().equals("Rift Level 1 cleared!")));
        // copyAndClear takes the key out of the inventory, so the find after redemption can only
        // see a key the altar handed back.
        ItemStack key = find(p, ModItems.RIFT_KEY).copyAndClear();
        assertEquals(1, key.get(ModComponents.RIFT_KEY_LEVEL));
        // A clear marks the key's wave data complete; the cancelled rift in the next test leaves
        // it incomplete.
        assertTrue(key.get(ModComponents.RIFT_KEY_WAVE).isComplete());
        // Level choice: the clear unlocked up to level 5
        assertEquals(5, menu().getMaxUnlockedLevel());
        // Button 201 moves the selection from 1 to 2, while 306 ends at 5, the unlocked maximum
        // read just above.
        button(201);
        assertEquals(2, menu().getSelectedLevel());
        button(306);
        assertEquals(5, menu().getSelectedLevel());
        button(301);
        // Fragments for the cleared level, once
        button(2);
        // The second press pays nothing: the lesser fragment count stays at one, the level-1
        // amount under the fragment rule in the reward test.
        button(2);
        assertEquals(1, count(p, ModItems.LESSER_RIFT_FRAGMENT));
        // The key is redeemed at the altar
        p.closeContainer();
        // Only messages added after this index are searched, so an earlier rewards line cannot
        // satisfy the check.
        int before = p.getSystemMessages().size();
        use(p, ALTAR, key);
        assertTrue(find(p, ModItems.RIFT_KEY).isEmpty());
        assertTrue(p.getSystemMessages().subList(before, p.getSystemMessages().size()).stream()
                .anyMatch(m -> m.getString().startsWith("Rift L1 Rewards: ")));
    }

    /**
     * Clears invulnerability on the shared game player after every test, so a flag left on by one
     * test cannot carry into the next.
     */
    @AfterEach
    void mortal() { game.player.getAbilities().invulnerable = false; }

    @Test
    void riftIsCancelledOnlyByItsOwnerFailsOnTimeAndOwesKeysToTheDead() {
        ServerPlayer p = arena(ALTAR);
        // The second player joins three blocks west of the altar, close enough to be enrolled as a
        // participant once the opening has passed.
        ServerPlayer other = Joins.join("J16Other", ALTAR.getX() - 3);
        try {
            start(ALTAR);
            // Stats are read before the run and compared as deltas, so counts recorded by earlier
            // tests do not matter.
            int cancelled = menu().getStatCancelled(), failed = menu().getStatFailed();
            run(ALTAR, false, 210); // past the opening: the other player joins the rift
            assertTrue(altar(ALTAR).getActiveSession().getParticipants().contains(other.getUUID()));
            use(other, ALTAR, ItemStack.EMPTY);
            // The other player sends the close button, id 1, as a raw click packet, so the server
            // itself must refuse a non-owner.
            other.connection.receive(new ServerboundContainerButtonClickPacket(other.containerMenu.containerId, 1));
            game.tick(1);
            assertTrue(altar(ALTAR).isRiftActive(), "only the owner cancels");
            // Nobody living left in range: the rift holds; the owner continues it
            p.teleportTo(ALTAR.getX() + 40.5, ALTAR.getY(), ALTAR.getZ());
            other.kill(game.level);
            assertTrue(altar(ALTAR).getActiveSession().isSuspended());
            assertTrue(other.getSystemMessages().stream().anyMatch(m -> m.getString().startsWith("The rift holds")));
            // Back within a few blocks, the owner presses button 3 to resume, which returns the
            // session to WAVE_ACTIVE before button 1 cancels it.
            p.teleportTo(ALTAR.getX() + 3.5, ALTAR.getY(), ALTAR.getZ() + 0.5);
            button(3);
            assertFalse(altar(ALTAR).getActiveSession().isSuspended());
            assertEquals(RiftState.WAVE_ACTIVE, altar(ALTAR).getActiveSession().getState());
            button(1);
            assertFalse(altar(ALTAR).isRiftActive());
            assertEquals(cancelled + 1, menu().getStatCancelled());
            // The cancelled rift still hands the owner a key, but with its wave data incomplete.
            assertFalse(find(p, ModItems.RIFT_KEY).get(ModComponents.RIFT_KEY_WAVE).isComplete());
            // The dead participant is owed its key, delivered after the respawn
            assertTrue(find(other, ModItems.RIFT_KEY).isEmpty());
            // Respawn returns a new player object, so the variable is replaced before the owed key
            // is looked up, and three ticks let it arrive.
            other = game.server.getPlayerList().respawn(other, false, Entity.RemovalReason.KILLED);
            game.tick(3);
            assertFalse(find(other, ModItems.RIFT_KEY).isEmpty());
            // A rift left to its timer fails
            game.tick(40);
            start(ALTAR);
            run(ALTAR, false, 12_500);
            assertFalse(altar(ALTAR).isRiftActive());
            assertTrue(p.getOverlayMessages().stream().anyMatch(m -> m.getString().equals("Rift failed! Time expired.")));
            assertEquals(failed + 1, menu().getStatFailed());
        } finally {
            // The other player leaves even if an assertion fails, so it does not linger into later
            // tests.
            Joins.leave(other);
        }
    }

    @Test
    void riftMathsFollowTheEraBudgetTimerAndUnlockRules() {
        // Era boundaries: 64 is the last PURE level, 65 to 121 are GREATER, and 122 starts
        // PERFECT.
        assertEquals(List.of(Era.PURE, Era.GREATER, Era.GREATER, Era.PERFECT),
                IntStream.of(64, 65, 121, 122).mapToObj(RiftLevelData::getEra).toList());
        // Essence counts restart in each era: level minus 57 in GREATER (65 gives 8, 121 gives 64)
        // and level minus 114 in PERFECT (122 gives 8, 178 gives 64).
        assertArrayEquals(new int[] {64, 8, 64, 8, 64}, IntStream.of(64, 65, 121, 122, 178).map(RiftLevelData::getEssenceCount).toArray());
        assertEquals(19_350, RiftLevelData.getTotalBudget(100)); // (100 - 57) x 9 pure levels x 50
        assertEquals(38_880, RiftLevelData.getSpawnBudget(178)); // 64 x 81 x 50, less the altar's 85 %
        assertEquals(5, RiftLevelData.getXpCost(1));
        assertEquals(12_100, RiftLevelData.getTimerTicks(81));
        assertEquals(18_000, RiftLevelData.getTimerTicks(178));
        // Unlocks by rift/milestones.json (1, 5, ..., 30): the next milestone after the best clear
        assertArrayEquals(new int[] {1, 5, 5, 10, 178}, IntStream.of(0, 1, 4, 5, 30).map(RiftLevelData::getMaxUnlockedLevel).toArray());
        assertFalse(RiftLevelData.canAttemptLevel(0, 30));
        // Level 10: the band's miniboss takes 1.5 % a level since 5 (45 of 500); two waves ramp 9 and 11 of 20 shares
        assertEquals(List.of(205, 250), RiftWaveEngine.generate(10, 0).waves().stream().map(WavePlan.Wave::waveBudget).toList());
        WavePlan plan = RiftWaveEngine.generate(100, 0); // from level 65 the boss's adds take 15 %
        // Worked: level 100's total is 19,350, whose 15 % is 2,902.5, kept as 2,902 for the adds;
        // the remaining 16,448 is the spawn budget, which the waves must spend exactly.
        assertEquals(List.of(2_902, 16_448), List.of(plan.addsBudget(), plan.spawnBudget()));
        assertEquals(plan.spawnBudget(), plan.waves().stream().mapToInt(WavePlan.Wave::waveBudget).sum());
        assertEquals("Calm", RiftDifficulty.forLevel(10).getLabel());
        assertEquals("Rough", RiftDifficulty.forLevel(11).getLabel());
        // Labels change between levels 10 and 11, and level 0 falls in no tier, so it gets the ???
        // label.
        assertEquals("???", RiftDifficulty.forLevel(0).getLabel());
    }

    /** A band's per_level key written "010" is level 10's boss; a tier color that is not #RRGGBB and a boss color that is a format are refused. */
    @Test
    void riftFilesReadKeysAndColorsAsWritten() {
        // Shared boss prefix left open, so each case appends its own fields and closing braces;
        // the band covers levels 9 and 10.
        String boss = "{\"levels\": [9, 10], \"name\": \"T\", \"boss\": {\"entity\": \"minecraft:husk\", \"name\": \"Warden\"";
        // The key "010" is read as level 10, so level 9 keeps the band's boss name Warden and
        // level 10 takes the override Lord.
        var band = RiftCodecs.decodeBand("t", json(boss + ", \"per_level\": {\"010\": {\"name\": \"Lord\"}}}}")).getOrThrow();
        assertEquals(List.of("Warden", "Lord"), band.bosses().stream().map(b -> b.name).toList());
        assertTrue(RiftCodecs.decodeBand("t", json(boss + ", \"color\": \"bold\"}}")).isError());
        // #F55 is the short form and -FF5555 has no hash; both are refused, and the color is
        // passed as the assertion message so a failing case names itself.
        for (String color : new String[] {"#F55", "-FF5555"})
            assertTrue(RiftCodecs.decodeDifficulty("t", json("{\"tiers\": [{\"level_min\": 1, \"level_max\": 10, \"label\": \"Calm\", \"color\": \""
                    + color + "\"}]}")).isError(), color);
    }

    /**
     * Parses text into a Gson object; getAsJsonObject throws if the top level is not an object.
     */
    static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    @Test
    void rewardsFollowTheWaveShareBudgetAndFragmentRules() {
        // Rewards go to the shared game player, whose inventory is cleared first so the fragment
        // counts start from zero.
        ServerPlayer p = game.player;
        p.getInventory().clearContent();
        // Multipliers for 0 to 4 cleared waves of 4: 0.10 plus 0.15 a wave up to 0.55 at three,
        // then 1.00 for a full clear, compared within 1e-9.
        assertArrayEquals(new double[] {0.10, 0.25, 0.40, 0.55, 1.00}, IntStream.rangeClosed(0, 4)
                .mapToDouble(w -> new ModComponents.RiftKeyWaveData(w, 4).getRewardMultiplier()).toArray(), 1e-9);
        // Level 65, the first GREATER level, builds the twisted key.
        assertTrue(RiftReward.buildKey(65, 0, 3, false, null).is(ModItems.TWISTED_RIFT_KEY));
        // The budget roll spends at most its budget: 50 at level 1, a quarter of it on a quarter-cleared key
        int spent = RiftLootTable.generateLootSeparated(p, 1, 1.0).budgetLoot().stream()
                .mapToInt(s -> s.is(Items.IRON_INGOT) ? 10 * s.getCount() / 2 : 15 * s.getCount() / 3).sum();
        // The spend is rebuilt from the stacks, pricing iron at 10 per two ingots and any other
        // item at 15 per three, and must land above 40 and not above the 50 budget.
        assertTrue(spent > 40 && spent <= 50, "spent " + spent);
        var quarter = RiftLootTable.generateLootSeparated(p, 1, 0.25);
        // A quarter of 50 is 12.5, and the roll fits a single 10-point pair of iron ingots.
        assertEquals(List.of("2 minecraft:iron_ingot"), quarter.budgetLoot().stream().map(ItemStack::toString).toList());
        // The first supplement stack holds one item at level 1 and five at level 50.
        assertEquals(1, quarter.supplementLoot().getFirst().getCount());
        assertEquals(5, RiftLootTable.generateLootSeparated(p, 50, 1.0).supplementLoot().getFirst().getCount());
        // Chest retention maps 10 to 100 %, 8 to 60 % and 1 to 20 %.
        assertArrayEquals(new int[] {100, 60, 20}, IntStream.of(10, 8, 1).map(RiftLootTable::getChestRetentionPercent).toArray());
        // Fragments: one lesser a level to 64, then level - 57 rift fragments, then nines of perfect
        for (int level : new int[] {64, 65, 130}) RiftAltarBlockEntity.giveFragmentReward(p, level);
        assertEquals(List.of(64, 8, 1, 7), List.of(count(p, ModItems.LESSER_RIFT_FRAGMENT), count(p, ModItems.RIFT_FRAGMENT),
                count(p, ModItems.PERFECT_RIFT_FRAGMENT), count(p, ModItems.GREATER_RIFT_FRAGMENT)));
    }
}
