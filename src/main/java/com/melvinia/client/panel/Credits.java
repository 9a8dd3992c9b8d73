/*
 * Turns the credits data held here into the lines and titles of four cards. card(section) builds
 * one list of Line values: sections 3 and 4 expand the ARTISTS and SOURCES records into a heading
 * plus plain lines, while other sections read the DAES or SEELKA string arrays, where a leading
 * HEAD marks a heading and is stripped. title(section) picks the matching title with the same
 * section numbers. Any number other than 1, 3 or 4 falls through to the SEELKA card and title;
 * only section 2 also attaches pictures.
 */
package com.melvinia.client.panel;

import com.melvinia.util.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The copy printed on the about section's credits cards, kept as data. Sections: 1 the mod's
 * author, 2 the artist's work, 3 the icon artists, 4 other sources.
 */
public final class Credits {

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private Credits() {
    }

    /** The prefix that marks a written line as a heading. */
    public static final String HEAD = "# ";

    /**
     * Returned by title(1).
     */
    public static final String DAES_TITLE = "Made by Brannock";

    /**
     * Card lines for section 1; none start with HEAD, so every one becomes a plain line with a
     * null picture.
     */
    public static final String[] DAES = {
            "Infused Power is made by Brannock: the design, the code, the rituals,",
            "the attributes, the screens, and most of the art."
    };

    /**
     * Returned by title(3).
     */
    public static final String ART_TITLE = "Icons by other artists";

    /**
     * Always the first line of the section 3 card, before any artist.
     */
    public static final String ART_INTRO =
            "The mod's icons are free pixel art by these artists, all found on opengameart.org.";

    /** A sound or other asset: what it is used for, the work, its author, where it is from, its licence and how it was used. */
    public record Source(String use, String work, String by, String site, String license, String how) {
    }

    /**
     * Each source becomes five lines on the section 4 card, in list order, so these two sources
     * plus the intro make eleven lines.
     */
    public static final List<Source> SOURCES = List.of(
            new Source("The Kobalos's voice", "Monster Goblin Voice - Excited Enemy Spotted!",
                    "GreyfenAudio", "pixabay.com", "Pixabay Content License", "Used and edited"),
            new Source("The discovery card's sound", "SFX - Acceptation", "RIVO_SOUNDWORKS", "pixabay.com",
                    "Pixabay Content License", "Used as it is"));

    /**
     * Returned by title(2) and also by any section number other than 1, 3 or 4.
     */
    public static final String SEELKA_TITLE = "Art by Quillmere";

    /** An icon artist: their name, the icons of theirs the mod uses, the packs and the licence lines. */
    public record Artist(String name, List<Icons.Icon> icons, List<String> packs, List<String> license) {
    }

    /**
     * Each artist gives a heading, one line of icons, one line per pack and one per licence line;
     * the first entry gives 1 + 1 + 1 + 2 = 5 lines.
     */
    public static final List<Artist> ARTISTS = List.of(
            new Artist("Tavrel", List.of(
                    Icons.Icon.SWORDS, Icons.Icon.SHIELD, Icons.Icon.BOW, Icons.Icon.ARROW, Icons.Icon.FLASK,
                    Icons.Icon.WINE, Icons.Icon.DIAMOND, Icons.Icon.SCALES, Icons.Icon.KEY,
                    Icons.Icon.CHART, Icons.Icon.SKULL, Icons.Icon.STAR4, Icons.Icon.DIAMOND_HOLLOW,
                    Icons.Icon.FOUR_DIAMONDS, Icons.Icon.WAVE
            ), List.of("Tavrel's Free 16x16 RPG Icon Pack"), List.of("License: CC BY 4.0",
                    "creativecommons.org/licenses/by/4.0")),
            new Artist("Fennick", List.of(Icons.Icon.PACKAGE, Icons.Icon.HAMMER_PICK, Icons.Icon.HAMMER,
                    Icons.Icon.HAMMER_GOLD), List.of("16x16 Assorted RPG Icons",
                    "16x16 Weapon RPG Icons"), List.of("License: CC0")),
            new Artist("Lumbra", List.of(Icons.Icon.SKULL_BONES), List.of("Pixel Art Skull"),
                    List.of("License: CC0")),
            new Artist("Oskarel", List.of(Icons.Icon.WOLF), List.of("Gold treasure icons 16x16"),
                    List.of("License: CC0")),
            new Artist("pellwin", List.of(Icons.Icon.HEART), List.of("16x16 RPG Icon Pack"),
                    List.of("License: CC0")),
            new Artist("drossel", List.of(Icons.Icon.LOCK), List.of("Inventory filter icons"),
                    List.of("License: CC0")),
            new Artist("vantry", List.of(Icons.Icon.GEAR), List.of("Cogwheels and Gears"),
                    List.of("License: CC0"))
    );

