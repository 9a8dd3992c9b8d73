/*
 * Holds a fixed, ordered table of item transformations and the lookups over it. Each Recipe maps
 * one or more input item ids to one output id, with display names, a power and purity cost, a
 * display color, the output Item and an optional advancement id and criterion. findByInput,
 * findByOutput and isTransformable scan the table from the top and stop at the first match, so
 * list order decides which recipe wins when ids are shared.
 */
package com.melvinia.data;

import com.melvinia.block.ModBlocks;
import com.melvinia.item.ModItems;

import java.util.List;

import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

public final class TransformationRecipes {
    private TransformationRecipes() {}

    /**
     * inputItemIds lists every id that converts to outputItemId. outputItemId and outputItem name
     * the same result as a string and as an object, and inputName and outputName are
     * human-readable names for the pair.
     */
    public record Recipe(
        List<String> inputItemIds,
        String outputItemId,
        String inputName,
        String outputName,
        int powerCost,
        int purityCost,
        int displayColor,
        Item outputItem,
        @Nullable String advancementId,
        @Nullable String advancementCriterion
    ) {
        @Nullable public String advancementId() { return advancementId; }
        @Nullable public String advancementCriterion() { return advancementCriterion; }
    }

    /**
     * Built when the class first initializes, so the ModItems and ModBlocks fields it reads must
     * already be set by then. List.of makes the table unmodifiable. Only the anvil recipe has a
     * nonzero purity cost.
     */
    private static final List<Recipe> RECIPES = List.of(
        new Recipe(
            List.of("melvinia:numen_vial"),
            "melvinia:arcane_vial",
            "Numen Vial", "Arcane Vial",
            10000, 0,
            0xFFB59FAE, ModItems.ARCANE_VIAL,
            null, null
        ),
        new Recipe(
            List.of("minecraft:cauldron"),
            "melvinia:arcane_cauldron",
            "Cauldron", "Arcane Cauldron",
            25000, 0,
            0xFF6A0DAD, ModBlocks.ARCANE_CAULDRON.asItem(),
            "arcane_cauldron_created", "transformed_cauldron"
        ),
        new Recipe(
            List.of("minecraft:anvil", "minecraft:chipped_anvil", "minecraft:damaged_anvil"),
            "melvinia:arcane_anvil",
            "Anvil", "Arcane Anvil",
            50000, 100,
            0xFF6A0DAD, ModBlocks.ARCANE_ANVIL.asItem(),
            "arcane_anvil_created", "transformed_anvil"
        ),
        new Recipe(
            List.of("minecraft:snowball"),
            "melvinia:empowered_snowball",
            "Snowball", "Empowered Snowball",
            500, 0,
            0xFF6A0DAD, ModItems.EMPOWERED_SNOWBALL,
            null, null
        ),
        new Recipe(
            List.of("minecraft:white_carpet", "minecraft:orange_carpet", "minecraft:magenta_carpet",
                    "minecraft:light_blue_carpet", "minecraft:yellow_carpet", "minecraft:lime_carpet",
                    "minecraft:pink_carpet", "minecraft:gray_carpet", "minecraft:light_gray_carpet",
                    "minecraft:cyan_carpet", "minecraft:purple_carpet", "minecraft:blue_carpet",
                    "minecraft:brown_carpet", "minecraft:green_carpet", "minecraft:red_carpet",
                    "minecraft:black_carpet"),
            "melvinia:empowered_carpet",
            "Carpet", "Empowered Carpet",
            3000, 0,
            0xFF6A0DAD, ModBlocks.EMPOWERED_CARPET.asItem(),
            null, null
        ),
        new Recipe(
            List.of("minecraft:tnt"),
            "melvinia:empowered_tnt",
            "TNT", "Empowered TNT",
            4000, 0,
            0xFF6A0DAD, ModBlocks.EMPOWERED_TNT.asItem(),
            null, null
        ),
        new Recipe(
            List.of("minecraft:oak_door", "minecraft:spruce_door", "minecraft:birch_door",
                    "minecraft:jungle_door", "minecraft:acacia_door", "minecraft:dark_oak_door",
                    "minecraft:mangrove_door", "minecraft:cherry_door", "minecraft:bamboo_door",
                    "minecraft:crimson_door", "minecraft:warped_door"),
            "melvinia:empowered_door",
            "Door", "Empowered Door",
            15000, 0,
            0xFF6A0DAD, ModBlocks.EMPOWERED_DOOR.asItem(),
            null, null
        ),
        new Recipe(
            List.of("minecraft:totem_of_undying"),
            "melvinia:empowered_totem",
            "Totem of Undying", "Empowered Totem",
            20000, 0,
            0xFF6A0DAD, ModItems.EMPOWERED_TOTEM,
            null, null
        ),
        new Recipe(
            List.of("minecraft:water_bucket"),
            "melvinia:empowered_water_bucket",
            "Water Bucket", "Empowered Water Bucket",
            30000, 0,
            0xFF6A0DAD, ModItems.EMPOWERED_WATER_BUCKET,
            null, null
        ),
        new Recipe(
            List.of("minecraft:shears"),
            "melvinia:empowered_shears",
            "Shears", "Empowered Shears",
            50000, 0,
            0xFF6A0DAD, ModItems.EMPOWERED_SHEARS,
            null, null
        ),
        new Recipe(
            List.of("melvinia:sunstone"),
            "melvinia:powered_sunstone",
            "Sunstone", "Powered Sunstone",
            6000, 0,
            0xFF6A0DAD, ModBlocks.POWERED_SUNSTONE.asItem(),
            null, null
        ),
        new Recipe(
            List.of("minecraft:minecart"),
            "melvinia:empowered_minecart",
            "Minecart", "Empowered Minecart",
            10000, 0,
            0xFF6A0DAD, ModItems.EMPOWERED_MINECART,
            null, null
        ),
        new Recipe(
            List.of("melvinia:rhabdos"),
            "melvinia:rhabdos",
            "Rhabdos", "Empowered Rhabdos",
            25000, 0,
            0xFF6A0DAD, ModItems.RHABDOS,
            null, null
        ),
        new Recipe(
            List.of("melvinia:lucky_gem"),
            "melvinia:lucky_gem",
            "Lucky Gem", "Lucky Gem (Base +30%)",
            15000, 0,
            0xFF6A0DAD, ModItems.LUCKY_GEM,
            null, null
        ),
        new Recipe(
            List.of("melvinia:empowered_minecart"),
            "melvinia:empowered_minecart",
            "Empowered Minecart", "Empowered Minecart",
            10000, 0,
            0xFF6A0DAD, ModItems.EMPOWERED_MINECART,
            null, null
        )
    );

    /**
     * Returns the shared unmodifiable table itself, not a copy, so any attempt to add or remove
     * throws.
     */
    public static List<Recipe> all() {
        return RECIPES;
    }

    /**
     * Matches any entry of a recipe's input list, so every carpet colour or door wood finds the
     * same recipe; returns null when no recipe lists the id. Each input id appears in only one
     * recipe, so melvinia:empowered_minecart resolves to the last entry, not to the minecart one.
     */
    public static Recipe findByInput(String itemId) {
        for (Recipe r : RECIPES) {
            if (r.inputItemIds.contains(itemId)) return r;
        }
        return null;
    }

    /**
     * Output ids are not unique. melvinia:empowered_minecart is the output of two recipes, and
     * this returns the first, whose input is minecraft:minecart. Rhabdos and lucky gem use the
     * same id as input and output.
     */
    public static Recipe findByOutput(String itemId) {
        for (Recipe r : RECIPES) {
            if (r.outputItemId.equals(itemId)) return r;
        }
        return null;
    }

    /**
     * True exactly when the id appears in some recipe's input list.
     */
    public static boolean isTransformable(String itemId) {
        return findByInput(itemId) != null;
    }
}
