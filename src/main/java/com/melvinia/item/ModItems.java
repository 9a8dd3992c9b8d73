/*
 * Creates the mod's items, registers each under the melvinia namespace in the item registry, and
 * holds each in a public static constant. It then lists some of them in vanilla creative tabs.
 * Each constant is built from props, which stamps a registry key onto fresh properties, and passed
 * through registerItem, which registers it under the same path. Both steps run in field order
 * while the class initializes. Calling register forces that initialization, so every item below
 * exists before the tab listeners are attached; those listeners run later, when a tab's contents
 * are built.
 */
package com.melvinia.item;

import com.melvinia.block.ModBlocks;
import com.melvinia.entity.ModEntities;
import com.melvinia.platform.Reg;
import com.melvinia.platform.fabric.itemgroup.v1.ItemGroupEvents;
import com.melvinia.reveal.RevealTier;
import com.melvinia.sigil.SigilForce;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Static fields initialize top to bottom. A field that reads another constant, like GLYPHS, must
 * therefore be declared after the constants it reads, or it would see null.
 */
public class ModItems {

    // The guide's written-book content is attached to the stack through the item's properties
    public static final Item ATTRIBUTE_GUIDE = registerItem("attribute_guide",
        new AttributeGuideItem(props("attribute_guide")
            .stacksTo(1)
            .component(DataComponents.WRITTEN_BOOK_CONTENT, AttributeGuideItem.createContent())));

    /**
     * As with the attribute guide, createContent runs once, during class initialization, and its
     * result becomes the default written-book component on every stack of this item.
     */
    public static final Item ARCANE_CAULDRON_GUIDE = registerItem("arcane_cauldron_guide",
        new ArcaneCauldronGuideItem(props("arcane_cauldron_guide")
            .stacksTo(1)
            .component(DataComponents.WRITTEN_BOOK_CONTENT, ArcaneCauldronGuideItem.createContent())));

    /**
     * Unlike the two guides above, the starter guide and the tutorial get no written-book
     * component on their properties here.
     */
    public static final Item STARTER_GUIDE = registerItem("starter_guide",
        new GuideBookItem(props("starter_guide").stacksTo(1)));

    public static final Item MODPACK_MAKERS_TUTORIAL = registerItem("modpack_makers_tutorial",
        new ModpackTutorialItem(props("modpack_makers_tutorial").stacksTo(1)));

    /**
     * Reading ModEntities.KOBALOS initializes ModEntities first, so the entity type the egg spawns
     * already exists when this property is set.
     */
    public static final Item KOBALOS_SPAWN_EGG = registerItem("kobalos_spawn_egg",
        new SpawnEggItem(props("kobalos_spawn_egg").spawnEgg(ModEntities.KOBALOS)));

    /**
     * The two lower essences use the one-number ConsumableEssenceItem constructor (0 and 2). The
     * greater and perfect tiers pass a second number as well (26 and 36). The values go to the
     * item class unchanged.
     */
    public static final Item LESSER_PURE_ESSENCE = registerItem("lesser_pure_essence",
        new ConsumableEssenceItem(props("lesser_pure_essence"), 0));

    public static final Item PURE_ESSENCE = registerItem("pure_essence",
        new ConsumableEssenceItem(props("pure_essence"), 2));

    public static final Item GREATER_PURE_ESSENCE = registerItem("greater_pure_essence",
        new ConsumableEssenceItem(props("greater_pure_essence").rarity(Rarity.UNCOMMON), 20, 26));

    public static final Item PERFECT_PURE_ESSENCE = registerItem("perfect_pure_essence",
        new ConsumableEssenceItem(props("perfect_pure_essence").rarity(Rarity.RARE), 200, 36));

    /**
     * The shard numbers double per tier: 2, 4, 8 and 16. The boolean becomes true from the greater
     * tier on; what both control is decided inside AstralShardItem.
     */
    public static final Item LESSER_ASTRAL_SHARD = registerItem("lesser_astral_shard",
        new AstralShardItem(props("lesser_astral_shard"), 2, false));

