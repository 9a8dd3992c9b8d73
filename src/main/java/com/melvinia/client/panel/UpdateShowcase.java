/*
 * Holds the fixed text and layout of an in-game update panel as plain data: a sealed set of
 * element records, a palette of colour ints, and static builders that assemble lists of those
 * elements. current() returns the section for the latest release: a Hero title, then the polish
 * showcase, then a card that points back to the previous big update. history() returns the older
 * releases newest first, each as either plain text lines or an element list. The polish showcase
 * feeds both methods, so its content appears in the current view and again as the first history
 * entry. Nothing is cached: each call builds fresh records and ItemStacks, and no method takes
 * arguments or reads any state beyond the colour constants and the item and block holders.
 */
package com.melvinia.client.panel;

import com.melvinia.block.ModBlocks;
import com.melvinia.item.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// What's New content: the current showcase and the past versions.
public final class UpdateShowcase {

    /**
     * No instances are ever made; every member is static and is reached through the class.
     */
    private UpdateShowcase() {}

    // One piece of a version section
    public sealed interface Element permits Hero, Header, Card, Chips, Bullets {}

    // The title block at the top of a section
    public record Hero(String version, String tagline) implements Element {}

    // Category header with an optional count label
    public record Header(String title, int color, String countLabel) implements Element {}

    /**
     * A card pairs an accent colour with either an item icon or a sprite texture, plus a title and
     * a body. The cryptic flag is stored as given, and only two cards in this class set it, both
     * about the Deceiver. Body text wraps some names in braces, such as {Numen}. The braces are
     * kept as part of the string, and this class gives them no meaning of its own, so any edit
     * must keep them balanced by hand.
     */
    public record Card(int accent, ItemStack icon, Identifier sprite,
                       String title, String body, boolean cryptic) implements Element {
        /**
         * Item-icon card with no sprite and cryptic off. Most cards in the showcases use this
         * form.
         */
        public Card(int accent, ItemStack icon, String title, String body) {
            this(accent, icon, null, title, body, false);
        }
        /**
         * Same as the four-argument form, but the caller chooses the cryptic flag. The Deceiver's
         * Summons and Shade of the Deceiver cards pass true here.
         */
        public Card(int accent, ItemStack icon, String title, String body, boolean cryptic) {
            this(accent, icon, null, title, body, cryptic);
        }
        // a card that shows a PICTURE instead of an item
        public static Card sprite(int accent, Identifier tex, String title, String body) {
            // Uses ItemStack.EMPTY rather than null for the icon, so every card made in this class
            // has a non-null icon. A picture card is told apart by its non-null sprite instead.
            // The Numen orb cards in current() and in greatWorkShowcase() are both built this way.
            return new Card(accent, ItemStack.EMPTY, tex, title, body, false);
        }
    }

    /**
     * A row of labelled, coloured chips. Only greatWorkShowcase() uses one, and it holds three
     * chips.
     */
    public record Chips(List<Chip> chips) implements Element {}
    /**
     * Not an Element itself. It exists only inside Chips, so it cannot be placed in a section on
     * its own.
     */
    public record Chip(String label, int color) {}

    /**
     * Each string is one entry. Sections use this after cards, or in place of them, for short
     * items, as in the Fixes, Changes and modpack-maker groups.
     */
    public record Bullets(List<String> lines) implements Element {}

    /**
     * The two shortcuts each fill exactly one of lines and rich. The three-argument constructor
     * leaves rich null, and showcase() leaves lines null, so code that reads an entry must
     * null-check both fields before using either. The canonical constructor accepts any pair,
     * including both null or both filled, and checks nothing.
     */
    public record PastVersion(String version, String tagline, List<String> lines, List<Element> rich) {
        /**
         * Plain-text entry, as history() uses for 0.9.81 with its sixteen one-line notes.
         */
        public PastVersion(String version, String tagline, List<String> lines) {
            this(version, tagline, lines, null);
        }
        // a history entry shown as rich elements instead of plain lines
        public static PastVersion showcase(String version, String tagline, List<Element> rich) {
            // Passes null for lines, so a consumer recognises this form by its non-null rich list.
            return new PastVersion(version, tagline, null, rich);
        }
    }

