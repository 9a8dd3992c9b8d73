package com.melvinia.book;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays things out over pages so that nothing runs past the bottom edge of a page.
 *
 * <p>This has no dependence on Minecraft and can be stood up against nothing but numbers.
 */
public final class BookFlow {

    private BookFlow() {}

    /**
     * One thing the page has to show.
     *
     * @param fixed how much height it takes besides its lines of words
     * @param lines how many lines of words it is
     */
    public record Shape(int fixed, int lines) {}

    /**
     * The part of one shape placed on a page. {@code shape} is the index of the shape,
     * {@code head} whether this slot carries the fixed part or only continues its lines,
     * {@code fromLine} the first line shown, {@code lines} how many are shown and {@code y}
     * where the slot starts on the page.
     */
    public record Slot(int shape, boolean head, int fromLine, int lines, int y) {}

    /**
     * Spread these things out over as many pages as need be. Lines that do not fit under a thing
     * continue on the pages that follow, at least one line per page.
     *
     * @param space  the height a page has to give at all
     * @param line   the height of a words-line
     * @param gap    the height kept below a thing shown
     */
    public static List<List<Slot>> plan(List<Shape> things, int space, int line, int gap) {
        List<List<Slot>> pages = new ArrayList<>();
        List<Slot> page = new ArrayList<>();
        int used = 0;

        for (int i = 0; i < things.size(); i++) {
            Shape s = things.get(i);
            // The height a thing needs to start on this page: its fixed part plus one line if it
            // has words, e.g. fixed 30 and line 10 give 40.
            int aloft = s.fixed() + (s.lines() > 0 ? line : 0);
            // Start a new page when the fixed part and its first line would not fit,
            // unless the page is still empty.
            if (!page.isEmpty() && used + aloft > space) {
                pages.add(page);
                page = new ArrayList<>();
                used = 0;
            }

            // As many lines as fit under the fixed part on this page.
            int room = Math.min(Math.max(0, (space - used - s.fixed()) / line), s.lines());
            // room may be 0 when the fixed part fills what is left; then every line goes to the
            // pages after. With space 100, used 0, fixed 30, line 10 and 12 lines, 7 fit here and
            // 5 follow.
            page.add(new Slot(i, true, 0, room, used));
            used += s.fixed() + room * line + gap;

            int from = room;
            while (from < s.lines()) {
                pages.add(page);
                page = new ArrayList<>();
                // The remaining lines continue on fresh pages.
                int take = Math.min(Math.max(1, space / line), s.lines() - from);
                page.add(new Slot(i, false, from, take, 0));
                used = take * line + gap;
                from += take;
            }
        }
        if (!page.isEmpty()) pages.add(page);
        // With nothing to place, one empty page is still returned.
        if (pages.isEmpty()) pages.add(List.of());
        return pages;
    }
}
