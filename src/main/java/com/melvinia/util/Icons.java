package com.melvinia.util;

import com.melvinia.sigil.SigilForce;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Icon font glyphs used in tooltips and screens. Each icon is a single character in the
 * icon font mapped into the Private Use Area.
 */
public final class Icons {
    private Icons() {}

    public static final Identifier FONT = Identifier.fromNamespaceAndPath("melvinia", "icons");

    /**
     * Codepoints are derived from each icon's enum ordinal: slot N → U+E000+N. Reordering or
     * inserting constants shifts every codepoint, so enum-constant order is load-bearing.
     */
    public enum Icon {
        SHIELD,        // U+E000
        SWORDS,        // U+E001
        SKULL_BONES,   // U+E002
        SKULL,         // U+E003
        BOLT,          // U+E004
        KEY,           // U+E005
        STAR4,         // U+E006
        STAR5,         // U+E007
        HEART,         // U+E008
        WARNING,       // U+E009
        CHECK,         // U+E00A
        LOCK,          // U+E00B
        DIE,           // U+E00C
        WINE,          // U+E00D
        PACKAGE,       // U+E00E
        WOLF,          // U+E00F
        WAVE,          // U+E010
        CHART,         // U+E011
        BOW,           // U+E012
        FLASK,         // U+E013
        SCALES,        // U+E014
        HAMMER_PICK,   // U+E015
        GEAR,          // U+E016
        STAR8,         // U+E017
        SMILEY,        // U+E018
        DIAMOND_HOLLOW,// U+E019
        DIAMOND,       // U+E01A
        ARROW,         // U+E01B
        FOUR_DIAMONDS, // U+E01C
        HAMMER,        // U+E01D
        HAMMER_GOLD,   // U+E01E
        /**
         * DIVIDER is last so the slot icons keep their ordinals; moving it earlier would shift
         * every later slot codepoint.
         */
        DIVIDER;       // U+E100 (non-slot)

        public char ch() {
            // DIVIDER is fixed at U+E100 whatever its ordinal; the others map by ordinal, e.g.
            // HEART (ordinal 8) gives U+E008. A constant added after DIVIDER would get ordinal 32,
            // which maps to U+E020.
            return (this == DIVIDER) ? (char) 0xE100 : (char) (0xE000 + ordinal());
        }
    }

    /**
     * Render style for icon glyphs — icon font, white colour, no text decorations.
     */
    private static final Style STYLE = Style.EMPTY
        .withFont(new FontDescription.Resource(FONT))
        .withColor(0xFFFFFF)
        .withBold(false).withItalic(false).withUnderlined(false)
        .withStrikethrough(false).withObfuscated(false);

    /**
     * Builds an icon-only component.
     */
    public static MutableComponent of(Icon icon) {
        return Component.literal(String.valueOf(icon.ch())).setStyle(STYLE);
    }

    /**
     * Builds a coloured sigil-force icon component. Force glyphs start at U+E200 and are
     * indexed by the force's ordinal; the colour's alpha bits are dropped.
     */
    public static MutableComponent glyph(SigilForce kind, int argb) {
        // SigilForce ordinal 3 gives U+E203. The mask drops alpha, e.g. 0x80FF0000 becomes
        // 0xFF0000.
        return Component.literal(String.valueOf((char) (0xE200 + kind.ordinal())))
            .setStyle(STYLE.withColor(argb & 0xFFFFFF));
    }

    /**
     * Convenience: an icon followed by a normal-text label, with a space between.
     */
    public static MutableComponent line(Icon icon, String text) {
        // The empty parent lets the label sit beside the icon as a sibling rather than a child, so
        // the label does not inherit the icon font.
        return Component.empty()
            .append(of(icon))
            .append(Component.literal(" " + text));
    }
}
