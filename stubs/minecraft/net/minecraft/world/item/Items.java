// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders;
import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** The vanilla items MelviNia names, registered as minecraft:<name> (block items wrap the registered block, if any). */
public class Items {
    // Blocks register first, so that block items wrap them.
    static {
        Objects.requireNonNull(Blocks.AIR);
    }

    public static final Item AIR = block("air", p -> p);
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item APPLE = item("apple");
    public static final Item BARRIER = block("barrier", p -> p);
    public static final Item BEEF = item("beef");
    public static final Item BLAZE_POWDER = item("blaze_powder");
    public static final Item BLAZE_ROD = item("blaze_rod", p -> p.component(DataComponents.COOKING_FUEL, fuel(2400)), Item::new);
    public static final Item BONE = item("bone");
    public static final Item BOOK = item("book");
    public static final Item CALCITE = block("calcite", p -> p);
    public static final Item BUNDLE = item("bundle", p -> p.stacksTo(1), Item::new);
    public static final Item CHEST = block("chest", p -> p);
    public static final Item CLOCK = item("clock");
    public static final Item COBWEB = block("cobweb", p -> p);
    public static final Item COOKED_BEEF = item("cooked_beef");
    public static final Item CRAFTING_TABLE = block("crafting_table", p -> p);
    public static final Item DIAMOND = item("diamond");
    public static final Item DRAGON_HEAD = block("dragon_head", p -> p.rarity(Rarity.EPIC));
    public static final Item EMERALD = item("emerald");
    public static final Item ENCHANTED_BOOK = item("enchanted_book", p -> p.stacksTo(1).rarity(Rarity.UNCOMMON), Item::new);
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", p -> p.rarity(Rarity.RARE), Item::new);
    public static final Item END_CRYSTAL = item("end_crystal");
    public static final Item FEATHER = item("feather");
    public static final Item FERMENTED_SPIDER_EYE = item("fermented_spider_eye");
    public static final Item FILLED_MAP = item("filled_map");
    public static final Item FLINT = item("flint");
    public static final Item FLINT_AND_STEEL = item("flint_and_steel", p -> p.durability(64), Item::new);
    public static final Item GLASS_BOTTLE = item("glass_bottle");
    public static final Item GOLDEN_APPLE = item("golden_apple");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item HONEY_BOTTLE = item("honey_bottle", p -> p.stacksTo(16), Item::new);
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item IRON_NUGGET = item("iron_nugget");
    public static final Item KNOWLEDGE_BOOK = item("knowledge_book", p -> p.stacksTo(1), Item::new);
    public static final Item LEATHER = item("leather");
    public static final Copper LIGHTNING_ROD = new Copper(block("lightning_rod", p -> p));
    public static final Item MAP = item("map");
    /**
     * No fire resistance is set on this or any other netherite item here. In Minecraft, netherite
     * items survive fire and lava when dropped.
     */
    public static final Item NETHERITE_INGOT = item("netherite_ingot");
    public static final Item OAK_LOG = block("oak_log", p -> p);
    public static final Item OMINOUS_BOTTLE = item("ominous_bottle");
    public static final Item REDSTONE = item("redstone");
    public static final Item ROTTEN_FLESH = item("rotten_flesh");
    public static final Item SHULKER_BOX = block("shulker_box", p -> p.stacksTo(1));
    public static final Item SNOWBALL = item("snowball", p -> p.stacksTo(16), Item::new);
    public static final Item EGG = item("egg", p -> p.stacksTo(16), EggItem::new);
    public static final Item ARROW = item("arrow");
    public static final Item FIRE_CHARGE = item("fire_charge");
    public static final Item MINECART = item("minecart", p -> p.stacksTo(1), Item::new);
    public static final Item SPAWNER = block("spawner", p -> p);
    public static final Item STRING = item("string");
    public static final Item SUNFLOWER = block("sunflower", p -> p);
    public static final Item TORCH = block("torch", p -> p);
    public static final Item WITHER_ROSE = block("wither_rose", p -> p);
    public static final Item WITHER_SKELETON_SKULL = block("wither_skeleton_skull", p -> p.rarity(Rarity.RARE));
    public static final Item WRITABLE_BOOK = item("writable_book", p -> p.stacksTo(1), Item::new);
    public static final Item WRITTEN_BOOK = item("written_book", p -> p.stacksTo(16), Item::new);
    public static final Item ZOMBIE_HEAD = block("zombie_head", p -> p.rarity(Rarity.UNCOMMON));
    public static final Item BUCKET = item("bucket", p -> p.stacksTo(16), p -> new BucketItem(Fluids.EMPTY, p));
    public static final Item LAVA_BUCKET = item("lava_bucket", p -> p.stacksTo(1).component(DataComponents.COOKING_FUEL, fuel(20000)),
            p -> new BucketItem(Fluids.LAVA, p));
    public static final Item DARK_OAK_PLANKS = block("dark_oak_planks", p -> p);
    public static final Item RAW_IRON = item("raw_iron");

