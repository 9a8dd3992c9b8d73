/*
 * Drops glyph items onto a player of its own and checks, after the pickup, that each glyph's force
 * grants glyph_obtained/<force id>. It also checks that the sacred_knowledge milestone comes only
 * after every glyph has been picked up.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.item.GlyphItem;
import com.melvinia.item.ModItems;
import com.melvinia.sigil.SigilForce;
import com.melvinia.util.AdvancementHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J52: glyphs picked up grant glyph_obtained/<force>, and enough forces the Sacred Knowledge milestone. */
class J52GlyphAdvancementsTest extends GameTest {
    static final int X = 520_000;

    static void pickUp(ServerPlayer p, Item glyph) {
        // The item spawns at the player's exact position, so the following ticks pick it up
        // without the player moving.
        game.level.addFreshEntity(new ItemEntity(game.level, p.getX(), p.getY(), p.getZ(), new ItemStack(glyph)));
    }

    @Test
    void glyphsPickedUpGrantTheirAdvancementsThenTheMilestone() {
        ServerPlayer p = Joins.join("J52", X);
        try {
            // the check: one glyph gives its own advancement, but no milestone
            pickUp(p, ModItems.GLYPH_LIFE);
            game.tick(21);
            assertTrue(p.getInventory().contains(new ItemStack(ModItems.GLYPH_LIFE)));
            assertTrue(AdvancementHelper.isDone(p, "glyph_obtained/life"));
            assertFalse(AdvancementHelper.isDone(p, "glyph_obtained/death"));
            assertFalse(AdvancementHelper.isDone(p, "sacred_knowledge"));

            // The life glyph is dropped a second time here; its own advancement was already done
            // above.
            for (Item glyph : ModItems.GLYPHS) pickUp(p, glyph);
            game.tick(21);
            for (Item glyph : ModItems.GLYPHS) {
                // Every entry of ModItems.GLYPHS has to be a GlyphItem, or this cast throws.
                SigilForce force = ((GlyphItem) glyph).getForce();
                assertTrue(AdvancementHelper.isDone(p, "glyph_obtained/" + force.id()), force.id());
            }
            assertTrue(AdvancementHelper.isDone(p, "sacred_knowledge"));
        } finally {
            // In finally, so the player leaves even when an assertion fails.
            Joins.leave(p);
        }
    }
}