    /**
     * Returned by title(4).
     */
    public static final String OTHER_TITLE = "Other sources";

    /**
     * Always the first line of the section 4 card.
     */
    public static final String OTHER_INTRO =
            "Sounds and other things that came from other sources, and where each one is from.";

    /** One line on a card: its text, whether it is a heading, and an optional picture id. */
    public record Line(Component text, boolean head, String icon) {

        /**
         * Leaves icon null, meaning the line has no picture slot at all, which differs from
         * NO_PICTURE, the marker for a section 2 line with no mapped picture.
         */
        public Line(Component text, boolean head) {
            this(text, head, null);
        }
    }

    /** The lines of the given section's card. */
    public static List<Line> card(int section) {
        // A new list is built on each call, so the returned list is not shared between calls.
        List<Line> out = new ArrayList<>();
        // Section 4 is handled first and returns early, so it never reaches the string-array loop
        // below.
        if (section == 4) {
            out.add(new Line(Component.literal(OTHER_INTRO), false));
            for (Source source : SOURCES) {
                // The source's use is the heading, followed by four plain lines for work, site,
                // licence and how it was used.
                out.add(new Line(Component.literal(source.use()), true));
                // The work is wrapped in quotes, so a work W by author A reads as "W" by A.
                out.add(new Line(Component.literal("\"" + source.work() + "\" by " + source.by()), false));
                out.add(new Line(Component.literal("From " + source.site()), false));
                out.add(new Line(Component.literal("License: " + source.license()), false));
                out.add(new Line(Component.literal(source.how()), false));
            }
            return out;
        }

        // Section 3 also returns early; sections 1, 2 and any other number reach the loop at the
        // end.
        if (section == 3) {
            out.add(new Line(Component.literal(ART_INTRO), false));
            for (Artist artist : ARTISTS) {
                out.add(new Line(Component.literal(artist.name()), true));
                // the artist's icons on one line, separated by spaces
                MutableComponent icons = Component.empty();
                // Checking k > 0 puts a space only between icons, so n icons get n - 1 spaces.
                for (int k = 0; k < artist.icons().size(); k++) {
                    if (k > 0) {
                        icons.append(" ");
                    }

                    icons.append(Icons.of(artist.icons().get(k)));
                }

                // Added even when the artist has no icons, giving an empty line under the heading.
                out.add(new Line(icons, false));
                for (String pack : artist.packs()) {
                    out.add(new Line(Component.literal(pack), false));
                }

                for (String license : artist.license()) {
                    out.add(new Line(Component.literal(license), false));
                }
            }

            return out;
        }

        // Only section 1 reads DAES; every other number that gets here reads SEELKA.
        for (String line : section == 1 ? DAES : SEELKA) {
            // A line counts as a heading only if it starts with the two characters of HEAD, so "#
            // Books" becomes heading "Books" while a bare "#Books" would stay a plain line with
            // its text unchanged.
            boolean head = line.startsWith(HEAD);
            // only non-heading lines of section 2 carry a picture
            out.add(new Line(Component.literal(head ? line.substring(HEAD.length()) : line), head,
                    section == 2 && !head ? SEELKA_ICONS.getOrDefault(line, NO_PICTURE) : null));
        }

        // For section 2, "Guidebook" gets "item:melvinia:starter_guide", "The old Arcane Furnace"
        // is not in SEELKA_ICONS and gets NO_PICTURE, and headings get null.
        return out;
    }

    /** The title of the given section's card. */
    public static String title(int section) {
        // Uses the same numbering as card, so a section outside 1 to 4 gets the section 2 title to
        // match the SEELKA lines it is shown with.
        return section == 1 ? DAES_TITLE : section == 3 ? ART_TITLE : section == 4 ? OTHER_TITLE : SEELKA_TITLE;
    }