    // Reached only through their block's asItem() or by id (the Infusion Table's inputs, tags): registered without a field.
    static {
        for (String name : List.of("furnace", "cauldron", "anvil", "chipped_anvil", "damaged_anvil", "tnt", "crimson_planks")) block(name, p -> p);
        for (DyeColor c : DyeColor.values()) block(c.getName() + "_carpet", p -> p);
        for (String wood : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped"))
            block(wood + "_door", p -> p);
        item("water_bucket", p -> p.stacksTo(1), p -> new BucketItem(Fluids.WATER, p));
        item("totem_of_undying", p -> p.stacksTo(1).rarity(Rarity.UNCOMMON), Item::new);
        // What the ores drop and smelt into.
        for (String name : List.of("raw_gold", "raw_copper", "copper_ingot", "netherite_scrap")) item(name);
        block("ancient_debris", p -> p);
    }

    public static final Item WOODEN_SWORD = weapon("wooden_sword", 59, 4, 1.6);
    public static final Item STONE_SWORD = weapon("stone_sword", 131, 5, 1.6);
    public static final Item IRON_SWORD = weapon("iron_sword", 250, 6, 1.6);
    public static final Item GOLDEN_SWORD = weapon("golden_sword", 32, 4, 1.6);
    public static final Item DIAMOND_SWORD = weapon("diamond_sword", 1561, 7, 1.6);
    public static final Item NETHERITE_SWORD = weapon("netherite_sword", 2031, 8, 1.6);
    public static final Item IRON_AXE = weapon("iron_axe", 250, 9, 0.9);
    public static final Item DIAMOND_AXE = weapon("diamond_axe", 1561, 9, 1.0);
    public static final Item NETHERITE_AXE = weapon("netherite_axe", 2031, 10, 1.0);
    public static final Item IRON_PICKAXE = pickaxe("iron_pickaxe", 250, 4, 6.0F);
    public static final Item DIAMOND_PICKAXE = pickaxe("diamond_pickaxe", 1561, 5, 8.0F);
    public static final Item NETHERITE_PICKAXE = pickaxe("netherite_pickaxe", 2031, 6, 9.0F);
    public static final Item IRON_SHOVEL = weapon("iron_shovel", 250, 4.5, 1.0);
    public static final Item DIAMOND_SHOVEL = weapon("diamond_shovel", 1561, 5.5, 1.0);
    public static final Item IRON_HOE = weapon("iron_hoe", 250, 1, 3.0);
    public static final Item DIAMOND_HOE = weapon("diamond_hoe", 1561, 1, 4.0);
    public static final Item MACE = item("mace", p -> p.durability(500).rarity(Rarity.EPIC), MaceItem::new);
    public static final Item BOW = item("bow", p -> p.durability(384), BowItem::new);
    public static final Item CROSSBOW = item("crossbow", p -> p.durability(465), CrossbowItem::new);
    public static final Item FISHING_ROD = item("fishing_rod", p -> p.durability(64), FishingRodItem::new);
    public static final Item TRIDENT = item("trident", p -> p.durability(250).rarity(Rarity.RARE), TridentItem::new);
    public static final Item SHIELD = item("shield", p -> p.durability(336), ShieldItem::new);
    public static final Item SHEARS = item("shears", p -> p.durability(238).component(DataComponents.TOOL, ShearsItem.createToolProperties()), ShearsItem::new);

    public static final Item LEATHER_HELMET = armor("leather_helmet", EquipmentSlot.HEAD, 1, 5);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", EquipmentSlot.CHEST, 3, 5);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", EquipmentSlot.LEGS, 2, 5);
    public static final Item LEATHER_BOOTS = armor("leather_boots", EquipmentSlot.FEET, 1, 5);
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 2, 15);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 6, 15);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 5, 15);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 2, 15);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 3, 33);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", EquipmentSlot.CHEST, 8, 33);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", EquipmentSlot.LEGS, 6, 33);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", EquipmentSlot.FEET, 3, 33);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", EquipmentSlot.HEAD, 3, 37);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", EquipmentSlot.CHEST, 8, 37);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", EquipmentSlot.LEGS, 6, 37);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", EquipmentSlot.FEET, 3, 37);
    public static final Item TURTLE_HELMET = armor("turtle_helmet", EquipmentSlot.HEAD, 2, 25);

    /** The sixteen dyes, minecraft:<color>_dye, each carrying its colour in the DYE component. */
    public static final ByColor DYE = new ByColor("dye");

    public static final class ByColor {
        private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

        ByColor(String suffix) {
            for (DyeColor c : DyeColor.values()) {
                items.put(c, item(c.getName() + "_" + suffix, p -> p.component(DataComponents.DYE, c), Item::new));
            }
        }

        public Item pick(DyeColor color) {
            return items.get(color);
        }
    }

    /** A copper item family; only the unweathered item is modelled. */
    public static final class Copper {
        private final Item unaffected;

        Copper(Item unaffected) {
            this.unaffected = unaffected;
        }

        public Copper weathering() {
            return this;
        }

        public Item unaffected() {
            return unaffected;
        }
    }

    /** A furnace fuel burning this many ticks at the default speed. */
    private static CookingFuel fuel(int ticks) {
        return new CookingFuel(new ResolvableInt.Constant(ticks), ResolvableFloat.fromKey(ContextFloatProviders.COOKING_DEFAULT_SPEED_MULTIPLIER));
    }

    private static Item item(String name) {
        return item(name, p -> p, Item::new);
    }

    private static Item item(String name, Function<Item.Properties, Item.Properties> props, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.apply(new Item.Properties().setId(key))));
    }

    // A BlockItem of minecraft:<name> when that block is registered, else a plain item.
    private static Item block(String name, Function<Item.Properties, Item.Properties> props) {
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(name)).orElse(null);
        // When the block is not registered, a plain item is made instead and nothing is put in
        // BY_BLOCK. Minecraft's block items always wrap their block, so such an item here places
        // nothing.
        if (block == null) return item(name, props, Item::new);
        Item item = item(name, p -> props.apply(p.useBlockDescriptionPrefix()), p -> new BlockItem(block, p));
        Item.BY_BLOCK.put(block, item);
        return item;
    }

    // A pickaxe: mines and drops the blocks of minecraft:mineable/pickaxe at its speed, worn one point a block.
    private static Item pickaxe(String name, int durability, double damage, float miningSpeed) {
        // A single rule grants mining speed and correct drops for the whole mineable/pickaxe tag.
        // Minecraft puts a denying rule for the tier's incorrect-for-tool tag first, so here an
        // iron pickaxe counts as correct for every pickaxe block, obsidian included.
        Tool tool = new Tool(List.of(new Tool.Rule(((MappedRegistry<Block>) BuiltInRegistries.BLOCK).getOrCreateTagForRegistration(BlockTags.MINEABLE_WITH_PICKAXE),
                Optional.of(miningSpeed), Optional.of(true))), 1.0F, 1, true);
        return weapon(name, durability, damage, 1.2, p -> p.component(DataComponents.TOOL, tool));
    }

    private static Item weapon(String name, int durability, double damage, double speed) {
        return weapon(name, durability, damage, speed, p -> p);
    }

    // A sword wears one point a hit, a tool two.
    private static Item weapon(String name, int durability, double damage, double speed, Function<Item.Properties, Item.Properties> props) {
        // Only pickaxes get a TOOL component. In Minecraft, swords get a tool that cuts cobwebs
        // fast, and axes, shovels and hoes get rules for their mineable tags. Here those items
        // mine at hand speed and are the correct tool for no block. Axes also lack the
        // shield-disabling time that Minecraft's weapon component gives them.
        ItemAttributeModifiers mods = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage - 1.0,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed - 4.0,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
        Weapon weapon = new Weapon(name.endsWith("_sword") ? 1 : 2);
        // No enchantable or repairable component is set on any weapon, tool or armor here, whereas
        // Minecraft gives every such item both from its material.
        return item(name, p -> props.apply(p.durability(durability).component(DataComponents.ATTRIBUTE_MODIFIERS, mods)
                .component(DataComponents.WEAPON, weapon)), Item::new);
    }

    private static Item armor(String name, EquipmentSlot slot, int armor, int durabilityFactor) {
        int base = switch (slot) {
            case HEAD -> 11;
            case CHEST -> 16;
            case LEGS -> 15;
            default -> 13;
        };
        // Only the armor value is given. Minecraft's diamond and netherite pieces also add armor
        // toughness, netherite pieces add knockback resistance, and the equippable component
        // carries the equip sound and model asset that this one lacks.
        ItemAttributeModifiers mods = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(Identifier.withDefaultNamespace("armor." + slot.getName()), armor,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.bySlot(slot))
                .build();
        return item(name, p -> p.durability(base * durabilityFactor)
                .component(DataComponents.EQUIPPABLE, new Equippable(slot))
                .component(DataComponents.ATTRIBUTE_MODIFIERS, mods), Item::new);
    }
}
