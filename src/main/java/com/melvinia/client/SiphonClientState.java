package com.melvinia.client;

import com.melvinia.network.RhabdosSiphonPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

/** Client-side cache of siphon links, fed by the server sync. Entries are held
 * for 700 ms so a brief gap between updates doesn't drop the link. */
public final class SiphonClientState {
    private SiphonClientState() {}

    /** A holder's current link, as last received (kind and target as on the wire). */
    public record Link(byte kind, int entity, long pos, float left, long seenMs, byte side) {}

    private static final Map<Integer, Link> LINKS = new HashMap<>();
    private static final long EXPIRE_MS = 700;

    /** Holders with a hum playing; removed when the hum stops or on clear. */
    private static final Set<Integer> HUMMING = new HashSet<>();

    /** Per holder: left eased from, target left and time of the change — the gauge eases
     * between sync beats over a few frames. */
    private record Ease(float from, float to, long startMs) {}
    private static final Map<Integer, Ease> EASE = new HashMap<>();

    /** A one-shot pour from a holder, shown for {@link #POUR_MS}. */
    public record Pour(int entity, long pos, float share, long atMs, byte side) {}

    private static final Map<Integer, Pour> POURS = new HashMap<>();
    public static final long POUR_MS = 550;

    public static void accept(RhabdosSiphonPayload p) {
        // Kind 3 is a one-shot pour kept apart from links and easing. Kind 0 drops the link and
        // easing but not the hum, which stops itself once the link is gone.
        if (p.kind() == 3) {
            POURS.put(p.holder(), new Pour(p.entity(), p.pos(), p.left(),
                    Util.getMillis(), p.side()));
            return;
        }
        if (p.kind() == 0) {
            LINKS.remove(p.holder());
            EASE.remove(p.holder());
            return;
        }
        long now = Util.getMillis();
        Ease e = EASE.get(p.holder());
        boolean targetChanged = true;
        Link prev = LINKS.get(p.holder());
        // The same kind, entity and position count as the same target, so the gauge keeps easing.
        if (prev != null && prev.kind() == p.kind() && prev.entity() == p.entity()
                && prev.pos() == p.pos()) targetChanged = false;
        // A new holder, a new target or a rise past 1e-4 jumps straight to the new value. Only a
        // fall eases, from the value shown right now.
        if (e == null || targetChanged || p.left() > e.to() + 1e-4f) {
            EASE.put(p.holder(), new Ease(p.left(), p.left(), now));
        } else {
            EASE.put(p.holder(), new Ease(leftNow(e, now), p.left(), now));
        }
        LINKS.put(p.holder(), new Link(p.kind(), p.entity(), p.pos(), p.left(), now, p.side()));
        // add() is false while a hum is already playing, so each holder gets one hum at a time.
        if (HUMMING.add(p.holder())) {
            Minecraft.getInstance().getSoundManager().play(new SiphonHum(p.holder()));
        }
    }

    static void humEnded(int id) {
        HUMMING.remove(id);
    }

    private static float leftNow(Ease e, long now) {
        // A linear ease over 200 ms; e.g. from 1.0 to 0.5, 100 ms in gives 0.75.
        float t = Math.max(0, Math.min(1, (now - e.startMs()) / 200f));
        return e.from() + (e.to() - e.from()) * t;
    }

    /** The eased left for a holder, or the given fallback if it has no easing state. */
    public static float smoothLeft(int holderId, float fallback) {
        Ease e = EASE.get(holderId);
        return e == null ? fallback : leftNow(e, Util.getMillis());
    }

    /** Live links, expired ones lazily swept out. */
    public static Map<Integer, Link> links() {
        long now = Util.getMillis();
        // Links not refreshed within 700 ms are dropped on read. The returned map is the live
        // cache.
        LINKS.entrySet().removeIf(e -> now - e.getValue().seenMs() > EXPIRE_MS);
        return LINKS;
    }

    public static Map<Integer, Pour> pours() {
        long now = Util.getMillis();
        // Pours last 550 ms from arrival and are swept on read.
        POURS.entrySet().removeIf(e -> now - e.getValue().atMs() > POUR_MS);
        return POURS;
    }

    public static void clear() {
        LINKS.clear();
        HUMMING.clear();
        EASE.clear();
        POURS.clear();
    }
}
