package com.melvinia.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Star rows for chat and tooltips: filled stars in a colour, an optional red last star, and empty
 *  stars padding a row out to its full width. */
public final class StarMarks {

    public static final String STAR = "\u2605";
    public static final String EMPTY = "\u2606";
    public static final int GOLD = 0xDAA520;
    public static final int RED = 0xFF2A3A;

    private StarMarks() {
    }

    /** {@code filled} stars rendered in {@code color}; when {@code spent} is set, the last of them is
     *  drawn in {@link #RED} instead. */
    public static MutableComponent stars(int filled, boolean spent, int color) {
        MutableComponent out = Component.empty();
        // When spent, the last filled star is taken out of the coloured run and drawn red. Filled
        // 3 with spent gives two coloured stars and one red. A filled count of zero draws nothing,
        // even when spent.
        int plain = spent && filled > 0 ? filled - 1 : filled;
        if (plain > 0) out.append(Component.literal(STAR.repeat(plain)).setStyle(Style.EMPTY.withColor(color)));
        if (spent && filled > 0) out.append(Component.literal(STAR).setStyle(Style.EMPTY.withColor(RED)));
        return out;
    }

    /** {@code filled} gold stars (the last red when {@code spent}), followed by empty gold stars up to
     *  {@code total}. */
    public static MutableComponent levelStars(int filled, int total, boolean spent) {
        MutableComponent out = stars(filled, spent, GOLD);
        // Padding is added only when total exceeds filled. A filled count at or above total is
        // neither padded nor trimmed.
        if (total > filled) out.append(Component.literal(EMPTY.repeat(total - filled)).setStyle(Style.EMPTY.withColor(GOLD)));
        return out;
    }
}
