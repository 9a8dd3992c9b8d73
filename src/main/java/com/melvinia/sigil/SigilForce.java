package com.melvinia.sigil;

import java.util.HashMap;
import java.util.Map;

/** The twelve forces a sigil pattern's 3×3 grid is made of. */
public enum SigilForce {
    LIFE("life"),
    DEATH("death"),
    CREATION("creation"),
    DESTRUCTION("destruction"),
    MATTER("matter"),
    VOID("void"),
    TIME("time"),
    SPACE("space"),
    LIGHT("light"),
    DARKNESS("darkness"),
    ORDER("order"),
    CHAOS("chaos");

    private final String id;

    SigilForce(String id) { this.id = id; }

    public String id() { return id; }

    private static final Map<String, SigilForce> BY_ID = new HashMap<>();
    static {
        // Ids must be unique; with a duplicate, the later constant would replace the earlier one
        // in the map.
        for (SigilForce f : values()) BY_ID.put(f.id, f);
    }

    /** The force with this id, or null. */
    public static SigilForce byId(String id) {
        // Lookup is exact and case-sensitive: "Life" finds nothing.
        return id == null ? null : BY_ID.get(id);
    }
}
