package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.component.ModComponents;
import com.melvinia.effect.ModEffects;
import com.melvinia.item.ModItems;
import com.melvinia.network.HandbookSyncPayload;
import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.RevealTier;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J33: guides (sneak-use unlocks and binds), the tome of rites, grimoires and the sunstone, each used from the hand of a new player. */
class J33UseItemsTest extends GameTest {

    static InteractionResult use(ServerPlayer p, ItemStack stack, boolean sneaking) {
        p.setShiftKeyDown(sneaking);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        InteractionResult r = p.gameMode.useItem(p, game.level, stack, InteractionHand.MAIN_HAND);
        p.setShiftKeyDown(false);
        return r;
    }

    static HandbookSyncPayload lastSync(ServerPlayer p) {
        return Joins.sent(p, HandbookSyncPayload.ID, HandbookSyncPayload.CODEC).getLast();
    }

    @Test
    void guidesTomesGrimoiresAndSunstones() {
        ServerPlayer p = Joins.join("J33", 330_000);
        var data = (PlayerDataAccessor) p;
        try {
            // sneak-use binds the starter guide once (it is used up) and tells the client
            ItemStack guide = new ItemStack(ModItems.STARTER_GUIDE);
            assertEquals(InteractionResult.SUCCESS, use(p, guide, true));
            assertTrue(guide.isEmpty() && data.melvinia$isGuidebookBound());
            assertTrue(lastSync(p).guidebookBound(), "synced to the client");
            ItemStack again = new ItemStack(ModItems.STARTER_GUIDE);
            use(p, again, true);
            assertEquals(1, again.getCount(), "a second binding keeps the book");
            assertEquals("Your guide book is already bound.", p.getSystemMessages().getLast().getString());
            // the attribute guide unlocks the class browser, the cauldron guide the dissolution preview
            ItemStack attr = new ItemStack(ModItems.ATTRIBUTE_GUIDE), cauldron = new ItemStack(ModItems.ARCANE_CAULDRON_GUIDE);
            use(p, attr, true);
            use(p, cauldron, true);
            assertTrue(attr.isEmpty() && cauldron.isEmpty());
            assertTrue(lastSync(p).classBrowserUnlocked() && lastSync(p).dissolutionUnlocked());

            // the tome of rites is read once and used up; a second one is refused and kept
            ItemStack tome = new ItemStack(ModItems.TOME_OF_RITES), tome2 = new ItemStack(ModItems.TOME_OF_RITES);
            assertEquals(InteractionResult.SUCCESS, use(p, tome, false));
            assertTrue(tome.isEmpty() && data.melvinia$getPracticeData().hasReadRites());
            assertEquals(InteractionResult.FAIL, use(p, tome2, false));
            assertEquals(1, tome2.getCount());

            // a blank grimoire seals its roll in the inventory; a grimoire read buffs its attribute for ten minutes
            p.getInventory().setItem(9, new ItemStack(ModItems.BLANK_GRIMOIRE));
            game.tick(1);
            assertNotNull(p.getInventory().getItem(9).get(ModComponents.BLANK_GRIMOIRE));
            ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE);
            grimoire.set(ModComponents.SIGIL_DATA, new ModComponents.SigilData("max_health", 40, List.of()));
            float maxHealth = p.getMaxHealth();
            assertEquals(InteractionResult.SUCCESS, use(p, grimoire, false));
            assertTrue(grimoire.isEmpty() && p.hasEffect(ModEffects.GRIMOIRE_BUFF));
            game.tick(1);
            assertTrue(p.getMaxHealth() > maxHealth, "buffed");

            // the sunstone is raised, paying light; an empty one is refused
            ItemStack sun = new ItemStack(ModItems.SUNSTONE);
            assertEquals(InteractionResult.CONSUME, use(p, sun, false));
            assertTrue(p.isUsingItem());
            assertTrue(sun.get(ModComponents.SUNSTONE_CLARITY).value() < Clarity.max(RevealTier.SUNSTONE), "light paid");
            p.releaseUsingItem();
            ItemStack dark = new ItemStack(ModItems.SUNSTONE);
            dark.set(ModComponents.SUNSTONE_CLARITY, new Clarity.Light(0, game.level.getGameTime()));
            assertEquals(InteractionResult.FAIL, use(p, dark, false));
            assertFalse(p.isUsingItem());
        } finally {
            Joins.leave(p);
        }
    }
}
