package com.melvinia.client.panel;

import com.melvinia.sigil.SigilForce;

import java.util.EnumMap;
import java.util.Map;

/**
 * The ink colour for each sigil force, with a fallback for a missing or unknown force.
 */
public final class ForceInk {
    private ForceInk() {}

    /**
     * Any force missing from this map falls back to the fallback ink, so a new force needs an
     * entry here.
     */
    private static final Map<SigilForce, Integer> INK = new EnumMap<>(SigilForce.class);

    static {
        // Every entry has FF as its top byte, so each ink is fully opaque when read as ARGB.
        INK.put(SigilForce.LIFE,         0xFF5FD37A); // spring green
        INK.put(SigilForce.DEATH,        0xFFAEB4C2); // slate grey
        INK.put(SigilForce.CREATION,     0xFF2FD0BE); // cyan
        INK.put(SigilForce.DESTRUCTION,  0xFFFF6A45); // forge orange
        INK.put(SigilForce.MATTER,       0xFFD6A65E); // bronze
        INK.put(SigilForce.VOID,         0xFFB22CD6); // purple
        INK.put(SigilForce.TIME,         0xFF4FA8F2); // azure
        INK.put(SigilForce.SPACE,        0xFFAFC0FF); // periwinkle
        INK.put(SigilForce.LIGHT,        0xFFFBD24B); // gold
        INK.put(SigilForce.DARKNESS,     0xFF9060F5); // violet
        INK.put(SigilForce.ORDER,        0xFFCFE3E8); // pale ice
        INK.put(SigilForce.CHAOS,        0xFFA82838); // crimson
    }

    public static int of(SigilForce force) {
        // A null force and a force with no entry both give the fallback ink.
        Integer c = force == null ? null : INK.get(force);
        return c == null ? 0xFF3A2C48 : c; // fallback ink
    }

    public static int of(String id) {
        // Linear scan by id; a null or unmatched id finds nothing and falls through to the
        // fallback.
        for (SigilForce f : SigilForce.values()) if (f.id().equals(id)) return of(f);
        return 0xFF3A2C48; // fallback ink for an unknown force id
    }
}
