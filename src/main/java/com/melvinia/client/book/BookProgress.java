package com.melvinia.client.book;

import com.melvinia.book.BookData;
import com.melvinia.mixin.client.ClientAdvancementManagerAccessor;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Reads the player's advancement progress for the book.
 *
 * <p>Without a player (title screen etc.) every category and chapter
 * counts as open.
 */
public final class BookProgress {
    private BookProgress() {}

    /** Has the local player been granted this advancement? */
    public static boolean done(Identifier advancement) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or connection nothing counts as done, though open() returns true before
        // getting here when there is no player.
        if (minecraft.player == null || minecraft.player.connection == null) return false;

        Map<AdvancementHolder, AdvancementProgress> board =
                ((ClientAdvancementManagerAccessor) minecraft.player.connection.getAdvancements())
                        .melvinia$progresses();

        for (Map.Entry<AdvancementHolder, AdvancementProgress> entry : board.entrySet()) {
            // A linear scan over every progress entry; complete and tally repeat it once per step.
            if (entry.getKey().id().equals(advancement)) return entry.getValue().isDone();
        }
        return false;
    }

    /**
     * True when the entry has at least one criterion step and every one of
     * them is done. An entry with no criterion never counts as complete.
     */
    public static boolean complete(BookData.Entry entry) {
        boolean any = false;
        for (BookData.Step step : entry.steps()) {
            // Steps without an advancement are neither counted nor checked.
            if (step.advancement() == null) continue;
            any = true;
            if (!done(step.advancement())) return false;
        }
        return any;
    }

    /** {done, total} criterion steps in an entry. */
    public static int[] tally(BookData.Entry entry) {
        int done = 0;
        int total = 0;
        for (BookData.Step step : entry.steps()) {
            if (step.advancement() == null) continue;
            total++;
            if (done(step.advancement())) done++;
        }
        // For example, two of three steps done gives {2, 3}; an entry without criterion steps
        // gives {0, 0}.
        return new int[] { done, total };
    }

    /** Is this chapter open to the player right now? */
    public static boolean open(BookData.Book book, BookData.Entry entry) {
        if (Minecraft.getInstance().player == null) return true; // title screen etc.
        // The gate is checked first, so a closed gate wins over a completed predecessor.
        if (entry.gate() != null && !done(entry.gate())) return false;

        // a chapter opens once the first required entry before it is complete;
        // optional entries in between are skipped
        Identifier prev = entry.after();
        // Bounds the walk at the number of entries, so a cycle of optional entries ends and the
        // chapter counts as open.
        int hops = book.entries().size(); // a cycle cannot stall us
        while (prev != null && hops-- > 0) {
            BookData.Entry before = book.entries().get(prev);
            if (before == null) return true; // unknown reference: treat as open
            if (before.optional()) {
                prev = before.after();
                continue;
            }
            // Only the nearest required predecessor decides; entries further back are not checked.
            return complete(before);
        }
        return true;
    }

    public static boolean open(BookData.Category category) {
        if (Minecraft.getInstance().player == null) return true;
        return category.gate() == null || done(category.gate());
    }
}
