package com.melvinia.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvinia.MelviNia;
import com.melvinia.sigil.SigilForce;

import java.io.InputStreamReader;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The pixel strokes of every sigil glyph - 12 grids of 16x16, loaded from
 * assets/melvinia/glyphs/strokes.json.
 */
public final class GlyphStrokes {

    private GlyphStrokes() {}

    /** grid[glyphOrdinal][y][x] is 1 where the stroke lies. */
    private static int[][][] strokes;

    /** The twelve grids in SigilForce ordinal order. */
    public static int[][][] all() {
        // Returns the cached arrays themselves, so a caller's changes show up for every later
        // caller.
        load();
        return strokes;
    }

    /** The one grid of a glyph, by its sigil id - or null for an unknown id. */
    public static int[][] byId(String key) {
        load();
        for (SigilForce f : SigilForce.values()) {
            if (f.id().equals(key)) return strokes[f.ordinal()];
        }
        return null;
    }

    private static void load() {
        // Loaded once. strokes is assigned before reading, so a failed read leaves blank grids and
        // is never retried.
        if (strokes != null) return;
        // Sized for twelve glyphs. A glyph absent from the file keeps an all-zero grid.
        strokes = new int[12][16][16];
        try {
            var res = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(Identifier.fromNamespaceAndPath(
                            "melvinia", "glyphs/strokes.json"));
            JsonObject json;
            try (var reader = new InputStreamReader(res.open())) {
                json = new Gson().fromJson(reader, JsonObject.class);
            }
            for (SigilForce f : SigilForce.values()) {
                JsonArray rows = json.getAsJsonArray(f.id());
                if (rows == null) continue;
                for (int y = 0; y < 16; y++) {
                    // Each listed glyph needs 16 rows of at least 16 numbers. A short one throws,
                    // leaving that glyph partly filled and later glyphs blank.
                    JsonArray row = rows.get(y).getAsJsonArray();
                    for (int x = 0; x < 16; x++) strokes[f.ordinal()][y][x] = row.get(x).getAsInt();
                }
            }
        } catch (Exception e) {
            MelviNia.LOGGER.error("[glyphs] strokes.json could not be read", e);
        }
    }
}
