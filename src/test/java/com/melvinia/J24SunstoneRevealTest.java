package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.client.ClientDiscoveryState;
import com.melvinia.client.NumenBarClientState;
import com.melvinia.client.SunstoneClientState;
import com.melvinia.item.ModItems;
import com.melvinia.component.ModComponents;
import com.melvinia.reveal.BlackSun;
import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.DiscoveryPay;
import com.melvinia.reveal.RevealSite;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import java.util.List;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import com.melvinia.block.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class J24SunstoneRevealTest extends GameTest {
    static final int X = 240_000;

    @BeforeEach
    void clear() {
        game.player.setHealth(game.player.getMaxHealth());
        game.player.stopUsingItem();
        game.player.setShiftKeyDown(false);
        game.clientPlayer.stopUsingItem();
        game.player.getInventory().clearContent();
        game.clientPlayer.getInventory().clearContent();
        game.player.getOverlayMessages().clear();
        game.player.teleportTo(X + 0.5, 65, 0.5);
        game.level.getLevelData().setDayTime(6000);
        game.tick(1);
    }

    /** The player raises a sunstone from the client: the stone reaches the client's hand, whose use the server is told of. */
    static void raise(ItemStack stone) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stone);
        game.tick(1);
        assertTrue(Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND).consumesAction());
    }

    /** The client lowers the raised stone. */
    static void lower() {
        Ui.mc().gameMode.releaseUsingItem(game.clientPlayer);
        game.tick(1);
    }

    @Test
    void raiseRevealDiscoverAndBeacon() {
        Mob spider = EntityTypes.SPIDER.create(game.level, EntitySpawnReason.MOB_SUMMONED);
        spider.setPos(X + 6.5, 65, 0.5);
        game.level.addFreshEntity(spider);
        raise(new ItemStack(ModItems.SUNSTONE));
        game.tick(4);
        assertTrue(game.player.isUsingItem());
        assertNotNull(SunstoneClientState.reading(spider.getId()), "the reveal answer reads the spider");
        assertTrue(SunstoneClientState.serverScannable(spider.getId()), "and marks it undiscovered");

        scan(spider);
        assertTrue(ClientDiscoveryState.hasMob(EntityTypes.SPIDER));
        assertTrue(J23RitualsTest.granted("book/scanned_creature"));
        assertTrue(game.player.getInventory().getNonEquipmentItems().stream().anyMatch(s -> s.is(ModItems.LESSER_PURE_ESSENCE)), "discovery pays essence");

        // lowered from the client (the server's player lowers it too), then a powered sunstone placed nearby reads the spider as a beacon
        lower();
        assertFalse(game.player.isUsingItem());
        game.tick(120);
        assertNull(SunstoneClientState.reading(spider.getId()));
        BlockPos floor = new BlockPos(X + 2, 64, 0);
        game.level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        game.player.setShiftKeyDown(true); // a sneak-click places the powered stone
        NumenTest.click(new ItemStack(ModBlocks.POWERED_SUNSTONE), floor);
        game.player.setShiftKeyDown(false);
        assertEquals(ModBlocks.POWERED_SUNSTONE, game.level.getBlockState(floor.above()).getBlock());
        game.tick(21);
        assertNotNull(SunstoneClientState.reading(spider.getId()));
        spider.discard();
    }

    @Test
    void aPlacedFractureSiteIsTrailedUntilItsCoreBreaks() {
        // the chunk the fracture sites' placement picks in the player's cell, with level ground for the site
        var structure = game.level.registryAccess().lookupOrThrow(Registries.STRUCTURE).get(Identifier.fromNamespaceAndPath("melvinia", "fracture_site")).orElseThrow();
        var spread = (RandomSpreadStructurePlacement) game.level.getChunkSource().getGeneratorState().getPlacementsForStructure(structure).getFirst();
        ChunkPos chunk = spread.getPotentialStructureChunk(game.level.getSeed(), X >> 4, 0);
        BlockPos core = new BlockPos(chunk.getMiddleBlockX(), 63, chunk.getMiddleBlockZ());
        for (BlockPos f : BlockPos.betweenClosed(core.offset(-8, -1, -8), core.offset(8, 0, 8)))
            game.level.setBlock(f.immutable(), Blocks.STONE.defaultBlockState(), 2);
        assertEquals(1, game.server.getCommands().performPrefixedCommand(Joins.source(game.player, 2),
                "/place structure melvinia:fracture_site " + core.getX() + " 63 " + core.getZ()));
        assertTrue(game.level.getBlockState(core).is(ModBlocks.FRACTURE_CORE));

        // 200 ticks after walking more than 128 blocks, a raise seeks the trail afresh (not what earlier raises cached)
        game.player.teleportTo(core.getX() + 0.5, 65, core.getZ() + 200.5);
        game.tick(200);
        raise(new ItemStack(ModItems.SUNSTONE));
        game.tick(4);
        assertTrue(SunstoneClientState.sites().contains(new RevealSite(RevealSite.Kind.FRACTURE, core.above())), SunstoneClientState.sites().toString());

        // its core broken, the site is left out of the next search
        game.player.gameMode.destroyBlock(core);
        game.player.releaseUsingItem();
        game.clientPlayer.releaseUsingItem();
        game.player.teleportTo(core.getX() + 0.5, 65, core.getZ() - 199.5);
        game.tick(200);
        raise(new ItemStack(ModItems.SUNSTONE));
        game.tick(4);
        assertTrue(SunstoneClientState.sites().stream().noneMatch(s -> s.kind() == RevealSite.Kind.FRACTURE), SunstoneClientState.sites().toString());
        game.player.releaseUsingItem();
        game.clientPlayer.releaseUsingItem();
    }

    @Test
    void blackSunStalkersAndOreSight() {
        long day = 0;
        while (!BlackSun.isBlackSunDay(game.level.getSeed(), day)) day++;
        try {
            game.level.getLevelData().setDayTime(day * 24000 + 6000); // noon of a black-sun day
            game.player.setXRot(-90); // a stare straight up at the sun
            raise(new ItemStack(ModItems.SUNSTONE));
            game.tick(2);
            assertTrue(SunstoneClientState.blackSunUp(game.clientPlayer.level()), "the stare starts the eclipse");

            // at midnight a spent, haunted stone calls a specter (0.82 a raise); seen, it rises and bites
            game.level.getLevelData().setDayTime(18000);
            game.player.setXRot(0);
            for (int i = 0; i < 20 && SunstoneClientState.stalkerSpecters().isEmpty(); i++) {
                lower();
                game.tick(1);
                ItemStack stone = new ItemStack(ModItems.SUNSTONE);
                stone.set(ModComponents.SUNSTONE_CLARITY, new Clarity.Light(170, game.level.getGameTime(), true));
                raise(stone);
                game.tick(6); // the reveal answers carry the specters to the client
            }
            float bearing = SunstoneClientState.stalkerSpecters().getFirst().bearing();
            game.player.setYRot((float) Math.toDegrees(Math.atan2(-Math.cos(bearing), Math.sin(bearing)))); // turns to it
            float health = game.player.getHealth();
            game.tick(35);
            assertEquals(health - 4, game.player.getHealth(), 1e-3f);
        } finally {
            lower();
            game.player.setXRot(0);
            game.player.setYRot(0);
            game.level.getLevelData().setDayTime(6000);
        }

        // ore sight: with Shift the stones' tooltips name the ores sunstone/ore_sight.json gives each tier
        Ui.mc().keyboardHandler.keyPress(0, 1, new KeyEvent(225, 0, 0));
        try {
            assertTrue(tip(new ItemStack(ModItems.SUNSTONE)).contains("Quartz, Iron"));
            assertTrue(tip(new ItemStack(ModBlocks.POWERED_SUNSTONE)).contains("Quartz, Ancient Debris"));
        } finally {
            Ui.mc().keyboardHandler.keyPress(0, 0, new KeyEvent(225, 0, 0));
        }
    }

    static List<String> tip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.of(game.clientPlayer.level()), game.clientPlayer, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
    }

    static int essence() {
        return game.player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> s.is(ModItems.LESSER_PURE_ESSENCE) || s.is(ModItems.PURE_ESSENCE)).mapToInt(ItemStack::getCount).sum();
    }

    /** The client turns to e and holds its raised sunstone there till the focus reading completes and the server answers. */
    static void scan(net.minecraft.world.entity.Entity e) {
        Vec3 to = e.position().add(0, e.getBbHeight() / 2, 0).subtract(game.clientPlayer.getEyePosition());
        game.clientPlayer.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        game.clientPlayer.setXRot((float) Math.toDegrees(Math.atan2(-to.y, Math.hypot(to.x, to.z))));
        // the reading starts once a reveal answer (one each 20 ticks at most) marks e scannable
        for (int t = 0; t < 20 && !SunstoneClientState.serverScannable(e.getId()); t++) game.tick(1);
        game.tick(NumenBarClientState.FOCUS_TICKS_MAX + 3);
    }

    @Test
    void discoveryPaysOnceInRangeWhileRaised() {
        var far = new ItemEntity(game.level, X + 100.5, 65, 0.5, new ItemStack(Items.DIAMOND));
        var near = new ItemEntity(game.level, X + 3.5, 65, 0.5, new ItemStack(Items.DIAMOND));
        game.level.addFreshEntity(far);
        game.level.addFreshEntity(near);
        scan(near);
        assertEquals(0, essence(), "nothing is paid without a raised revealer");
        raise(new ItemStack(ModItems.SUNSTONE));
        scan(far);
        assertEquals(0, essence(), "nor beyond the reveal radius");
        scan(near);
        int paid = essence();
        assertTrue(paid > 0);
        scan(near);
        assertEquals(paid, essence(), "a known item pays only once");
        far.discard();
        near.discard();

        // the pay rules: nothing for no worth, one lesser below the cheapest drop, a capped
        // budget, and nine of a tier fold into one of the next
        assertArrayEquals(new int[] {0, 0, 0}, DiscoveryPay.roll(0));
        assertArrayEquals(new int[] {1, 0, 0}, DiscoveryPay.roll(5));
        int[] big = DiscoveryPay.roll(1e9);
        assertTrue(big[0] * 40 + big[1] * 200 + big[2] * 1800 <= 10_000 + 1800, "budget_cap bounds the pay");
        assertArrayEquals(new int[] {2, 1, 1}, DiscoveryPay.fold(new int[] {20, 8, 0}));
        assertEquals(200, DiscoveryPay.capItemWorth(5000));
        assertEquals(441, DiscoveryPay.scanWorth(500), 1);
    }
}
