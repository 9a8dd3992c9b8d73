/*
 * Creates and registers the mod's blocks under the "melvinia" namespace as static fields, so
 * registration happens once, during class initialization, in field declaration order. Most blocks
 * go through a registerBlockWithLore overload, which registers a LoreBlockItem and then the block
 * under the same identifier. A few blocks are registered with Reg.register directly and get no
 * item, and the powered sunstone builds its own item in a dedicated helper. blockKey and
 * blockItemProps supply the registry keys that setId needs on each Properties builder. register()
 * adds twelve of the blocks to the functional blocks creative tab, and calling it also forces
 * class initialization if that has not yet happened.
 */
package com.melvinia.block;

import com.melvinia.item.LoreBlockItem;
import com.melvinia.item.PoweredSunstoneItem;
import com.melvinia.platform.Reg;
import com.melvinia.platform.fabric.itemgroup.v1.ItemGroupEvents;
import com.melvinia.reveal.RevealTier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class ModBlocks {
    /**
     * A hardness of 3.5 keeps the table mineable, while the explosion resistance of 6000000 puts
     * it far beyond what explosions normally overcome. Its light level is computed per state by
     * InfusionTableBlock::getLuminance rather than fixed.
     */
    public static final Block INFUSION_TABLE = registerBlockWithLore("infusion_table",
        new InfusionTableBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("infusion_table"))
            .mapColor(MapColor.COLOR_RED)
            .strength(3.5f, 6000000.0f)
            .sound(SoundType.STONE)
            .lightLevel(InfusionTableBlock::getLuminance)
            .noOcclusion()), "Enhance items with arcane power", Rarity.RARE);

    /**
     * The trailing true is the card flag, which only the five-argument overload forwards to
     * LoreBlockItem; the four-argument Rarity overload passes false.
     */
    public static final Block ARCANE_CAULDRON = registerBlockWithLore("arcane_cauldron",
        new ArcaneCauldronBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("arcane_cauldron"))
            .mapColor(MapColor.NETHER)
            .strength(3.0f, 6.0f)
            .sound(SoundType.METAL)
            .lightLevel(state -> 8)
            .noOcclusion()), "Dissolve items to extract essences", Rarity.UNCOMMON, true);

    /**
     * Light follows the state's LIT property, giving 13 while lit and 0 otherwise. The lore is two
     * literals joined into one string at compile time.
     */
    public static final Block ATHANOR = registerBlockWithLore("athanor",
        new AthanorBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("athanor"))
            .mapColor(MapColor.STONE)
            .strength(3.5f)
            .sound(SoundType.STONE)
            .noOcclusion()
            .lightLevel(state -> state.getValue(AthanorBlock.LIT) ? 13 : 0)),
        "Smelts gear into Essences, remains into Soul Ash"
            + ", calcite into Quicklime", Rarity.COMMON);

    public static final Block INSCRIPTION_TABLE = registerBlockWithLore("inscription_table",
        new InscriptionTableBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("inscription_table"))
            .mapColor(MapColor.COLOR_PURPLE)
            .strength(3.0f, 2.5f)
            .sound(SoundType.DEEPSLATE)
            .lightLevel(state -> 2)
            .noOcclusion()),
        "Inscribe glyphs into a Sigil", Rarity.UNCOMMON);

    public static final Block SCRIBES_DESK = registerBlockWithLore("scribes_desk",
        new ScribesDeskBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("scribes_desk"))
            .mapColor(MapColor.PODZOL)
            .strength(3.0f, 2.5f)
            .sound(SoundType.WOOD)
            .noOcclusion()),
        "Writes glyphs onto vellum with ink", Rarity.UNCOMMON);

    public static final Block TABLE_OF_PRACTICE = registerBlockWithLore("table_of_practice",
        new TableOfPracticeBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("table_of_practice"))
            .mapColor(MapColor.COLOR_PURPLE)
            .strength(3.0f, 2.5f)
            .sound(SoundType.WOOD)
            .noOcclusion()),
        "Study the creatures you have discovered", Rarity.UNCOMMON);

    public static final Block ARCANE_ANVIL = registerBlockWithLore("arcane_anvil",
        new ArcaneAnvilBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("arcane_anvil"))
            .mapColor(MapColor.NETHER)
            .strength(3.5f, 1200.0f)
            .sound(SoundType.ANVIL)
            .lightLevel(state -> 6)
            .noOcclusion()), "Apply special gems and orbs", Rarity.EPIC, true);

    /**
     * Unlike the other workstations it skips noOcclusion and lightLevel, so it keeps the default
     * occlusion and emits no light.
     */
    public static final Block ARMORY_CRATE = registerBlockWithLore("armory_crate",
        new ArmoryCrateBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("armory_crate"))
            .mapColor(MapColor.COLOR_BROWN)
            .strength(3.0f, 2.5f)
            .sound(SoundType.WOOD)),
        "Store your class items", Rarity.COMMON);

    /**
     * It uses the same very high explosion resistance as the infusion table, and it carries the
     * card flag on its item.
     */
    public static final Block RIFT_ALTAR = registerBlockWithLore("rift_altar",
        new RiftAltarBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("rift_altar"))
            .mapColor(MapColor.NETHER)
            .strength(3.5f, 6000000.0f)
            .sound(SoundType.DEEPSLATE)
            .lightLevel(state -> 8)
            .noOcclusion()), "Open rifts to battle waves of foes", Rarity.EPIC, true);

    /**
     * A hardness of -1 makes the chest unbreakable by mining, and Float.MAX_VALUE resistance
     * covers explosions. It still gets a lore item with the card flag set.
     */
    public static final Block RIFT_BONUS_CHEST = registerBlockWithLore("rift_bonus_chest",
        new RiftBonusChestBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("rift_bonus_chest"))
            .mapColor(MapColor.PODZOL)
            .strength(-1.0f, Float.MAX_VALUE)
            .sound(SoundType.WOOD)
            .lightLevel(state -> 12)
            .noOcclusion()), "A rift reward chest", Rarity.EPIC, true);

    /**
     * It is registered as a block only, with no item. It has no collision, no loot table, full
     * light 15, and the same unbreakable strength as the bonus chest.
     */
    public static final Block RIFT_BEAM = Reg.register(
        BuiltInRegistries.BLOCK,
        Identifier.fromNamespaceAndPath("melvinia", "rift_beam"),
        new RiftBeamBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("rift_beam"))
            .mapColor(MapColor.NONE)
            .strength(-1.0f, Float.MAX_VALUE)
            .noCollision()
            .noOcclusion()
            .lightLevel(state -> 15)
            .noLootTable()));

    /**
     * It is registered as a block only. Together, instabreak and noLootTable mean breaking it is
     * immediate and yields nothing.
     */
    public static final Block NUMEN_WISP = Reg.register(
        BuiltInRegistries.BLOCK,
        Identifier.fromNamespaceAndPath("melvinia", "numen_wisp"),
        new NumenWispBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("numen_wisp"))
            .mapColor(MapColor.COLOR_LIGHT_BLUE)
            .instabreak()
            .noCollision()
            .noOcclusion()
            .lightLevel(state -> 14)
            .sound(SoundType.AMETHYST)
            .pushReaction(PushReaction.POPPED)
            .noLootTable()));

    /**
     * It copies every property of the vanilla cauldron, then replaces the id with its own key. It
     * is registered without an item.
     */
    public static final Block LIME_CAULDRON = Reg.register(
        BuiltInRegistries.BLOCK,
        Identifier.fromNamespaceAndPath("melvinia", "lime_cauldron"),
        new LimeCauldronBlock(BlockBehaviour.Properties
            .ofFullCopy(Blocks.CAULDRON)
            .setId(blockKey("lime_cauldron"))));

    //The Pure Calcite tag and block.
    private static final String PURE_CALCITE_LORE = "Calcite steeped in pure essence";
    /**
     * This only creates the tag key. Which blocks belong to the tag is set by tag data, not by
     * this class.
     */
    public static final TagKey<Block> PURE_CALCITE_TAG =
        TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath("melvinia", "pure_calcite"));

    /**
     * The three-argument overload builds the item with neither a rarity nor a card argument. The
     * properties are a full copy of calcite's, with light level 7 added.
     */
    public static final Block PURE_CALCITE = registerBlockWithLore("pure_calcite",
        new PureCalciteBlock(BlockBehaviour.Properties
            .ofFullCopy(Blocks.CALCITE)
            .setId(blockKey("pure_calcite"))
            .lightLevel(state -> 7)), PURE_CALCITE_LORE);

    /**
     * Each call returns a new builder, so callers never share one mutable Properties. It carries
     * no id, so every caller must chain setId before passing it to a block constructor, as
     * CHALK_DUST does.
     */
    private static BlockBehaviour.Properties chalkMarkSettings() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW)
            .noCollision()
            .destroyTime(0.5f)
            .pushReaction(PushReaction.POPPED)
            .sound(SoundType.CALCITE);
    }

    public static final Block CHALK_DUST = registerBlockWithLore("chalk_dust",
        new ChalkDustBlock(chalkMarkSettings()
            .setId(blockKey("chalk_dust"))),
        "The dust a ritual is drawn with");

    /**
     * This is the smallest of the three Numen holders registered here; BAETYL and PERFECT_BAETYL
     * follow with rising rarity.
     */
    public static final Block LAPILLUS = registerBlockWithLore("lapillus",
        new LapillusBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("lapillus"))
            .mapColor(MapColor.STONE)
            .noOcclusion()
            .strength(2.5f, 1.5f)
            .sound(SoundType.CALCITE)),
        "A little stone that holds a small amount of Numen");

    public static final Block BAETYL = registerBlockWithLore("baetyl",
        new BaetylBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("baetyl"))
            .mapColor(MapColor.DEEPSLATE)
            .strength(3.0f, 2.5f)
            .sound(SoundType.DEEPSLATE)
            .noOcclusion()),
        "Cut from a fallen stone, it holds a medium amount of Numen",
        Rarity.UNCOMMON);

    public static final Block PERFECT_BAETYL = registerBlockWithLore("perfect_baetyl",
        new PerfectBaetylBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("perfect_baetyl"))
            .mapColor(MapColor.COLOR_BLACK)
            .strength(3.5f)
            .sound(SoundType.DEEPSLATE)
            .noOcclusion()),
        "An obelisk that holds a large amount of Numen",
        Rarity.RARE);

    /**
     * It is a plain Block with no subclass, so it has only default block behaviour plus these
     * properties.
     */
    public static final Block EGGSHELL_BLOCK = registerBlockWithLore("eggshell_block",
        new Block(BlockBehaviour.Properties.of()
            .setId(blockKey("eggshell_block"))
            .mapColor(MapColor.SNOW)
            .strength(0.8f)
            .sound(SoundType.BONE_BLOCK)),
        "Nine shells, pressed together into a perfect block");

    /**
     * Because of requiresCorrectToolForDrops, mining it with an unsuitable tool yields no drop.
     */
    public static final Block METEORITE = registerBlockWithLore("meteorite",
        new MeteoriteBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("meteorite"))
            .mapColor(MapColor.COLOR_BLACK)
            .noOcclusion()
            .lightLevel(state -> 3)
            .strength(4.0f, 9.0f)
            .requiresCorrectToolForDrops()
            .sound(SoundType.BASALT)),
        "A stone fallen from the sky.\nThe Baetyls are cut from these.",
        Rarity.UNCOMMON);

    /**
     * The initializer calls the helper, so the sunstone is registered at this point in declaration
     * order, between METEORITE and EMPOWERED_CARPET.
     */
    public static final Block POWERED_SUNSTONE = registerPoweredSunstone();

    /**
     * The block is constructed first because the item constructor needs it. The helper then
     * registers a PoweredSunstoneItem under the same id, with stack size 1, RARE rarity and the
     * POWERED_SUNSTONE reveal tier, and finally registers and returns the block.
     */
    private static Block registerPoweredSunstone() {
        PoweredSunstoneBlock block = new PoweredSunstoneBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("powered_sunstone"))
            .mapColor(MapColor.SAND)
            .strength(0.6f, 6.0f)
            .sound(SoundType.AMETHYST)
            .lightLevel(state -> 10)
            .noOcclusion());
        // As in the registerBlockWithLore overloads, the item is registered before the block, and
        // both use the identifier "powered_sunstone".
        Reg.register(BuiltInRegistries.ITEM,
            Identifier.fromNamespaceAndPath("melvinia", "powered_sunstone"),
            new PoweredSunstoneItem(block,
                blockItemProps("powered_sunstone").stacksTo(1).rarity(Rarity.RARE),
                RevealTier.POWERED_SUNSTONE, "A lens that shows what is hidden when you raise it"));
        return Reg.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("melvinia", "powered_sunstone"), block);
    }

    /**
     * This is the five-argument overload: "Negates fall damage" is the lore, "Comfy!" is the
     * flavor line, and the card flag is fixed at false.
     */
    public static final Block EMPOWERED_CARPET = registerBlockWithLore("empowered_carpet",
        new EmpoweredCarpetBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("empowered_carpet"))
            .mapColor(MapColor.COLOR_PURPLE)
            .strength(0.1f)
            .sound(SoundType.WOOL)),
        "Negates fall damage", "Comfy!", Rarity.RARE);

    public static final Block EMPOWERED_DOOR = registerBlockWithLore("empowered_door",
        new EmpoweredDoorBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("empowered_door"))
            .mapColor(MapColor.COLOR_PURPLE)
            .strength(3.0f)
            .sound(SoundType.WOOD)
            .noOcclusion()),
        "Auto-opens when you're near", "A very courteous door!", Rarity.RARE);

    /**
     * A strength of 0 lets it break instantly. Like the carpet and the door, it gets both lore and
     * flavor text.
     */
    public static final Block EMPOWERED_TNT = registerBlockWithLore("empowered_tnt",
        new EmpoweredTntBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("empowered_tnt"))
            .mapColor(MapColor.FIRE)
            .strength(0.0f)
            .sound(SoundType.GRASS)
            .ignitedByLava()),
        "2x explosion power", "2x the fun!", Rarity.RARE);

    //The Fracture core: registered as a block only, with no item and no loot table.
    public static final Block FRACTURE_CORE = Reg.register(
        BuiltInRegistries.BLOCK,
        Identifier.fromNamespaceAndPath("melvinia", "fracture_core"),
        new FractureCoreBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("fracture_core"))
            .mapColor(MapColor.COLOR_BLACK)
            .strength(4.0f, 1200.0f)
            .sound(SoundType.DEEPSLATE)
            .requiresCorrectToolForDrops()
            .noLootTable()));

    //The Ochema, the item transportation node.
    public static final Block OCHEMA = registerBlockWithLore("ochema",
        new OchemaBlock(BlockBehaviour.Properties.of()
            .setId(blockKey("ochema"))
            .mapColor(MapColor.COLOR_PURPLE)
            .strength(3.0f)
            .sound(SoundType.DEEPSLATE)
            .lightLevel(state -> 5)
            .noOcclusion()),
        "Carries items in spirit bubbles from or towards itself");

    /**
     * This builds the ResourceKey that Properties.setId requires. The name is spelled separately
     * from the identifier given to Reg.register, so the two must match. For example, "athanor"
     * becomes melvinia:athanor in the block registry.
     */
    private static ResourceKey<Block> blockKey(String name) {
        return ResourceKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("melvinia", name));
    }

    /**
     * The item key uses the same name, but in the item registry. useBlockDescriptionPrefix makes
     * the item take its translation key from the block.
     */
    private static Item.Properties blockItemProps(String name) {
        return new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("melvinia", name)))
            .useBlockDescriptionPrefix();
    }

    /**
     * The item is registered before the block, both under name. The block passed in was already
     * built with setId(blockKey(name)), so a mismatched name would register it under a different
     * id than its key.
     */
    private static Block registerBlockWithLore(String name, Block block, String lore) {
        Reg.register(BuiltInRegistries.ITEM,
            Identifier.fromNamespaceAndPath("melvinia", name),
            new LoreBlockItem(block, blockItemProps(name), lore));
        return Reg.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("melvinia", name), block);
    }

    /**
     * This delegates to the card overload with card false. The item gets its rarity but no card.
     */
    private static Block registerBlockWithLore(String name, Block block, String lore, Rarity rarity) {
        return registerBlockWithLore(name, block, lore, rarity, false);
    }

    /**
     * This is the only overload that forwards a caller-chosen card flag. The rarity is applied to
     * the Item.Properties before they are wrapped in the LoreBlockItem.
     */
    private static Block registerBlockWithLore(String name, Block block, String lore, Rarity rarity, boolean card) {
        Reg.register(BuiltInRegistries.ITEM,
            Identifier.fromNamespaceAndPath("melvinia", name),
            new LoreBlockItem(block, blockItemProps(name).rarity(rarity), lore, card));
        return Reg.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("melvinia", name), block);
    }

    /**
     * flavor is passed to LoreBlockItem as a second text alongside lore, and the card flag is
     * always false here.
     */
    private static Block registerBlockWithLore(String name, Block block, String lore, String flavor, Rarity rarity) {
        Reg.register(BuiltInRegistries.ITEM,
            Identifier.fromNamespaceAndPath("melvinia", name),
            new LoreBlockItem(block, blockItemProps(name).rarity(rarity), lore, flavor, false));
        return Reg.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("melvinia", name), block);
    }

    /**
     * Only the twelve blocks accepted below are added, in this order. Other blocks with items,
     * such as the inscription table, lapillus or the baetyls, are not placed in any tab by this
     * method.
     */
    public static void register() {
        // The lambda runs later, when the tab's entries are built, so it reads static fields that
        // are already set. Each Block is passed as an ItemLike and resolves to the item registered
        // for it.
        ItemGroupEvents.modifyEntriesEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(content -> {
            content.accept(ATHANOR);

            content.accept(INFUSION_TABLE);
            content.accept(ARCANE_CAULDRON);

            content.accept(SCRIBES_DESK);
            content.accept(TABLE_OF_PRACTICE);
            content.accept(ARCANE_ANVIL);

            content.accept(ARMORY_CRATE);
            content.accept(RIFT_ALTAR);

            content.accept(POWERED_SUNSTONE);

            content.accept(EMPOWERED_CARPET);
            content.accept(EMPOWERED_DOOR);
            content.accept(EMPOWERED_TNT);
        });
    }
}
