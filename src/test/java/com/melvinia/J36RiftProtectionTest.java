package com.melvinia;

import static com.melvinia.Rifts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.RiftBonusChestBlock;
import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J36: an active rift guards its altar, bonus chests and beams; its boss curses on hit; hits on its mobs bring chests. */
class J36RiftProtectionTest extends GameTest {
    static final BlockPos ALTAR = new BlockPos(360_000, 65, 0);

    @Test
    void activeRiftGuardsItsBlocksBossHitsCurseAndPlayerHitsBringChests() {
        ServerPlayer p = arena(ALTAR);
        start(ALTAR);
        assertFalse(p.gameMode.destroyBlock(ALTAR));
        assertTrue(game.level.getBlockState(ALTAR).is(ModBlocks.RIFT_ALTAR));
        // A participant's hits on a rift mob are counted until a bonus chest comes
        LivingEntity mob = null;
        for (int i = 0; i < 400 && mob == null; i++) {
            run(ALTAR, false, 1);
            for (var id : altar(ALTAR).getActiveSession().getActiveMobUuids())
                if (game.level.getEntity(id) instanceof LivingEntity le) mob = le;
        }
        for (int i = 1; i <= 150; i++)
            mob.hurtServer(game.level, p.damageSources().playerAttack(p), i * 0.01f);
        BlockPos chest = null;
        for (int i = 0; i < 220 && chest == null; i++) {
            run(ALTAR, false, 1);
            chest = near(ModBlocks.RIFT_BONUS_CHEST);
        }
        assertNotNull(chest, "the hits brought a bonus chest");
        assertFalse(p.gameMode.destroyBlock(chest));
        use(p, chest, ItemStack.EMPTY);
        assertTrue(game.level.getBlockState(chest).getValue(RiftBonusChestBlock.OPEN));
        assertTrue(p.getOverlayMessages().getLast().getString().startsWith("+"));
        // A beam comes every 30 seconds and stands unbreakable
        BlockPos beam = null;
        for (int i = 0; i < 1250 && beam == null; i++) { // a second chance, should the player stand on the first
            run(ALTAR, false, 1);
            beam = near(ModBlocks.RIFT_BEAM);
        }
        assertNotNull(beam, "a beam came");
        assertFalse(p.gameMode.destroyBlock(beam));
        // The level-1 boss, the Husk Warden, has three times a husk's 20 health; its hit leaves its on-hit effect
        for (int i = 0; i < 600 && !altar(ALTAR).getActiveSession().isBossPhase(); i++) run(ALTAR, true, 1);
        for (int i = 0; i < 100 && !altar(ALTAR).getActiveSession().isBossAlive(); i++) game.tick(1);
        var boss = altar(ALTAR).getActiveSession().getActiveMobUuids().stream().map(game.level::getEntity).findFirst();
        assertEquals(60, ((LivingEntity) boss.orElseThrow()).getMaxHealth());
        p.getAbilities().invulnerable = false;
        p.hurtServer(game.level, p.damageSources().mobAttack((LivingEntity) boss.orElseThrow()), 1f);
        assertTrue(p.hasEffect(MobEffects.WEAKNESS));
        run(ALTAR, true, 600);
        assertFalse(altar(ALTAR).isRiftActive());
        assertFalse(find(p, ModItems.RIFT_KEY).get(ModComponents.RIFT_KEY_CHEST_LOOT).isEmpty(), "the chest's loot rides on the key");
        assertTrue(p.gameMode.destroyBlock(ALTAR), "an idle altar breaks");
    }

    @AfterEach
    void mortal() {
        game.player.getAbilities().invulnerable = false;
        game.player.removeAllEffects();
    }

    static BlockPos near(Block block) {
        for (BlockPos q : BlockPos.betweenClosed(ALTAR.offset(-13, -3, -13), ALTAR.offset(13, 8, 13)))
            if (game.level.getBlockState(q).is(block)) return q.immutable();
        return null;
    }
}