    /**
     * Accent colours for headers, cards and chips. Every value has 0xFF in its top byte, which is
     * fully opaque alpha in the ARGB packing used by Minecraft GUI drawing. occultShowcase() also
     * passes two literal colours for its Necromancy and Elementalist cards, and those two are not
     * among these constants.
     */
    public static final int GOLD      = 0xFFFAC775;
    public static final int TEAL      = 0xFF9FE1CB;
    public static final int CORAL     = 0xFFF5C4B3;
    public static final int BLUE      = 0xFF85B7EB;
    public static final int GREEN     = 0xFF97C459;
    public static final int PINK      = 0xFFED93B1;
    public static final int RED       = 0xFFE24B4A;
    public static final int LAVENDER  = 0xFFCFC6EC;

    /**
     * Builds the Changelog entries in a fixed order, newest first: 0.9.93, 0.9.91, 0.9.81, 0.9.80.
     * Every entry except 0.9.81 carries a rich element list; 0.9.81 carries plain lines.
     */
    public static List<PastVersion> history() {
        // List.of gives an immutable list, so callers cannot add or reorder entries, and it throws
        // on a null element. A new release is added by putting its entry at the head of this call,
        // which keeps the newest-first order.
        return List.of(
                PastVersion.showcase("0.9.93", "Polish and Fixes", polishShowcase()),
                PastVersion.showcase("0.9.91", "The Numen Update", greatWorkShowcase()),
                new PastVersion("0.9.81", "Discovery Update & Polish", List.of(
                        "New Inscription hints: every day you get a few free hints, and each one shows a glyph of a sigil you have not made",
                        "The Attribute Guide covers every attribute, including the newest combat and summon ones",
                        "New attribute now documented: Double Hit, a chance to strike again on melee hits",
                        "Elementalist fix: summoning a new elemental no longer cuts the timers of your other elementals short",
                        "Grimoire buffs now name the attribute and value they grant",
                        "Grimoire buff values shown in tooltips",
                        "Minion names follow 1 style now, so you can tell who summoned each one",
                        "Blank Warp Gems no longer fit the Arcane Anvil",
                        "Necromancy and elemental minions keep to their limit after you leave the world and come back",
                        "Added this Changelog tab; the update panel no longer opens on its own by default",
                        "Fixed cult members losing their darkened look and showing a held bow",
                        "Bloodlust, Reckoning and Stat Steal now have their own status-effect icons",
                        "Redrawn Light glyph, refreshed across every sigil that uses it",
                        "The new-Sigil discovery sound is now off by default, with a toggle in Settings",
                        "New setting: hide the inventory Handbook button, for playing alongside other attribute mods",
                        "Various fixes and polish")),
                PastVersion.showcase("0.9.80", "The Occult Update", occultShowcase())
        );
    }

    /**
     * Builds the section for the release in progress: the Hero, the full polish showcase, a
     * Recently header, and one picture card pointing back to 0.9.91. The Hero's version and
     * tagline are literals. They match the first entry of history() but are not read from it, so a
     * version bump must change both places.
     */
    public static List<Element> current() {
        // An ArrayList, because the section is assembled in steps with add and addAll. The caller
        // receives this mutable list, unlike history() and the showcase builders, whose List.of
        // results throw on any change.
        List<Element> out = new ArrayList<>();
        // The Hero always comes first. It is the only Hero built in this class, because history
        // entries keep their version and tagline in PastVersion fields instead.
        out.add(new Hero("0.9.93", "Polish and Fixes"));
        // addAll copies the elements of the immutable showcase list into out, so out can still be
        // extended afterwards. The same builder also feeds the 0.9.93 history entry, so an edit
        // there shows up in both views.
        out.addAll(polishShowcase());
        // A header with a null count label, like most headers here. Only two headers in the class
        // carry a label: "70 studies" and "10".
        out.add(new Header("Recently", LAVENDER, null));
        // The identifier gives the full resource path, namespace melvinia plus
        // textures/gui/numen_orb.png, the same texture greatWorkShowcase() uses for its Numen
        // card. If the file moves, both places must change. The body's braced names follow the
        // same convention as the other cards.
        out.add(Card.sprite(GOLD,
                Identifier.fromNamespaceAndPath(
                        "melvinia", "textures/gui/numen_orb.png"),
                "The Numen Update",
                "0.9.91 was the last big update: {Numen}, the {Sunstone}'s scanning, the {Table of Practice}, rituals and the {Athanor}. All of it is in the Changelog tab"));
        // Each call returns a new list, so a caller may change what it gets without affecting
        // later calls.
        return out;
    }

