/*
 * Tests ritual circles: placing centre and ring sigils, chalking, refusals for bad placements,
 * banking numen from the test vial, summoning, a drain lane, dismantling, and the dial trade a
 * road-walk shake performs. Static helpers build sigil stacks, flat stone floors, chalk runs and
 * vial dips, and the panel tests reuse them. Before each test the player's health is restored and
 * the player is reset; the tests build on separate floor patches 40 blocks apart along X.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.component.ModComponents;
import com.melvinia.component.ModComponents.RitualSigilData;
import com.melvinia.core.Kinds;
import com.melvinia.entity.RitualEntity;
import com.melvinia.item.ModItems;
import com.melvinia.sigil.SigilForce;
import com.melvinia.value.Dial;
import com.melvinia.value.RoadPlan;
import com.melvinia.value.RoadWalk;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class J23RitualsTest extends NumenTest {
    static final int X = 230_000;

    @BeforeEach
    void clear() {
        game.player.setHealth(game.player.getMaxHealth());
        reset(new BlockPos(X, 65, 3));
    }

    static ItemStack sigil(String type, String subject, int tier) {
        ItemStack s = new ItemStack(ModItems.SIGIL);
        // Tier and subject vary; every other field is fixed, with 0 and 20 after the subject and
        // every list empty. Identifier.parse throws on a malformed subject, though an unknown but
        // well-formed id passes.
        s.set(ModComponents.RITUAL_SIGIL_DATA, new RitualSigilData(type, Identifier.parse(subject), 0, 20, tier,
                List.of(), 0, false, 0, List.of(), List.of(), List.of()));
        return s;
    }

    /** The key of the last overlay message, without its "message.melvinia.ritual." prefix. */
    static String said() {
        return lastOverlay().replace("message.melvinia.ritual.", "");
    }

    static void chalk(int sticks, BlockPos pos) {
        ItemStack chalk = new ItemStack(ModItems.CHALK, sticks);
        // Clicks the one stack once per stick; any refused click leaves sticks in the stack.
        for (int i = 0; i < sticks; i++) click(chalk, pos);
    }

    /** The test vial dipped on the circle floods its bank. */
    static void dip(RitualEntity ritual) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TEST_VIAL));
        game.player.interactOn(ritual, InteractionHand.MAIN_HAND);
    }

    /** A stone floor at y 64 with clear air above, around (x0, z0). */
    static BlockPos floor(int x0, int r) {
        // Rewrites a (2r+1)-wide square from y 64 to 69, stone at 64 and air above; for r 6 that
        // is 13 × 13 columns six blocks tall. The square is centred on z 0, and the returned
        // centre sits on the floor.
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) for (int y = 64; y < 70; y++)
            game.level.setBlockAndUpdate(new BlockPos(x0 + x, y, z), (y == 64 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
        return new BlockPos(x0, 64, 0);
    }

    static RitualEntity ritualAt(BlockPos at) {
        // get(0) throws when no living ritual is within three blocks.
        return game.level.getEntitiesOfClass(RitualEntity.class, new AABB(at).inflate(3), e -> e.isAlive()).get(0);
    }

    /** Feeds the ritual's bank with the test vial until its act engine summons; the summoned mobs around it. */
    static List<? extends Mob> summon(RitualEntity ritual, BlockPos centre) {
        List<? extends Mob> summoned = List.of();
        // Up to 200 rounds of one dip and ten ticks, stopping once a mob tagged melvinia.summoned
        // is within eight blocks; the list is empty if none appears.
        for (int t = 0; t < 2000 && summoned.isEmpty(); t += 10) {
            dip(ritual);
            // Each dip must leave numen banked, so an unchalked circle fails at once instead of
            // timing out.
            assertTrue(ritual.getStoredNumen() > 0);
            game.tick(10);
            summoned = game.level.getEntitiesOfClass(Mob.class, new AABB(centre).inflate(8), m -> m.entityTags().contains("melvinia.summoned"));
        }
        return summoned;
    }

    static boolean granted(String id) {
        // Looks up the melvinia advancement on the server and checks the server player's progress
        // on it.
        var holder = game.server.getAdvancements().get(Identifier.fromNamespaceAndPath("melvinia", id));
        return game.player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    @Test
    void sigilPlacesCircleChalkBankAndSummon() {
        BlockPos centre = floor(X, 6);
        ItemStack first = sigil("mob", "minecraft:zombie", 1);
        // The anchoring sigil is used up.
        click(first, centre);
        assertEquals("anchored", said());
        assertTrue(first.isEmpty());
        RitualEntity ritual = ritualAt(centre);
        click(sigil("mob", "minecraft:zombie", 2), centre.east());
        assertEquals(2, ritual.getRingCount());

        ItemStack chalk = new ItemStack(ModItems.CHALK, 20);
        // Twenty sticks on two rings: 2 × 9 = 18 are taken and 2 are left.
        for (int i = 0; i < 20; i++) click(chalk, centre.east());
        assertEquals(2, chalk.getCount(), "nine sticks a ring, the rest refused");
        assertTrue(granted("book/ritual_chalked"));

        ItemStack calcite = new ItemStack(Items.CALCITE, 4);
        // Calcite clicked on the circle is refused with air_refuses; the block above stays air and
        // all four stay in the stack.
        click(calcite, centre.east());
        assertEquals("air_refuses", said());
        assertTrue(game.level.getBlockState(centre.east().above()).isAir());
        assertEquals(4, calcite.getCount());

        // reagents laid on two chalk marks inside the circle: bone and soul ash
        click(new ItemStack(ModBlocks.CHALK_DUST), centre.west());
        click(new ItemStack(ModBlocks.CHALK_DUST), centre.north());
        click(new ItemStack(Items.BONE, 4), centre.west().above());
        click(new ItemStack(ModItems.SOUL_ASH, 4), centre.north().above());

        // the bank is fed by the test vial; the act engine awakens the rings, then buys a zombie
        List<? extends Mob> summoned = summon(ritual, centre);
        assertEquals(EntityTypes.ZOMBIE, summoned.get(0).getType());
        summoned.forEach(Mob::discard); // it would hunt the player
        ritual.discard(); // and the ritual would summon more
        assertTrue(granted("book/summoned"));
    }

    @Test
    void drainLaneTurnsItemsInTheVolumeIntoNumen() {
        BlockPos centre = floor(X + 40, 6);
        // The drain takes minecraft:air as its subject and has one ring, chalked with nine sticks.
        click(sigil("drain", "minecraft:air", 1), centre);
        RitualEntity drain = ritualAt(centre);
        chalk(9, centre.east());
        click(new ItemStack(ModBlocks.CHALK_DUST), centre.west());
        click(new ItemStack(Items.STRING, 8), centre.west().above()); // the drain's fuel
        dip(drain); // pays the awakening
        // After 200 ticks, three ingots are dropped half a block east of the ritual and ticked one
        // at a time, up to 1500 ticks, until they are gone.
        game.tick(200);
        var ingot = new ItemEntity(game.level, drain.getX() + 0.5, 65, drain.getZ(), new ItemStack(Items.IRON_INGOT, 3));
        game.level.addFreshEntity(ingot);
        for (int t = 0; t < 1500 && ingot.isAlive(); t++) game.tick(1);
        assertFalse(ingot.isAlive(), "the ingots are drained away");
        assertTrue(granted("book/drained"));
    }

    @Test
    void ringPlacementBankAndChalkRules() {
        BlockPos centre = floor(X + 80, 7);
        ItemStack second = sigil("mob", "minecraft:zombie", 2);
        // A tier 2 sigil with no centre gives center_first; a tier 1 naming an unknown mob gives
        // not_summonable.
        click(second, centre);
        assertEquals("center_first", said());
        click(sigil("mob", "melvinia:no_such_mob", 1), centre);
        assertEquals("not_summonable", said());
        // Stone just above and east of the centre blocks the first ring's air, giving no_room and
        // keeping the sigil; clearing it lets the same stack anchor.
        game.level.setBlockAndUpdate(centre.above().east(), Blocks.STONE.defaultBlockState());
        ItemStack first = sigil("mob", "minecraft:zombie", 1);
        click(first, centre);
        assertEquals("no_room", said());
        assertEquals(1, first.getCount(), "a refused circle keeps its sigil");
        game.level.setBlockAndUpdate(centre.above().east(), Blocks.AIR.defaultBlockState());
        click(first, centre);
        RitualEntity ritual = ritualAt(centre);
        // With the centre placed, another tier 1 is too_close, and a tier 3 is ring_missing
        // because no tier 2 ring exists yet.
        click(sigil("mob", "minecraft:zombie", 1), centre.east());
        assertEquals("too_close", said());
        click(sigil("mob", "minecraft:zombie", 3), centre.east());
        assertEquals("ring_missing", said());
        // A block three east and two up blocks the second ring's air; once it is removed the tier
        // 2 ring goes in, and a second tier 2 gives ring_exists.
        game.level.setBlockAndUpdate(centre.offset(3, 2, 0), Blocks.STONE.defaultBlockState());
        click(second, centre.east());
        assertEquals("no_room", said(), "the second ring needs its wider air clear");
        game.level.setBlockAndUpdate(centre.offset(3, 2, 0), Blocks.AIR.defaultBlockState());
        click(second, centre.east());
        click(sigil("mob", "minecraft:zombie", 2), centre.east());
        assertEquals("ring_exists", said());

        // an unchalked circle banks nothing; a chalked one banks up to its cap
        dip(ritual);
        // The unchalked circle banks 0; after 18 sticks the same dip banks exactly the cap of 100.
        assertEquals(0, ritual.getStoredNumen());
        chalk(18, centre.east());
        dip(ritual);
        assertEquals(100, ritual.getStoredNumen(), 1e-9, "the bank cap holds the flood");
        // a torch (no collision) may stand inside the volume
        click(new ItemStack(Items.TORCH), centre.east());
        assertTrue(game.level.getBlockState(centre.east().above()).is(Blocks.TORCH));

        // a sneaking attack dismantles the circle into its two sigils
        game.player.setShiftKeyDown(true);
        game.player.attack(ritual);
        game.player.setShiftKeyDown(false);
        assertFalse(ritual.isAlive());
        // Two sigil item entities, one per ring, must lie within three blocks.
        assertEquals(2, game.level.getEntitiesOfClass(ItemEntity.class, new AABB(centre).inflate(3),
                e -> e.getItem().has(ModComponents.RITUAL_SIGIL_DATA)).size());
    }

    /** A dial's displacement from its rest, as the walk measures it. */
    static double displacement(Dial d, double now, double rest) {
        // Folding dials count doublings, log2(now / rest), and give 0 when either value is not
        // positive; now 8 and rest 2 give 2. Other dials divide the difference by the dial's
        // weight.
        if (d.folds) return rest <= 0 || now <= 0 ? 0 : Math.log(now / rest) / Math.log(2);
        return (now - rest) / d.weight();
    }

    @Test
    void aShakeTradesEachDialsOwnShareOfTheOthersDisplacement() {
        // A two-stop route with two item-summoning sigils; the eight forces are written with
        // potencies 1 to 8 in list order.
        var route = new RoadPlan.Route(List.of(new RoadPlan.Stop(0, 0), new RoadPlan.Stop(0, 1)));
        var sigils = List.of(RoadWalk.Sigil.of(Kinds.Id.SUMMON_ITEM), RoadWalk.Sigil.of(Kinds.Id.SUMMON_ITEM));
        int potency = 1;
        List<RoadWalk.Write> writes = new java.util.ArrayList<>();
        for (SigilForce f : List.of(SigilForce.LIFE, SigilForce.DEATH, SigilForce.SPACE, SigilForce.VOID,
                SigilForce.LIGHT, SigilForce.TIME, SigilForce.DESTRUCTION, SigilForce.CREATION))
            writes.add(new RoadWalk.Write(f, potency++));
        int traded = 0;
        // Twenty seeds; the same seed goes into Physics and into a local Random that replays the
        // walk's draws.
        for (long seed = 0; seed < 20; seed++) {
            var trace = new RoadWalk.Trace();
            RoadWalk.walk(route, sigils, writes, Identifier.parse("minecraft:iron_sword"), 100,
                    new RoadWalk.Physics(0, 0.6, seed), trace);
            var rests = trace.stages.get(0).arrived();
            var stop = trace.stages.get(1);
            Dial a = stop.shookA(), b = stop.shookB();
            // the walk's four draws: the pair, then each dial's share
            var draws = new java.util.Random(seed);
            // The two pair draws (12 then 11 choices) only advance the generator; the next two
            // give the shares.
            draws.nextInt(12);
            draws.nextInt(11);
            // half is min(1, slot-12 value × reach) / 2, so each share lies in [half, 2·half); a
            // product of 0.6 gives half 0.3 and shares in [0.3, 0.6).
            double half = Math.min(1.0, stop.taxed().get(Dial.SLOT_12) * trace.reach) / 2;
            double shareA = half + draws.nextDouble() * half, shareB = half + draws.nextDouble() * half;
            double da = displacement(a, stop.taxed().get(a), rests.get(a));
            double db = displacement(b, stop.taxed().get(b), rests.get(b));
            // Counts seeds whose displacements differ, since a trade between equal displacements
            // changes nothing and could not be told apart.
            if (Math.abs(da - db) > 1e-6) traded++;
            // After the shake each dial keeps (1 − share) of its own displacement and gains share
            // of the other's; da 1, db 0 and shareA 0.4 give 0.6.
            assertEquals(da - shareA * da + shareA * db, displacement(a, stop.after().get(a), rests.get(a)), 1e-9, "seed " + seed);
            assertEquals(db - shareB * db + shareB * da, displacement(b, stop.after().get(b), rests.get(b)), 1e-9, "seed " + seed);
        }
        assertTrue(traded > 0, "some shake met two different displacements");
    }
}
