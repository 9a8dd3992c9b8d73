package com.melvinia.gate.client;

import com.melvinia.gate.sky.SkyCues;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

/** The break-and-descent sounds, scheduled by cue time. */
final class SkySounds {

    /** A cue reached more than this many seconds after its start is skipped. */
    private static final float LATE = 0.3f;
    /** How many copies of one sound a single cue may stack to reach a gain above 1. */
    private static final int MAX_COPIES = 4;

    /** Every cue, sorted by start time. */
    private final List<SkyCues.Cue> order;
    /** When each one starts, so one number is compared per cue per tick. */
    private final float[] start;
    /** The next cue that has not been sounded or skipped. */
    private int next;

    /**
     * Only files some cue uses go into the preload list.
     */
    SkySounds(List<SkyCues.Cue> cues) {
        // Only the files actually used are preloaded.
        // Unique without a set: the list is tiny and this runs once.
        for (SkyCues.Cue c : cues) if (!unread.contains(c.file())) unread.add(c.file());

        this.order = new ArrayList<>(cues);
        // Sorted by start, which is the cue time minus its lead, so tick can walk forward with one
        // index.
        this.order.sort(Comparator.comparingDouble(c -> c.t() - SkyCues.lead(c)));
        this.start = new float[order.size()];
        for (int i = 0; i < start.length; i++) start[i] = order.get(i).t() - SkyCues.lead(order.get(i));
    }

    private final Map<String, class_3414> events = new HashMap<>();
    private final List<class_1109> live = new ArrayList<>();
    private final List<String> unread = new ArrayList<>();

    /** Plays one not yet loaded file almost silently, so it is loaded before its cue. */
    void preloadOne() {
        if (unread.isEmpty()) return;
        // Taken from the end so each call removes in constant time; one file is loaded per call.
        String file = unread.remove(unread.size() - 1);
        class_1109 s = class_1109.method_4757(
                events.computeIfAbsent(file, f -> class_3414.method_47908(class_2960.method_60655("melvinia", SkyCues.eventName(f)))), 1f, 0.0001f);
        class_310.method_1551().method_1483().method_4873(s);
        // Kept so stopAll silences preloads too.
        live.add(s);
    }

    void tick(float age) {
        class_310 client = class_310.method_1551();
        // Several cues may fall due in one tick. Skipped cues advance next as well, so no cue is
        // looked at twice.
        while (next < start.length && start[next] <= age) {
            SkyCues.Cue cue = order.get(next);
            // Example: at age 5.0 a cue starting at 4.6 is skipped, while one starting at 4.8
            // still plays.
            boolean late = start[next++] < age - LATE;
            if (late) continue;                       // the moment has passed

            // A gain above 1 is split across stacked copies.
            class_3414 event = events.computeIfAbsent(cue.file(), f -> class_3414.method_47908(class_2960.method_60655("melvinia", SkyCues.eventName(f))));
            float gain = SkyCues.gain(cue);
            // Example: gain 2.5 gives 3 copies at about 0.83 each. Gain 1 gives one copy. Gain 6
            // is held to 4 copies at 1.0 each.
            int copies = Math.max(1, Math.min(MAX_COPIES, (int) Math.ceil(gain - 1.0E-4f)));
            for (int c = 0; c < copies; c++) {
                class_1109 s = class_1109.method_4757(event, cue.pitch(), Math.min(1f, gain / copies));
                client.method_1483().method_4873(s);
                live.add(s);
            }
        }
    }

    void stopAll() {
        class_310 client = class_310.method_1551();
        for (class_1109 s : live) client.method_1483().method_4870(s);
        // Every sound started since the last stop is tracked here until this runs.
        live.clear();
    }
}