    /** The lines of section 2's card; lines starting with {@link #HEAD} are headings. */
    public static final String[] SEELKA = {
            "# Books",
            "Guidebook", "Attribute Guide (original)", "Tome of Arcane Dissolution (original)",
            "# Rift Fragments",
            "Lesser Rift Fragment", "Rift Fragment", "Greater Rift Fragment", "Perfect Rift Fragment",
            "# Astral Shards",
            "Lesser Astral Shard", "Astral Shard", "Greater Astral Shard", "Perfect Astral Shard",
            "# Pure Essences",
            "Lesser Pure Essence", "Pure Essence", "Greater Pure Essence", "Perfect Pure Essence",
            "# Experience Bottles",
            "Pure Experience Bottle", "Greater Experience Bottle", "Perfect Experience Bottle",
            "# Keys",
            "Rift Key", "Twisted Rift Key", "Cursed Rift Key",
            "# Cores, orbs and gems",
            "Constellation Core", "Celestial Core", "Void Orb", "Lucky Gem", "Nullifying Gem",
            "# Also",
            "Mob Loot Pouch",
            "# Blocks",
            "Infusion Table", "The old Arcane Furnace", "The old Rift Altar",
            "# Screens",
            "The Handbook screen", "The blue fire on the Athanor screen",
            "# Effect icons",
            "Bleed", "Combo", "Fury", "Wrath", "Pack Leader", "Spellsurge", "Beam Swiftness",
    };

    /** The picture id of a line that has no picture. */
    public static final String NO_PICTURE = "none";

    /**
     * The picture shown beside each line of section 2's card, as an {@code item:} or
     * {@code effect:} id; lines not listed get {@link #NO_PICTURE}.
     */
    public static final Map<String, String> SEELKA_ICONS = Map.ofEntries(
            Map.entry("Guidebook", "item:melvinia:starter_guide"),
            Map.entry("Attribute Guide (original)", "item:melvinia:attribute_guide"),
            Map.entry("Tome of Arcane Dissolution (original)", "item:melvinia:arcane_cauldron_guide"),
            Map.entry("Lesser Rift Fragment", "item:melvinia:lesser_rift_fragment"),
            Map.entry("Rift Fragment", "item:melvinia:rift_fragment"),
            Map.entry("Greater Rift Fragment", "item:melvinia:greater_rift_fragment"),
            Map.entry("Perfect Rift Fragment", "item:melvinia:perfect_rift_fragment"),
            Map.entry("Lesser Astral Shard", "item:melvinia:lesser_astral_shard"),
            Map.entry("Astral Shard", "item:melvinia:astral_shard"),
            Map.entry("Greater Astral Shard", "item:melvinia:greater_astral_shard"),
            Map.entry("Perfect Astral Shard", "item:melvinia:perfect_astral_shard"),
            Map.entry("Lesser Pure Essence", "item:melvinia:lesser_pure_essence"),
            Map.entry("Pure Essence", "item:melvinia:pure_essence"),
            Map.entry("Greater Pure Essence", "item:melvinia:greater_pure_essence"),
            Map.entry("Perfect Pure Essence", "item:melvinia:perfect_pure_essence"),
            Map.entry("Pure Experience Bottle", "item:melvinia:pure_experience_bottle"),
            Map.entry("Greater Experience Bottle", "item:melvinia:greater_experience_bottle"),
            Map.entry("Perfect Experience Bottle", "item:melvinia:perfect_experience_bottle"),
            Map.entry("Rift Key", "item:melvinia:rift_key"),
            Map.entry("Twisted Rift Key", "item:melvinia:twisted_rift_key"),
            Map.entry("Cursed Rift Key", "item:melvinia:cursed_rift_key"),
            Map.entry("Constellation Core", "item:melvinia:constellation_core"),
            Map.entry("Celestial Core", "item:melvinia:celestial_core"),
            Map.entry("Void Orb", "item:melvinia:void_orb"),
            Map.entry("Lucky Gem", "item:melvinia:lucky_gem"),
            Map.entry("Nullifying Gem", "item:melvinia:nullifying_gem"),
            Map.entry("Mob Loot Pouch", "item:melvinia:mob_loot_pouch"),
            Map.entry("Infusion Table", "item:melvinia:infusion_table"),
            Map.entry("Bleed", "effect:melvinia:bleed"),
            Map.entry("Combo", "effect:melvinia:combo"),
            Map.entry("Fury", "effect:melvinia:fury"),
            Map.entry("Wrath", "effect:melvinia:wrath"),
            Map.entry("Pack Leader", "effect:melvinia:pack_buff"),
            Map.entry("Spellsurge", "effect:melvinia:spellsurge"),
            Map.entry("Beam Swiftness", "effect:melvinia:beam_swiftness")
    );
}