    public static final Item ASTRAL_SHARD = registerItem("astral_shard",
        new AstralShardItem(props("astral_shard"), 4, false));

    public static final Item GREATER_ASTRAL_SHARD = registerItem("greater_astral_shard",
        new AstralShardItem(props("greater_astral_shard").rarity(Rarity.UNCOMMON), 8, true));

    public static final Item PERFECT_ASTRAL_SHARD = registerItem("perfect_astral_shard",
        new AstralShardItem(props("perfect_astral_shard").rarity(Rarity.RARE), 16, true));

    /**
     * LoreItem is given one or two text lines and, here, a trailing true. The second line holds a
     * \n escape between its two halves.
     */
    public static final Item CONSTELLATION_CORE = registerItem("constellation_core",
        new LoreItem(props("constellation_core").rarity(Rarity.EPIC),
            "Unlocks level 4 infusion and its red star: +50%",
            "The first breath of a universe,\ncompressed into your palm",
            true));

    public static final Item NULLIFYING_GEM = registerItem("nullifying_gem",
        new LoreItem(props("nullifying_gem").rarity(Rarity.RARE),
            "Removes a negative attribute", true));

    /**
     * LuckyGemItem takes the same argument shape as LoreItem: properties, two lines and a boolean.
     */
    public static final Item LUCKY_GEM = registerItem("lucky_gem",
        new LuckyGemItem(props("lucky_gem").rarity(Rarity.UNCOMMON),
            "Gives 1 attribute a new value",
            "On a Gambler item the gem survives 7 times in 10",
            true));

    /**
     * The chaos orb is the only one of these gem and orb items that keeps the default rarity.
     */
    public static final Item CHAOS_ORB = registerItem("chaos_orb",
        new HellishItem(props("chaos_orb"),
            "Completely rerolls all attributes"));

    public static final Item VOID_ORB = registerItem("void_orb",
        new LoreItem(props("void_orb").rarity(Rarity.RARE),
            "Resets item to level 0"));

    public static final Item ECHO_GEM = registerItem("echo_gem",
        new EchoGemItem(props("echo_gem").rarity(Rarity.RARE)));

    public static final Item CELESTIAL_CORE = registerItem("celestial_core",
        new LoreItem(props("celestial_core").rarity(Rarity.EPIC),
            "A fragment of cosmic power", true));

    /**
     * The four rift fragments share one text and an explicit stack size of 64. They differ only in
     * id and, from the greater tier up, in rarity.
     */
    public static final Item LESSER_RIFT_FRAGMENT = registerItem("lesser_rift_fragment",
        new LoreItem(props("lesser_rift_fragment").stacksTo(64), "Rift Rewards"));

    public static final Item RIFT_FRAGMENT = registerItem("rift_fragment",
        new LoreItem(props("rift_fragment").stacksTo(64), "Rift Rewards"));

    public static final Item GREATER_RIFT_FRAGMENT = registerItem("greater_rift_fragment",
        new LoreItem(props("greater_rift_fragment").stacksTo(64).rarity(Rarity.UNCOMMON), "Rift Rewards"));

    public static final Item PERFECT_RIFT_FRAGMENT = registerItem("perfect_rift_fragment",
        new LoreItem(props("perfect_rift_fragment").stacksTo(64).rarity(Rarity.RARE), "Rift Rewards"));

    /**
     * The three keys share RiftKeyItem and a stack size of 1. They differ only in id and rarity,
     * with the cursed key the one at RARE.
     */
    public static final Item RIFT_KEY = registerItem("rift_key",
        new RiftKeyItem(props("rift_key").rarity(Rarity.UNCOMMON).stacksTo(1)));

    public static final Item TWISTED_RIFT_KEY = registerItem("twisted_rift_key",
        new RiftKeyItem(props("twisted_rift_key").rarity(Rarity.UNCOMMON).stacksTo(1)));

    public static final Item CURSED_RIFT_KEY = registerItem("cursed_rift_key",
        new RiftKeyItem(props("cursed_rift_key").rarity(Rarity.RARE).stacksTo(1)));

