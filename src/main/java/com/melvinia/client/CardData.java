package com.melvinia.client;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Everything a discovery card shows about a recorded kind, in one immutable record. */
public record CardData(
        Component name,
        int recordNo,
        float numen,
        byte source,
        float health,
        float attack,
        boolean ability,
        float regenPerSec,
        List<String> studies,
        float insight,
        String page,
        int paidLesser,
        int paidPure,
        int paidGreater,
        int paidXp) {

    /** Zero or negative numen means there is nothing to show. */
    public boolean refused() {
        // Any positive numen, however small, counts as showable; no other field is consulted.
        return numen <= 0f;
    }
}
