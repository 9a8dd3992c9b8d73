/*
 * Tests the table of practice end to end. The player first discovers a mob by scanning it through
 * a raised sunstone, then stands beside a table and sends contribute, open and claim payloads from
 * the client. Each test checks the player's item counts and the client's node views. The ordered
 * tests share one game, so the second test reaches nodes that follow the zombie node. It resends
 * the zombie contribution in case that node is not yet done. Every send is followed by two ticks,
 * so the server handles the payloads and the client state catches up before anything is asserted.
 */
package com.melvinia;

import static com.melvinia.Rifts.count;
import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.client.PracticeClientState;
import com.melvinia.screen.TableOfPracticeScreen;
import com.melvinia.item.ModItems;
import com.melvinia.network.PracticeClaimPayload;
import com.melvinia.network.PracticeContributePayload;
import com.melvinia.network.PracticeOpenPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.practice.NodeView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class J25TableOfPracticeTest extends GameTest {
    /**
     * Keeps this class's work far along the x axis, apart from the offsets the other test classes
     * use.
     */
    static final int X = 250_000;

    /**
     * Resets the shared player before each test: health, item use on both the server and client
     * player, both inventories, sneaking, position and any open screen. One tick then lets the
     * reset take hold.
     */
    @BeforeEach
    void clear() {
        game.player.setHealth(game.player.getMaxHealth());
        game.player.stopUsingItem();
        game.clientPlayer.stopUsingItem();
        game.player.getInventory().clearContent();
        game.player.setShiftKeyDown(false);
        game.clientPlayer.getInventory().clearContent();
        game.player.teleportTo(X + 0.5, 65, 0.5);
        game.minecraft.gui.setScreen(null);
        game.tick(1);
    }

    /**
     * Looks up a node in the client's copy of the practice state. An unknown id throws from
     * orElseThrow, which fails the calling test.
     */
    static NodeView node(String id) {
        return PracticeClientState.nodes().stream().filter(n -> n.id().equals(id)).findFirst().orElseThrow();
    }

    /** The player scans a mob through a raised sunstone (the discovery a node waits on). */
    static void discover(EntityType<? extends Mob> type) {
        // The local is called zombie but holds a mob of any given type. It is placed three blocks
        // east of where clear puts the player.
        Mob zombie = type.create(game.level, EntitySpawnReason.MOB_SUMMONED);
        zombie.setPos(X + 3.5, 65, 0.5);
        zombie.setNoAi(true); // held still: one that walks up to the player leaves the look ray before the reading ends
        game.level.addFreshEntity(zombie);
        J24SunstoneRevealTest.raise(new ItemStack(ModItems.SUNSTONE));
        J24SunstoneRevealTest.scan(zombie);
        J24SunstoneRevealTest.lower();
        // Clearing the inventory takes away the sunstone used for the scan, so it cannot affect
        // later item counts.
        game.player.getInventory().clearContent();
        zombie.discard();
    }

    /**
     * Sends the payloads in order before any tick passes. Sending two in one call therefore puts
     * them in the same tick, which the "one offer a tick" check relies on.
     */
    static void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload... payloads) {
        for (var p : payloads) ClientPlayNetworking.send(p);
        game.tick(2);
    }

    /** A table stands beside the player, who uses it with an empty hand. */
    static void openTable() {
        // Places the table two blocks east of the player at foot height. The server's game mode
        // then uses it with an empty main hand, aimed at the top face from the block's centre. The
        // screen reaches the client only after later ticks.
        BlockPos table = new BlockPos(X + 2, 65, 0);
        game.level.setBlockAndUpdate(table, ModBlocks.TABLE_OF_PRACTICE.defaultBlockState());
        game.player.gameMode.useItemOn(game.player, game.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
    }

    @Test
    @Order(1)
    void openContributeOpenChestClaim() {
        discover(EntityTypes.ZOMBIE);
        game.player.getInventory().add(new ItemStack(Items.ROTTEN_FLESH, 8));
        // Check: a request away from a table is ignored
        send(new PracticeContributePayload("zombie", "minecraft:rotten_flesh", false, true));
        assertEquals(8, count(game.player, Items.ROTTEN_FLESH));

        openTable();
        // Two ticks let the screen-open and the node state reach the client before they are
        // checked.
        game.tick(2);
        assertInstanceOf(TableOfPracticeScreen.class, game.minecraft.gui.screen());
        assertEquals(NodeView.STATE_STUDYABLE, node("zombie").state());

        // Insight 10 at 2 per flesh needs five items. Of the eight held, three remain, and the
        // node turns complete.
        send(new PracticeContributePayload("zombie", "minecraft:rotten_flesh", false, true));
        assertEquals(3, count(game.player, Items.ROTTEN_FLESH), "insight 10 at 2 a flesh eats five");
        assertEquals(NodeView.STATE_COMPLETE, node("zombie").state());

        // Opening the chest first fills its options on the client. The claim with an empty option
        // string then pays out three iron ingots.
        send(new PracticeOpenPayload("zombie", "flesh_chest"));
        assertFalse(node("zombie").chests().get(0).options().isEmpty(), "the opened chest shows its items");
        send(new PracticeClaimPayload("zombie", "flesh_chest", ""));
        assertEquals(3, count(game.player, Items.IRON_INGOT));
    }

    /**
     * Both flags false sends a single-item offer, as the 16-to-15 bone count below shows.
     */
    static PracticeContributePayload one(String node, String item) {
        return new PracticeContributePayload(node, item, false, false);
    }

    @Test
    @Order(2)
    void practiceGatesOffersChestsAndReach() {
        discover(EntityTypes.ZOMBIE);
        openTable();
        game.player.getInventory().add(new ItemStack(Items.ROTTEN_FLESH, 5));
        // Tops up with five flesh, exactly the zombie node's cost, so the node is complete whether
        // or not the first test ran.
        send(new PracticeContributePayload("zombie", "minecraft:rotten_flesh", false, true)); // done, if not yet
        game.player.getInventory().clearContent();
        game.player.getInventory().add(new ItemStack(Items.BONE, 16));
        game.player.getInventory().add(new ItemStack(Items.STRING, 4));
        send(one("skeleton", "minecraft:bone"));
        assertEquals(16, count(game.player, Items.BONE), "the skeleton is not yet scanned");
        send(one("spider", "minecraft:string"));
        assertEquals(4, count(game.player, Items.STRING), "the second page opens only after the first page's final node");

        discover(EntityTypes.SKELETON);
        game.player.getInventory().add(new ItemStack(Items.BONE, 16));
        // Two single offers in the same tick: only one bone is taken, 16 becomes 15.
        send(one("skeleton", "minecraft:bone"), one("skeleton", "minecraft:bone"));
        assertEquals(15, count(game.player, Items.BONE), "one offer a tick");
        // Insight 12 at 2 per bone needs six bones. One was already given, so five more are taken:
        // 15 minus 5 leaves 10.
        send(new PracticeContributePayload("skeleton", "minecraft:bone", false, true));
        assertEquals(10, count(game.player, Items.BONE), "insight 12 at 2 a bone takes six");

        game.player.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        // Of three diamonds, only one is taken, the count the node's require line asks for.
        send(new PracticeContributePayload("culmination", "minecraft:diamond", false, true));
        assertEquals(2, count(game.player, Items.DIAMOND), "an exact node counts what its require line asks");
        assertEquals(NodeView.STATE_COMPLETE, node("culmination").state());
        // The chest opens but reports state 0 while bone_study is still unfinished.
        send(new PracticeOpenPayload("culmination", "choice"));
        assertEquals(0, node("culmination").chests().get(0).state(), "the chest waits for bone_study");

        // Fourteen blocks east of the table the offer is ignored. The player is moved back before
        // the next request.
        game.player.teleportTo(X + 14.5, 65, 0.5);
        send(one("bone_study", "minecraft:bone"));
        assertEquals(10, count(game.player, Items.BONE), "a request away from the table is ignored");
        game.player.teleportTo(X + 0.5, 65, 0.5);
        send(new PracticeContributePayload("bone_study", "minecraft:bone", false, true));
        // Open and claim go in one send. The "blade" option yields a single bow, and repeating the
        // claim yields nothing more.
        send(new PracticeOpenPayload("culmination", "choice"), new PracticeClaimPayload("culmination", "choice", "blade"));
        assertEquals(1, count(game.player, Items.BOW));
        send(new PracticeClaimPayload("culmination", "choice", "blade"));
        assertEquals(1, count(game.player, Items.BOW), "a chest is taken once");
    }
}