    public static final Item MOB_LOOT_POUCH = registerItem("mob_loot_pouch",
        new MobLootPouchItem(props("mob_loot_pouch").rarity(Rarity.UNCOMMON).stacksTo(1)));

    public static final Item EMPOWERED_SNOWBALL = registerItem("empowered_snowball",
        new EmpoweredSnowballItem(props("empowered_snowball").stacksTo(16)));

    public static final Item EMPOWERED_TOTEM = registerItem("empowered_totem",
        new EmpoweredTotemItem(props("empowered_totem").stacksTo(1).rarity(Rarity.EPIC)));

    public static final Item EMPOWERED_WATER_BUCKET = registerItem("empowered_water_bucket",
        new EmpoweredWaterBucketItem(props("empowered_water_bucket").stacksTo(1).rarity(Rarity.RARE)));

    public static final Item EMPOWERED_MINECART = registerItem("empowered_minecart",
        new EmpoweredMinecartItem(props("empowered_minecart").stacksTo(1).rarity(Rarity.RARE)));

    // Uses the vanilla shears tool component
    public static final Item EMPOWERED_SHEARS = registerItem("empowered_shears",
        new EmpoweredShearsItem(props("empowered_shears").stacksTo(1).rarity(Rarity.RARE)
            .component(DataComponents.TOOL, ShearsItem.createToolProperties())));

    /**
     * The experience numbers grow ninefold per tier: 63, then 567 = 63 × 9, then 5103 = 567 × 9.
     * Each bottle also names its own tooltip translation key.
     */
    public static final Item PURE_EXPERIENCE_BOTTLE = registerItem("pure_experience_bottle",
        new ExperienceBottleItem(props("pure_experience_bottle"), 63, "tooltip.melvinia.xp_small"));

    public static final Item GREATER_EXPERIENCE_BOTTLE = registerItem("greater_experience_bottle",
        new ExperienceBottleItem(props("greater_experience_bottle").rarity(Rarity.UNCOMMON), 567, "tooltip.melvinia.xp_medium"));

    public static final Item PERFECT_EXPERIENCE_BOTTLE = registerItem("perfect_experience_bottle",
        new ExperienceBottleItem(props("perfect_experience_bottle").rarity(Rarity.RARE), 5103, "tooltip.melvinia.xp_large"));

    public static final Item QUICKLIME = registerItem("quicklime",
        new LoreItem(props("quicklime"), "Turns a cauldron of water into a lime bath"));

    /**
     * The tome and the blank grimoire stack to 1 and are not placed in any tab by register.
     */
    public static final Item TOME_OF_RITES = registerItem("tome_of_rites",
        new TomeOfRitesItem(props("tome_of_rites").stacksTo(1)));

    public static final Item BLANK_GRIMOIRE = registerItem("blank_grimoire",
        new BlankGrimoireItem(props("blank_grimoire").stacksTo(1)));

    public static final Item BROKEN_TOME = registerItem("broken_tome",
        new LoreItem(props("broken_tome"),
            "Still warm, and still humming", "Nothing left in it to read", true));

    public static final Item VELLUM = registerItem("vellum",
        new LoreItem(props("vellum"), "Flesh cured in a lime bath"));

    public static final Item CRUDE_INK = registerItem("crude_ink",
        new LoreItem(props("crude_ink"), "Thick ink for ritual work"));

    public static final Item EGGSHELL = registerItem("eggshell",
        new LoreItem(props("eggshell"), "Left behind when a thrown egg breaks"));

    public static final Item CHALK = registerItem("chalk",
        new LoreItem(props("chalk"), "Colors rituals on the floor and paints Pure Calcite"));

    public static final Item SOUL_ASH = registerItem("soul_ash",
        new LoreItem(props("soul_ash"), "The ash of a creature's remains,\nleft by calcination in the Athanor"));

