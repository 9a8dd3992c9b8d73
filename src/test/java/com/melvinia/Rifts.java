package com.melvinia;

import static com.melvinia.GameTest.game;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.item.ModItems;
import com.melvinia.screen.RiftAltarScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

/** A rift altar on a stone floor, worked by the game's player through its block, menu and kills. */
final class Rifts {
    private Rifts() {}

    /** A fresh altar on a stone floor; the player beside it with 10 XP levels, empty hands and (till the test ends) invulnerable to the rift's mobs. */
    static ServerPlayer arena(BlockPos altar) {
        ServerPlayer p = game.player;
        var left = com.melvinia.rift.RiftPlayerRegistry.getAltar(p.getUUID()); // a rift an earlier failure left running
        if (left != null) left.cancelRift();
        p.closeContainer();
        p.setShiftKeyDown(false);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.getAbilities().invulnerable = true;
        p.experienceLevel = 0;
        p.giveExperienceLevels(10);
        game.level.setBlock(altar, Blocks.AIR.defaultBlockState(), 3);
        for (BlockPos f : BlockPos.betweenClosed(altar.offset(-12, -1, -12), altar.offset(12, -1, 12)))
            game.level.setBlock(f.immutable(), Blocks.STONE.defaultBlockState(), 3);
        game.level.setBlock(altar, ModBlocks.RIFT_ALTAR.defaultBlockState(), 3);
        p.teleportTo(altar.getX() + 3.5, altar.getY(), altar.getZ() + 0.5);
        game.tick(41); // the altar takes one start click in 40 ticks
        if (game.minecraft.gui.screen() != null) game.minecraft.gui.screen().onClose(); // e.g. a panel the client opened by itself
        return p;
    }

    /** Opens the altar, puts one pure essence in and presses start (level 1). */
    static void start(BlockPos altar) {
        game.player.giveExperienceLevels(5);
        use(game.player, altar, ItemStack.EMPTY);
        game.tick(2);
        putEssence();
        button(0);
        assertTrue(altar(altar).isRiftActive());
    }

    /** Ticks the rift; with kill, the player strikes down every rift mob that shows up. */
    static int run(BlockPos altar, boolean kill, int ticks) {
        int kills = 0;
        for (int i = 0; i < ticks && altar(altar).isRiftActive(); i++) {
            game.tick(1);
            var session = altar(altar).getActiveSession();
            if (!kill || session == null) continue;
            for (var id : session.getActiveMobUuids())
                if (game.level.getEntity(id) instanceof LivingEntity mob && mob.isAlive()) {
                    mob.hurtServer(game.level, game.player.damageSources().playerAttack(game.player), 10_000f);
                    kills++;
                }
        }
        return kills;
    }

    static RiftAltarBlockEntity altar(BlockPos altar) { return (RiftAltarBlockEntity) game.level.getBlockEntity(altar); }

    static RiftAltarScreenHandler menu() { return (RiftAltarScreenHandler) game.clientPlayer.containerMenu; }

    /** A menu button pressed on the client's open screen. */
    static void button(int id) {
        game.minecraft.gameMode.handleInventoryButtonClick(game.clientPlayer.containerMenu.containerId, id);
        game.tick(2);
    }

    /** The number key: the hotbar slot's stack into the client's open menu slot. */
    static void swap(int slot, int hotbar) {
        var m = game.clientPlayer.containerMenu;
        game.minecraft.gameMode.handleContainerInput(m.containerId, slot, hotbar, ContainerInput.SWAP, game.clientPlayer);
        game.tick(1);
    }

    /** Shift-clicks one pure essence from the client's inventory into the altar's slot. */
    static void putEssence() {
        game.player.getInventory().add(new ItemStack(ModItems.PURE_ESSENCE));
        game.tick(2);
        shiftClick(ModItems.PURE_ESSENCE);
    }

    /** Shift-clicks the first stack of the item in the player's 36 slots at the end of the client's open menu. */
    static void shiftClick(Item item) {
        var m = game.clientPlayer.containerMenu;
        for (int i = m.slots.size() - 36; i < m.slots.size(); i++)
            if (m.slots.get(i).getItem().is(item)) {
                game.minecraft.gameMode.handleContainerInput(m.containerId, i, 0, ContainerInput.QUICK_MOVE, game.clientPlayer);
                break;
            }
        game.tick(2);
    }

    /** A right click on the block with this stack in the main hand. */
    static InteractionResult use(ServerPlayer p, BlockPos pos, ItemStack held) {
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        return Ui.use(p, pos);
    }

    static ItemStack find(ServerPlayer p, Item item) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) return p.getInventory().getItem(i);
        return ItemStack.EMPTY;
    }

    static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }
}