    /**
     * The 0.9.93 content, shared by current() and history(). Its groups run in this order:
     * loading, Sunstone effects, Arcane Anvil gems, attributes above 100%, fixes, and modpack
     * notes. Each call builds new Card and ItemStack objects, so the two callers never share
     * instances.
     */
    private static List<Element> polishShowcase() {
        // Only list order ties cards and bullets to the Header before them; no grouping object
        // holds them together. Moving or removing a Header therefore regroups everything up to the
        // next Header. Every header in this list passes a null count label.
        return List.of(
                new Header("Faster loading", GOLD, null),
                new Card(GOLD, new ItemStack(Items.CLOCK),
                        "Big modpacks load faster",
                        "Numen prices are now worked out once, when the world starts. In a 318-mod pack this took 5 to 7 minutes in 0.9.91, and now takes about 1 second"),
                new Bullets(List.of(
                        "Joining a world no longer searches the map for structures to show the Rift Altar's loot",
                        "Starting the game with Tensura no longer crashes")),
                new Header("The world through the Sunstone", TEAL, null),
                new Card(GREEN, new ItemStack(Items.OAK_LOG),
                        "Trees",
                        "The green strands round a trunk are round tubes of light now. The trees have new and improved effects too"),
                new Card(GOLD, new ItemStack(Items.SUNFLOWER),
                        "Sunlight",
                        "New effects in daylight, under open sky"),
                new Card(RED, new ItemStack(Items.SPAWNER),
                        "Dark places",
                        "New effects in the dark, in tunnels and around monster spawners"),
                new Header("The Arcane Anvil", BLUE, null),
                new Card(BLUE, new ItemStack(ModItems.NULLIFYING_GEM),
                        "The Nullifying Gem",
                        "The visual of the {Nullifying Gem} has been improved and reworked"),
                new Card(RED, new ItemStack(ModItems.CHAOS_ORB),
                        "The Chaos Orb",
                        "The visual of the {Chaos Orb} has been improved and reworked"),
                new Card(LAVENDER, new ItemStack(ModItems.WARP_GEM),
                        "The Warp Gem",
                        "The visual of the {Warp Gem} has been improved and reworked"),
                new Bullets(List.of(
                        "The help text over the anvil's empty slots shows only when your hand is empty",
                        "A blank Warp Gem says the potency of sigil it takes (40), and a sigil that is too strong or too weak says so on its tooltip in the crafting grid")),
                new Header("Attributes above 100%", GOLD, null),
                new Card(GOLD, new ItemStack(Items.DIAMOND_SWORD),
                        "10 attributes keep going past 100%",
                        "Accuracy, Freeze Chance, Frost Armor, Daze, Sweep Damage, Explosion Resistance, Sneaking Speed, Soul Sand Speed, Water Movement Efficiency and Cleanse now do more above 100% instead of stopping there. For example Cleanse above 100% leaves the {Cleansed} effect, 1s for every 10%, which keeps new harmful effects off"),
                new Header("Fixes", BLUE, null),
                new Bullets(List.of(
                        "The Rhabdos bolt does 2x the damage",
                        "Fixed ritual summons costing far too much on the outer rings. Each ring now adds 5% to the cost and the charge time",
                        "Fixed a graphic bug that showed odd lines in the Sunstone's mark over an ancient city",
                        "Fixed a graphic bug: the Kobalos's shield and portal hid the water and ice behind them",
                        "Fixed the colors of ritual glyphs: each ring shows its own glyphs, each in its own color",
                        "The text shown with Ctrl on glyphs and sigils is smaller, so it fits on the screen",
                        "Other players now see the raised Sunstone held in both hands",
                        "Creatures pay fewer essences when scanned, especially the most expensive ones, for balance",
                        "The Sunstone and the Powered Sunstone have new icons, a golden rim with copper",
                        "The Sunstone is crafted from 7 gold ingots, 1 copper ingot and 1 Pure Calcite",
                        "Fixed text that repeated itself in the Table of Practice's creature studies",
                        "Two stats were both called Swim Speed: the game's water stat is now called Water Movement Efficiency",
                        "The Cleansed effect has its own icon",
                        "Fixed how the Numen flow, the links and the Rhabdos look with Sodium and Iris",
                        "The credits card shows a picture beside each thing Brindlewick made",
                        "New sounds for the Kobalos, the Shade, the discovery cards, the Table of Practice's reward chest and the torches ritual")),
                new Header("For modpack makers", GOLD, null),
                new Bullets(List.of(
                        "settings.json: `firstJoin.giveGuidebook` set to false stops giving the Guidebook on first join",
                        "The Modpack Maker's Tutorial has a Numen prices entry: how a price is found, which items get none, and how to write your own",
                        "The datapacks guide covers the new price list and its files"))
        );
    }