    // The twelve glyphs, one per sigil force
    public static final Item GLYPH_LIFE = registerItem("glyph_life", new GlyphItem(props("glyph_life"), SigilForce.LIFE));
    /**
     * Each glyph's registry path and its SigilForce constant must match. GLYPHS below repeats
     * these twelve fields in the same order.
     */
    public static final Item GLYPH_DEATH = registerItem("glyph_death", new GlyphItem(props("glyph_death"), SigilForce.DEATH));
    public static final Item GLYPH_CREATION = registerItem("glyph_creation", new GlyphItem(props("glyph_creation"), SigilForce.CREATION));
    public static final Item GLYPH_DESTRUCTION = registerItem("glyph_destruction", new GlyphItem(props("glyph_destruction"), SigilForce.DESTRUCTION));
    public static final Item GLYPH_MATTER = registerItem("glyph_matter", new GlyphItem(props("glyph_matter"), SigilForce.MATTER));
    public static final Item GLYPH_VOID = registerItem("glyph_void", new GlyphItem(props("glyph_void"), SigilForce.VOID));
    public static final Item GLYPH_TIME = registerItem("glyph_time", new GlyphItem(props("glyph_time"), SigilForce.TIME));
    public static final Item GLYPH_SPACE = registerItem("glyph_space", new GlyphItem(props("glyph_space"), SigilForce.SPACE));
    public static final Item GLYPH_LIGHT = registerItem("glyph_light", new GlyphItem(props("glyph_light"), SigilForce.LIGHT));
    public static final Item GLYPH_DARKNESS = registerItem("glyph_darkness", new GlyphItem(props("glyph_darkness"), SigilForce.DARKNESS));
    public static final Item GLYPH_ORDER = registerItem("glyph_order", new GlyphItem(props("glyph_order"), SigilForce.ORDER));
    public static final Item GLYPH_CHAOS = registerItem("glyph_chaos", new GlyphItem(props("glyph_chaos"), SigilForce.CHAOS));

    /** The twelve glyphs in force order */
    public static final Item[] GLYPHS = {
            GLYPH_LIFE, GLYPH_DEATH, GLYPH_CREATION, GLYPH_DESTRUCTION,
            GLYPH_MATTER, GLYPH_VOID, GLYPH_TIME, GLYPH_SPACE,
            GLYPH_LIGHT, GLYPH_DARKNESS, GLYPH_ORDER, GLYPH_CHAOS
    };

    /**
     * SIGIL, WARP_GEM, DECEIVERS_SUMMONS and GRIMOIRE stack to 16. Of these, register puts only
     * WARP_GEM and GRIMOIRE into a creative tab.
     */
    public static final Item SIGIL = registerItem("sigil", new SigilItem(props("sigil").stacksTo(16)));

    public static final Item WARP_GEM = registerItem("warp_gem", new WarpGemItem(props("warp_gem").stacksTo(16).rarity(Rarity.RARE)));

    public static final Item DECEIVERS_SUMMONS = registerItem("deceivers_summons",
        new DeceiversSummonsItem(props("deceivers_summons").stacksTo(16).rarity(Rarity.EPIC)));

