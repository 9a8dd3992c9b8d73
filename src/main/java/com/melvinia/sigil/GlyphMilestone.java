/*
 * Every 20th server tick, grants each player the sacred_knowledge advancement, under the
 * four_glyphs criterion, once they hold glyph_obtained advancements for NEEDED distinct forces;
 * players who already have it are skipped.
 */
package com.melvinia.sigil;

import com.melvinia.util.AdvancementHelper;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants the "sacred_knowledge" advancement once a player has obtained the
 * glyphs of {@link #NEEDED} distinct forces. Polled once a second.
 */
public final class GlyphMilestone {
    public static final int NEEDED = 4;

    private GlyphMilestone() {}

    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) return;
        for (ServerPlayer player : (List<ServerPlayer>) server.getPlayerList().getPlayers()) {
            if (AdvancementHelper.isDone(player, "sacred_knowledge")) continue;
            int known = 0;
            for (SigilForce force : SigilForce.values()) {
                if (AdvancementHelper.isDone(player, "glyph_obtained/" + force.id())) {
                    known++;
                    // The inner loop breaks once the threshold is reached, so a player with, say,
                    // six glyphs still gets one grant call per pass.
                    if (known >= NEEDED) {
                        AdvancementHelper.grant(player, "sacred_knowledge", "four_glyphs");
                        break;
                    }
                }
            }
        }
    }
}
