package com.melvinia.numen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prices gear from priced gear of the same group, compared along each named
 * signal they share.
 */
final class SimilarGear {

    /** A priced piece of gear: where it stands on one signal and what it costs. */
    private record Peer(int item, double signal, double price) {}

    /** A quoted base price, the peer it was taken from, and how. */
    record Quote(double base, int peer, String how) {}

    /** Each "group|signal" to the priced peers on it, sorted by signal then item. */
    private final Map<String, List<Peer>> ladders = new HashMap<>();

    private final Sources sources;

    /**
     * @param sources the groups and signals by item.
     * @param battled each priced item and the cheapest way to make it.
     */
    SimilarGear(Sources sources, Map<Integer, RecipeLaw.Result> battled) {
        this.sources = sources;
        List<Integer> ids = new ArrayList<>(battled.keySet());
        // Items are visited in id order, so each ladder's contents do not depend on map order.
        Collections.sort(ids);
        for (int item : ids) {
            String kind = sources.group(item);
            if (kind == null) {
                continue;
            }
            double price = battled.get(item).score();
            // Written as not-greater-than so zero, negative and NaN prices are left out. Signals
            // at zero or below are also left out below.
            if (!(price > 0)) {
                continue;
            }
            for (Sources.Signal signal : sources.signals(item)) {
                if (signal.value() > 0) {
                    ladders.computeIfAbsent(kind + "|" + signal.name(), k -> new ArrayList<>())
                            .add(new Peer(item, signal.value(), price));
                }
            }
        }
        for (List<Peer> ladder : ladders.values()) {
            // Ties on signal are broken by item id, so the ladder order is fixed.
            ladder.sort((a, b) -> a.signal != b.signal
                    ? Double.compare(a.signal, b.signal)
                    : Integer.compare(a.item, b.item));
        }
    }

    /** The quote from the item's signals, or null when nothing priced is like it. */
    Quote quote(int item) {
        String kind = sources.group(item);
        if (kind == null) {
            return null;
        }
        Quote best = null;
        for (Sources.Signal signal : sources.signals(item)) {
            if (!(signal.value() > 0)) {
                continue;
            }
            Quote quote = against(ladders.get(kind + "|" + signal.name()), signal.value());
            // Each positive signal quotes on its own ladder. best is replaced only when
            // Choice.twoSignals over the new and current bases returns something other than the
            // current base.
            if (quote != null && (best == null
                    || Choice.twoSignals(quote.base(), best.base()) != best.base())) {
                best = quote;
            }
        }
        return best;
    }

    private Quote against(List<Peer> ladder, double signal) {
        if (ladder == null || ladder.isEmpty()) {
            return null;
        }
        Sources.Dials dials = sources.dials();
        double tax = dials.fallbackTax();
        Peer below = ladder.get(0);
        // With the defaults (exponent 1, tax 0.8), a lowest peer at signal 10 priced 50 and a
        // signal of 5 give 50 × 0.5 × 0.8 = 20. A signal equal to the lowest falls to the next
        // step.
        if (signal < below.signal) {
            // below the lowest peer: scale its price by the signal ratio.
            return new Quote(below.price * Math.pow(signal / below.signal, dials.peerExtExp()) * tax,
                    below.item, "below every peer");
        }
        // the cheapest peer at or above the signal.
        Peer level = null;
        for (Peer peer : ladder) {
            // Any peer at or above counts, not only the nearest, so a higher but cheaper peer sets
            // the quote.
            if (peer.signal >= signal && (level == null || peer.price < level.price)) {
                level = peer;
            }
        }
        if (level != null) {
            return new Quote(level.price * tax, level.item, "cheapest peer at or above");
        }
        // above every peer: with one peer, scale by the signal ratio.
        if (ladder.size() == 1) {
            // E.g. peer (10, 50) and signal 20 give 50 × 2 × 0.8 = 80.
            double extension = Math.pow(signal / below.signal, dials.peerExtExp());
            return new Quote(below.price * extension * tax, below.item, "single peer");
        }
        // otherwise extend past the top peer along the slope from the next lower signal.
        double past = ladder.get(ladder.size() - 1).signal;
        // floorPast is the lowest price among the peers at the top signal.
        double floorPast = minPriceAtOrAbove(ladder, past);
        double nextBelow = Double.NaN;
        for (int i = ladder.size() - 1; i >= 0; i--) {
            if (ladder.get(i).signal < past) {
                nextBelow = ladder.get(i).signal;
                break;
            }
        }
        double slope = 0;
        if (!Double.isNaN(nextBelow)) {
            // Peers (10, 50) and (20, 70) at signal 25 give a slope of (70 − 50) / 10 = 2 and a
            // quote of (70 + 5 × 2) × 0.8 = 64. If all peers share the top signal, nextBelow stays
            // NaN and the quote stays flat.
            slope = Math.max(0, (floorPast - minPriceAtOrAbove(ladder, nextBelow)) / (past - nextBelow));
        }
        return new Quote((floorPast + (signal - past) * slope) * tax,
                ladder.get(ladder.size() - 1).item, "above every peer");
    }

    /** The lowest price among peers at or above the level, or {@code Double.MAX_VALUE} when none. */
    private static double minPriceAtOrAbove(List<Peer> ladder, double level) {
        double min = Double.MAX_VALUE;
        for (Peer peer : ladder) {
            if (peer.signal >= level && peer.price < min) {
                min = peer.price;
            }
        }
        return min;
    }
}