    public static final Item GRIMOIRE = registerItem("grimoire",
        new GrimoireItem(props("grimoire").stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * SunstoneItem receives RevealTier.SUNSTONE along with its description line, so its reveal
     * behaviour is selected by that tier value.
     */
    public static final Item SUNSTONE = registerItem("sunstone",
        new SunstoneItem(props("sunstone").stacksTo(1).rarity(Rarity.UNCOMMON), RevealTier.SUNSTONE,
            "A lens that shows what is hidden when you raise it"));

    public static final Item RHABDOS = registerItem("rhabdos",
        new RhabdosItem(props("rhabdos").stacksTo(1).rarity(Rarity.UNCOMMON)));

    public static final Item STYLUS = registerItem("stylus", new StylusItem(props("stylus").stacksTo(1)));

    public static final Item NUMEN_VIAL = registerItem("numen_vial",
        new LoreItem(props("numen_vial").stacksTo(16),
            "1000 Numen. Fill it at a Baetyl with a glass bottle, and pour it all back"));

    /**
     * GLOW_INK, ARCANE_VIAL and TEST_VIAL are plain Item instances with no custom class; only
     * their stack sizes differ.
     */
    public static final Item GLOW_INK = registerItem("glow_ink", new Item(props("glow_ink").stacksTo(16)));

    public static final Item ARCANE_VIAL = registerItem("arcane_vial", new Item(props("arcane_vial").stacksTo(16)));

    public static final Item TEST_VIAL = registerItem("test_vial", new Item(props("test_vial").stacksTo(1)));

    /**
     * A new Properties object is made on each call, so chained settings such as stacksTo, rarity
     * or component on one item never reach another.
     */
    private static Item.Properties props(String path) {
        // The item's registry key is set on its properties before registration
        return new Item.Properties().setId(ResourceKey.create(
            Registries.ITEM, Identifier.fromNamespaceAndPath("melvinia", path)));
    }

    /**
     * The field stores whatever Reg.register returns. The namespace and the name must equal the
     * ones given to props, so that the key on the properties matches the registered name.
     */
    private static Item registerItem(String name, Item item) {
        return Reg.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("melvinia", name), item);
    }

    /**
     * This method only attaches listeners. Item registration has already happened, because
     * invoking a static method first runs the class's static initializers.
     */
    public static void register() {
        // Spawn eggs live under their own tab
        ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.SPAWN_EGGS).register(entries -> {
            entries.accept(KOBALOS_SPAWN_EGG);
        });

        // Entries are accepted one after another, so this sequence sets the display order of these
        // items within the Ingredients tab.
        ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.INGREDIENTS).register(entries -> {
            entries.accept(LESSER_PURE_ESSENCE);
            entries.accept(PURE_ESSENCE);
            entries.accept(GREATER_PURE_ESSENCE);
            entries.accept(PERFECT_PURE_ESSENCE);
            entries.accept(LESSER_ASTRAL_SHARD);
            entries.accept(ASTRAL_SHARD);
            entries.accept(GREATER_ASTRAL_SHARD);
            entries.accept(PERFECT_ASTRAL_SHARD);
            entries.accept(CELESTIAL_CORE);
            entries.accept(NULLIFYING_GEM);
            entries.accept(LUCKY_GEM);
            entries.accept(CHAOS_ORB);
            entries.accept(VOID_ORB);
            entries.accept(CONSTELLATION_CORE);
            entries.accept(WARP_GEM);
            entries.accept(GRIMOIRE);
            entries.accept(PURE_EXPERIENCE_BOTTLE);
            entries.accept(GREATER_EXPERIENCE_BOTTLE);
            entries.accept(PERFECT_EXPERIENCE_BOTTLE);
            entries.accept(LESSER_RIFT_FRAGMENT);
            entries.accept(RIFT_FRAGMENT);
            entries.accept(GREATER_RIFT_FRAGMENT);
            entries.accept(PERFECT_RIFT_FRAGMENT);
            entries.accept(RIFT_KEY);
            entries.accept(TWISTED_RIFT_KEY);
            entries.accept(CURSED_RIFT_KEY);
            entries.accept(MOB_LOOT_POUCH);
            entries.accept(EMPOWERED_SNOWBALL);
            entries.accept(EMPOWERED_TOTEM);
            entries.accept(EMPOWERED_WATER_BUCKET);
            entries.accept(EMPOWERED_SHEARS);
            entries.accept(EMPOWERED_MINECART);
            // One block constant, ModBlocks.PURE_CALCITE, is accepted here between the items.
            entries.accept(ModBlocks.PURE_CALCITE);
            entries.accept(ModItems.QUICKLIME);
            entries.accept(ModItems.CHALK);
            entries.accept(ModItems.VELLUM);
            entries.accept(ModItems.CRUDE_INK);
            // The twelve glyphs are appended last, in GLYPHS array order.
            for (Item glyph : GLYPHS) entries.accept(glyph);
        });

        // Only the four guides go to Tools and Utilities. Items accepted by no listener here, such
        // as ECHO_GEM, SOUL_ASH or STYLUS, get no creative tab entry from this class.
        ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(entries -> {
            entries.accept(ATTRIBUTE_GUIDE);
            entries.accept(ARCANE_CAULDRON_GUIDE);
            entries.accept(STARTER_GUIDE);
            entries.accept(MODPACK_MAKERS_TUTORIAL);
        });
    }
}