    /**
     * The 0.9.91 content, reached only through history(). current() refers to it only through the
     * single picture card that names it.
     */
    private static List<Element> greatWorkShowcase() {
        // The Learning to summon header carries the count label "70 studies", a hand-written
        // string that nothing in this class computes. The Deceiver's Summons card is the one
        // cryptic card in this list, and the Chips row near the end is the only Chips element in
        // the whole class. The Numen card is the one sprite card here; every other card uses an
        // item or block icon.
        return List.of(
                new Header("The Kobalos", GOLD, null),
                new Card(GOLD, new ItemStack(ModItems.KOBALOS_SPAWN_EGG),
                        "The Kobalos",
                        "A strange goblin creature has been spotted wandering around with a sack full of treasure. It has been taking everything that shines and is precious into its bag. Nobody knows how it came here, but we know that there are only a few of them in the world. When it gets attacked, it runs away"),
                new Header("Numen, a whole new layer", GOLD, null),
                Card.sprite(GOLD,
                        Identifier.fromNamespaceAndPath(
                                "melvinia", "textures/gui/numen_orb.png"),
                        "Numen",
                        "{Numen} is the magical energy of all things, and almost everything now has a Numen value on its tooltip. Gather it, store it, move it, and spend it on summons and rituals"),
                new Card(GOLD, new ItemStack(ModItems.NUMEN_VIAL),
                        "The Numen Vial",
                        "Use a glass bottle on anything that holds Numen to fill a {Numen Vial}, and pour it back where it is needed"),
                new Card(PINK, new ItemStack(ModItems.RHABDOS),
                        "The Rhabdos",
                        "Your first Numen tool: it drains Numen from creatures, blocks and dropped items, fires bolts and hangs lights. The {Empowered Rhabdos} drains 2x as fast and pours Numen out"),
                new Card(BLUE, new ItemStack(ModBlocks.BAETYL),
                        "Numen stones",
                        "The {Lapillus}, {Baetyl} and {Perfect Baetyl} store Numen. Link them with the {Stylus} and the Numen flows between them on its own"),
                new Header("Where to start", PINK, null),
                new Card(PINK, new ItemStack(ModItems.STARTER_GUIDE),
                        "The Guidebook",
                        "The {Beginner's Codex} is now the {Guidebook}: {The Path} takes you through the mod step by step, and {The Knowledge} has a page for everything"),
                new Header("Scanning the world", TEAL, null),
                new Card(TEAL, new ItemStack(ModItems.SUNSTONE),
                        "The Sunstone",
                        "The stone that shows the invisible world: creatures and their Numen, ore through the ground, and trails to cult sites, ancient cities and meteorite craters"),
                new Card(TEAL, new ItemStack(Items.KNOWLEDGE_BOOK),
                        "Discovery",
                        "Every first discovery is recorded and pays essence and experience. Discovering a material also discovers everything crafted from it"),
                new Header("The initiation", LAVENDER, null),
                new Card(LAVENDER, new ItemStack(Items.TORCH),
                        "Torches ritual",
                        "At night, plant 3 torches in a rough triangle. Step inside, stand still, and wait for your destiny"),
                new Header("Making things", CORAL, null),
                new Card(CORAL, new ItemStack(ModBlocks.ATHANOR),
                        "The Athanor",
                        "A new magical furnace, and the Arcane Furnace's replacement. It breaks gear with a class into {Pure Essence} and calcines items into {Soul Ash} and {Quicklime}. Fuel builds heat that never fades"),
                new Card(GOLD, new ItemStack(ModBlocks.SCRIBES_DESK),
                        "The Scribe's Desk",
                        "Write your own glyphs on {Vellum}. 4 inks, each stronger: {Crude Ink}, {Glow Ink}, the {Numen Vial} and the {Arcane Vial}. The better the ink, the stronger the glyph"),
                new Card(LAVENDER, new ItemStack(ModItems.GLYPH_LIFE),
                        "The 12 glyphs",
                        "Glyphs are what sigils are made of, and each of the 12 kinds adds its own bonus. Hold Ctrl on a glyph to see what it does"),
                new Card(CORAL, new ItemStack(ModBlocks.INSCRIPTION_TABLE),
                        "The Inscription Table",
                        "Lay 9 glyphs and inscribe them into 1 sigil. The new {Drain} and {Summon} tabs make ritual sigils, and open once you read a {Tome of Rites}"),
                new Header("Learning to summon", GREEN, "70 studies"),
                new Card(GREEN, new ItemStack(ModBlocks.TABLE_OF_PRACTICE),
                        "The Table of Practice",
                        "The table where summoning is learned: scan a creature and pay its offerings, and it becomes summonable. Some studies give rewards too"),
                new Card(LAVENDER, new ItemStack(ModItems.BROKEN_TOME),
                        "The Broken Tome",
                        "A ruined book from chests, cultists and the {Table of Practice}. Bind it into a {Tome of Rites} to open Summon and Drain, or into a {Blank Grimoire}"),
                new Card(RED, new ItemStack(ModItems.DECEIVERS_SUMMONS),
                        "The Deceiver's Summons", "Something waits at the end of the Dark Court", true),
                new Header("Rituals", LAVENDER, null),
                new Card(LAVENDER, new ItemStack(ModItems.SIGIL),
                        "Drawing a ritual",
                        "Right click a sigil into the floor and a ritual is drawn: a summon or a drain, running on Numen. Higher tiers add rings, and glyphs make it stronger. A whole system, yours to personalize"),
                new Card(LAVENDER, new ItemStack(ModItems.CHALK),
                        "Chalk",
                        "Chalk colors and finishes the drawing, and comes in every dye color. Eggs drop {Eggshell} now, and eggshell becomes chalk"),
                new Header("Moving items", BLUE, null),
                new Card(BLUE, new ItemStack(ModBlocks.OCHEMA),
                        "The Ochema",
                        "It sends items in bubbles through the air and through walls, up to 64 blocks away. Link a route with the {Stylus}. Each send spends Numen"),
                new Header("Gear", CORAL, null),
                new Card(CORAL, new ItemStack(ModItems.SIGIL),
                        "The Sigil Socket",
                        "Set an attribute sigil into gear at the anvil for up to +40 Quality on that attribute, for a number of hits"),
                new Card(RED, new ItemStack(ModItems.CONSTELLATION_CORE),
                        "The red star",
                        "The 4th infusion level's star is red: +50% for its attribute, where a gold star gives +25%. A {Constellation Core} opens the 4th level"),
                new Card(GREEN, new ItemStack(Items.ZOMBIE_HEAD),
                        "Creatures use it too",
                        "Creatures now use the attributes of the gear they wear or hold: a zombie with your Berserker sword hits like a Berserker"),
                new Bullets(List.of(
                        "The Lucky Gem can be empowered at the Infusion Table: the Empowered Lucky Gem rolls from 30% to 100%")),
                new Header("In the world", RED, null),
                new Card(CORAL, new ItemStack(ModBlocks.METEORITE),
                        "The Meteorite",
                        "Meteorites have fallen across the world: find a crash site and mine the {Meteorite} stone it left"),
                new Bullets(List.of(
                        "The Numen Wisp: the Rhabdos hangs a floating light of pure Numen",
                        "The ritual panel shows the whole drawing as a live miniature map",
                        "Smelter's Touch, a new attribute: mined ore has a chance to drop already smelted",
                        "Credits: who made what, now in the game")),
                new Chips(List.of(
                        new Chip("The black sun", RED),
                        new Chip("Fairies", GREEN),
                        new Chip("The Phantom haunt", RED))),
                new Header("New look", BLUE, null),
                new Card(BLUE, new ItemStack(Items.NETHERITE_SWORD),
                        "Combat effects",
                        "Every attribute you can see in a fight is drawn new: Double Hit, Super Crit, Riposte, Chain Lightning, Lifesteal, Blight and more"),
                new Bullets(List.of(
                        "The ritual panel, the Inscription Table and the Table of Practice now share one look",
                        "The Rift Altar has a whole new look, and screens across the mod were reworked",
                        "The Infusion Table's race is remade, and the power and heat bars move smoothly",
                        "The Guidebook uses Brindlewick's Handbook page",
                        "The Arcane Anvil's animations are remade for every gem, orb and sigil")),
                new Header("For modpack makers", GOLD, null),
                new Bullets(List.of(
                        "Rift tables, classes, mappings, attribute ranges, gem values and Numen values all moved to data: everything can be changed",
                        "A class mapping whose tag matches nothing is named in the log",
                        "The Rift Altar's Supplies tooltip follows rift/supplements.json",
                        "The Kobalos's health, flight and sack are data: kobalos/tuning.json and kobalos/loot.json")),
                new Header("Changes", BLUE, null),
                new Bullets(List.of(
                        "Thrown tridents now apply your attributes",
                        "The Rift Altar follows the running rift's level and no longer locks the essence slot",
                        "No more bonus mining XP from Silk Touch ore or ancient debris",
                        "Iron golems and villagers no longer target your summoned minions",
                        "Tooltips across the mod rewritten in plain words",
                        "An Acolyte drops a Broken Tome where it used to drop a Grimoire",
                        "Empowered TNT gives its doubled blast however it is set off",
                        "Land claims now protect Infused Power's stones, routes, bubbles and rituals",
                        "JEI and EMI show \"Glyphs\" and \"Pure Calcite\" on recipe slots that take any of them",
                        "The vanilla anvil shows the real cost instead of Too Expensive",
                        "A totem in your hand is used before an Empowered Totem in your bag",
                        "Epic!, Perfection and the other class advancements are earned however the item came",
                        "Every block of the mod breaks by hand in 3.8 to 5.3 seconds",
                        "Bonus ore XP and Smelter's Touch pay on every block a vein miner breaks",
                        "Rift Wardens no longer dig away in the middle of a fight",
                        "Fury and Combo counts sit on their own icons",
                        "10 class descriptions no longer promise attributes the class cannot roll",
                        "The Guidebook opens at your next step in every world or server you join, and keeps its page when you resize the window")),
                new Header("Gone", RED, null),
                new Bullets(List.of(
                        "The Arcane Furnace is removed and the Athanor replaces it. Placed Arcane Furnaces are lost when updating",
                        "Edits in config/melvinia/classes/ and class_mappings/ are no longer read. Move them to config/melvinia/overrides/, where a file needs only the fields you change. attribute_ranges.json is now overrides/anvil/echo_ranges.json"))
        );
    }

