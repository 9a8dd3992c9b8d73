/*
 * Exercises the subject panel on a numen stone and on rituals. The first test opens a stone's
 * panel with an empty-hand click, sees its frame go from 0 to 2000 NM after the vial is used, and
 * sees it close once the player stands 12.5 blocks away. The second builds two rituals 20 blocks
 * apart and sends wire and bank-cap payloads straight to the server. It switches between adventure
 * and survival mode to show that opening a panel needs no permission, while wiring and capping
 * need the open panel, its cluster, permission and reach.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.client.panel.SubjectPanelScreen;
import com.melvinia.entity.RitualEntity;
import com.melvinia.item.ModItems;
import com.melvinia.network.PanelPayloads;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** J22: the panel opens on a stone and on a ritual, refreshes, wires, caps the bank, and closes out of reach (a pick: J39). */
class J22NumenPanelTest extends NumenTest {
    static final BlockPos STONE = new BlockPos(220_000, 64, 0);

    /** A chalked two-ring ritual on a stone floor at y 64, with a chalk mark west of its centre. */
    static RitualEntity ritual(int x) {
        // The two sigils make two rings, and 18 sticks chalk both at nine a ring; the chalk dust
        // west of the centre is the mark the wiring test later stills.
        BlockPos centre = J23RitualsTest.floor(x, 6);
        reset(centre.above().south(3));
        click(J23RitualsTest.sigil("mob", "minecraft:zombie", 1), centre);
        click(J23RitualsTest.sigil("mob", "minecraft:zombie", 2), centre.east());
        J23RitualsTest.chalk(18, centre.east());
        click(new ItemStack(ModBlocks.CHALK_DUST), centre.west());
        // ritualAt takes the first living ritual within three blocks of the centre.
        return J23RitualsTest.ritualAt(centre);
    }

    @Test
    void stonePanelOpensRefreshesAndClosesOutOfReach() {
        reset(STONE.south(2));
        J17NumenStoneTest.stone(STONE);
        click(ItemStack.EMPTY, STONE);
        game.tick(1);
        assertInstanceOf(SubjectPanelScreen.class, game.minecraft.gui.screen());
        assertTrue(Ui.shown().contains("LAPILLUS"));
        // The bank starts empty at 0 of 2000 NM.
        assertTrue(Ui.frame().contains("0 / 2000 NM"));
        click(new ItemStack(ModItems.TEST_VIAL), STONE);
        // Within ten ticks a refresh carries the flooded 2000 NM into the open frame.
        game.tick(10);
        assertTrue(Ui.frame().contains("2000 / 2000 NM"), "the open panel is refreshed");
        // Seventy more ticks in reach show that refreshes keep the panel up.
        game.tick(70);
        assertInstanceOf(SubjectPanelScreen.class, game.minecraft.gui.screen(), "the refreshes keep the panel open");
        // 12.5 blocks east is out of reach; within 80 ticks the panel closes.
        game.player.snapTo(STONE.getX() + 12.5, STONE.getY(), STONE.getZ());
        game.tick(80);
        assertNull(game.minecraft.gui.screen(), "out of reach the refreshes stop and the panel closes");
    }

    @Test
    void viewingNeedsNoPermissionButWiringAndCapsNeedTheSessionTheClusterAndReach() {
        // other is built first and ritual second; each call resets the player near its own centre,
        // so the player ends up beside ritual.
        RitualEntity other = ritual(220_220), ritual = ritual(220_200);
        BlockPos mark = ritual.blockPosition().west(), otherMark = other.blockPosition().west();
        // A cap sent while no panel is open on the ritual is ignored, and the capacity stays at
        // 100.
        J18StylusThreadsTest.send(new PanelPayloads.BankCapPayload(ritual.getId(), 700));
        assertEquals(100, ritual.getNumenCapacity(), "no panel open on it, no cap");

        // The stone stands three blocks south of and one above the ritual, still on the ritual's
        // stone floor.
        BlockPos stone = ritual.blockPosition().south(3).above();
        J17NumenStoneTest.stone(stone);
        game.player.setGameMode(GameType.ADVENTURE);
        click(ItemStack.EMPTY, stone);
        game.tick(1);
        assertInstanceOf(SubjectPanelScreen.class, game.minecraft.gui.screen(), "a stone's panel opens without permission");
        // This is the same wire payload that succeeds later, refused while only a stone's panel is
        // open.
        J18StylusThreadsTest.send(new PanelPayloads.WirePayload(mark.asLong(), Long.MIN_VALUE, 1, (byte) 5));
        assertFalse(game.level.getBlockState(mark).getValue(ChalkDustBlock.STILLED), "a stone's panel wires nothing");
        Ui.key(41);
        game.tick(1);
        game.player.interactOn(ritual, InteractionHand.MAIN_HAND);
        game.tick(1);
        assertInstanceOf(SubjectPanelScreen.class, game.minecraft.gui.screen(), "a ritual's panel opens without permission");
        J18StylusThreadsTest.send(new PanelPayloads.WirePayload(mark.asLong(), Long.MIN_VALUE, 1, (byte) 5));
        assertFalse(game.level.getBlockState(mark).getValue(ChalkDustBlock.STILLED), "no wiring without permission");
        game.player.setGameMode(GameType.SURVIVAL);
        // Back in survival, a wire naming the other ritual's mark and position is refused because
        // the open panel belongs to ritual's cluster.
        J18StylusThreadsTest.send(new PanelPayloads.WirePayload(otherMark.asLong(), other.blockPosition().asLong(), 1, (byte) 5));
        assertFalse(game.level.getBlockState(otherMark).getValue(ChalkDustBlock.STILLED), "only rituals of the open cluster are wired");
        // The identical wire on ritual's own mark now stills it, and a cap of 500 is taken.
        J18StylusThreadsTest.send(new PanelPayloads.WirePayload(mark.asLong(), Long.MIN_VALUE, 1, (byte) 5));
        assertTrue(game.level.getBlockState(mark).getValue(ChalkDustBlock.STILLED), "wire code 5 stills the mark");
        J18StylusThreadsTest.send(new PanelPayloads.BankCapPayload(ritual.getId(), 500));
        assertEquals(500, ritual.getNumenCapacity());

        game.player.setGameMode(GameType.ADVENTURE);
        // A raise to 900 is refused twice: first in adventure mode, then in survival with the
        // player 12 blocks east.
        J18StylusThreadsTest.send(new PanelPayloads.BankCapPayload(ritual.getId(), 900));
        assertEquals(500, ritual.getNumenCapacity(), "refused without permission");
        game.player.setGameMode(GameType.SURVIVAL);
        game.player.snapTo(ritual.getX() + 12, ritual.getY(), ritual.getZ());
        J18StylusThreadsTest.send(new PanelPayloads.BankCapPayload(ritual.getId(), 900));
        assertEquals(500, ritual.getNumenCapacity(), "refused out of reach");
    }
}