    /**
     * The 0.9.80 content, also reached only through history(), as the last and oldest entry.
     */
    private static List<Element> occultShowcase() {
        // The New attributes header's count label "10" is written by hand. It matches the ten
        // attribute cards that follow it, Necromancy through Stat Steal, so adding or removing one
        // of those cards leaves the label stale unless it is edited too. The Shade of the Deceiver
        // card is built with cryptic set to true. This list holds no Chips and no sprite cards,
        // only headers, item cards and one Bullets block at the end.
        return List.of(
                new Header("The dark cult", RED, null),
                new Card(RED, new ItemStack(Items.OMINOUS_BOTTLE),
                        "The invasion",
                        "At night, cultists gather at {Ritual Circles} to call up a dark magic from another world. Beat them and take what they drop"),
                new Card(CORAL, new ItemStack(Items.WITHER_SKELETON_SKULL),
                        "The members",
                        "A band of Initiates, Acolytes and Zealots, led by a Prophet standing in the middle. They keep to their ritual and turn on you only if you disturb them"),
                new Card(RED, new ItemStack(Items.DRAGON_HEAD),
                        "Shade of the Deceiver",
                        "Comes out of the Prophet when you kill him. It gets more health for every cult member still alive, and it always leaves 1 Greater Rift Fragment", true),
                new Header("The Sigil system", LAVENDER, null),
                new Card(LAVENDER, new ItemStack(ModItems.GLYPH_LIFE),
                        "Glyphs",
                        "12 kinds of glyph, each one a different magic. Collect them and lay 9 out to make a sigil"),
                new Card(LAVENDER, new ItemStack(ModBlocks.INSCRIPTION_TABLE),
                        "Inscription Table",
                        "Lay 9 glyphs to inscribe a Sigil. Every attribute has its own pattern, crafted directly at the table"),
                new Card(TEAL, new ItemStack(Items.KNOWLEDGE_BOOK),
                        "Discovery",
                        "Making a sigil records that sigil as discovered. The table's grid counts the sigils you have found and grays out the ones you have not made yet"),
                new Card(LAVENDER, new ItemStack(ModItems.WARP_GEM),
                        "Warp Gem",
                        "Put a Sigil into a blank Warp Gem, then use the gem at the Arcane Anvil to replace 1 attribute on your gear with the sigil's attribute, at the same rarity. Use another Warp Gem on that gear whenever you like to change it again"),
                new Card(TEAL, new ItemStack(ModItems.GRIMOIRE),
                        "Grimoire",
                        "Put a Sigil into a Grimoire and reading it gives you that sigil's attribute for 10 minutes. The Grimoire is used up"),
                new Header("New attributes", GOLD, "10"),
                new Card(0xFF5DCAA5, new ItemStack(Items.ZOMBIE_HEAD),
                        "Necromancy",
                        "Mobs you kill rise again as minions that fight for you"),
                new Card(0xFFF0997B, new ItemStack(Items.BLAZE_POWDER),
                        "Elementalist",
                        "Summon fire, frost, storm, earth and air spirits"),
                new Card(BLUE, new ItemStack(Items.LIGHTNING_ROD.weathering().unaffected()),
                        "Chain Lightning",
                        "Your hit jumps from foe to foe, hitting harder each jump"),
                new Card(GREEN, new ItemStack(Items.WITHER_ROSE),
                        "Blight",
                        "Leave a patch of rot that hurts and slows anyone standing in it"),
                new Card(GREEN, new ItemStack(Items.FERMENTED_SPIDER_EYE),
                        "Plague",
                        "Infect a foe with a sickness that spreads to the foes beside them"),
                new Card(PINK, new ItemStack(Items.SHIELD),
                        "Riposte",
                        "Dodge an attack and you strike back at the foes in front of you"),
                new Card(GOLD, new ItemStack(Items.NETHERITE_SWORD),
                        "Whirlwind",
                        "A chance to spin your weapon and hit every foe around you"),
                new Card(CORAL, new ItemStack(Items.GOLDEN_APPLE),
                        "Reckoning",
                        "The hits you take are saved up and land on your next strike"),
                new Card(RED, new ItemStack(Items.REDSTONE),
                        "Bloodlust",
                        "Each kill briefly raises your damage and speed"),
                new Card(LAVENDER, new ItemStack(Items.AMETHYST_SHARD),
                        "Stat Steal",
                        "Take a foe's power for yourself, up to 10 times over"),
                new Header("Overhauled", BLUE, null),
                new Card(BLUE, new ItemStack(Items.END_CRYSTAL),
                        "Better visuals for the Rift",
                        "The Rift and its wall have all-new effects: the rift cracking open, dark rot creeping across the ground, and black lightning when a new wave is called"),
                new Header("Changes", BLUE, null),
                new Bullets(List.of(
                        "Thorns now hurts foes who shoot you from far away too",
                        "Base critical chance raised to 20%",
                        "Handbook stats now add up every bonus on you and show the real total",
                        "Echo Gems now show the attribute they hold in their name",
                        "An attribute changed by a Warp Gem or an Echo Gem now carries a small mark saying which gem changed it",
                        "The Resistance you get when hurt can now build to Resistance III",
                        "A new advancement tree follows the whole cult story, from your first Rift to beating the Shade"))
        );
    }

}
