/*
 * Defines one creative tab with an Infusion Table icon and a translated title. Its displayItems
 * callback lists the mod's blocks and items group by group, then adds every glyph through
 * GlyphItem.shown. The tab object and its key are static fields built when the class loads, but it
 * only enters the creative tab registry when register() is called.
 */
package com.melvinia.item;

import com.melvinia.block.ModBlocks;
import com.melvinia.platform.Reg;
import com.melvinia.platform.fabric.itemgroup.v1.FabricItemGroup;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModItemGroups {

    /**
     * The key melvinia:infused_power is what register() files the tab under.
     */
    public static final ResourceKey<CreativeModeTab> INFUSED_POWER_KEY = ResourceKey.create(
        Registries.CREATIVE_MODE_TAB,
        Identifier.fromNamespaceAndPath("melvinia", "infused_power")
    );

    /**
     * The icon supplier and the displayItems callback are lambdas, so ModBlocks and ModItems
     * fields are read when the game asks for the icon or the contents, not when this field is
     * initialised.
     */
    public static final CreativeModeTab INFUSED_POWER = FabricItemGroup.builder()
        .icon(() -> new ItemStack(ModBlocks.INFUSION_TABLE))
        .title(Component.translatable("itemGroup.melvinia.infused_power"))
        .displayItems((parameters, output) -> {
            // Base materials + utility
            output.accept(ModBlocks.OCHEMA);
            // Entries appear in the order accept is called, so moving a line moves the item in the
            // tab.
            output.accept(ModItems.STYLUS);
            output.accept(ModItems.NUMEN_VIAL);

            // Functional blocks
            output.accept(ModBlocks.INFUSION_TABLE);
            // Blocks are passed directly, because accept takes anything that has an item form and
            // adds that item.
            output.accept(ModBlocks.ARCANE_CAULDRON);
            output.accept(ModBlocks.ARCANE_ANVIL);
            output.accept(ModBlocks.ATHANOR);
            output.accept(ModBlocks.ARMORY_CRATE);
            output.accept(ModBlocks.RIFT_ALTAR);
            output.accept(ModBlocks.INSCRIPTION_TABLE);
            output.accept(ModBlocks.SCRIBES_DESK);
            output.accept(ModBlocks.TABLE_OF_PRACTICE);
            // The two guide items are listed among the functional blocks rather than with the
            // materials.
            output.accept(ModItems.ATTRIBUTE_GUIDE);
            output.accept(ModItems.ARCANE_CAULDRON_GUIDE);

            // Tomes and essences
            output.accept(ModItems.BROKEN_TOME);
            output.accept(ModItems.TOME_OF_RITES);
            output.accept(ModItems.BLANK_GRIMOIRE);
            // The essences run in tier order, lesser to perfect. The astral shards, experience
            // bottles and rift fragments below follow the same order.
            output.accept(ModItems.LESSER_PURE_ESSENCE);
            output.accept(ModItems.PURE_ESSENCE);
            output.accept(ModItems.GREATER_PURE_ESSENCE);
            output.accept(ModItems.PERFECT_PURE_ESSENCE);

            // Materials
            output.accept(ModItems.EGGSHELL);
            output.accept(ModItems.CHALK);
            // Chalk dust is added through its block, next to the chalk item.
            output.accept(ModBlocks.CHALK_DUST);
            output.accept(ModItems.SOUL_ASH);
            output.accept(ModBlocks.PURE_CALCITE);
            output.accept(ModItems.QUICKLIME);
            output.accept(ModItems.VELLUM);
            output.accept(ModItems.CRUDE_INK);
            output.accept(ModItems.GLOW_INK);
            output.accept(ModItems.ARCANE_VIAL);

            // Sunstone, stones and meteorite
            output.accept(ModItems.SUNSTONE);
            // Powered sunstone is a block, while plain sunstone above it is an item.
            output.accept(ModBlocks.POWERED_SUNSTONE);
            output.accept(ModItems.RHABDOS);
            output.accept(ModBlocks.LAPILLUS);
            output.accept(ModBlocks.BAETYL);
            output.accept(ModBlocks.PERFECT_BAETYL);
            output.accept(ModBlocks.EGGSHELL_BLOCK);
            output.accept(ModBlocks.METEORITE);

            // Astral family — shards + core
            output.accept(ModItems.LESSER_ASTRAL_SHARD);
            output.accept(ModItems.ASTRAL_SHARD);
            output.accept(ModItems.GREATER_ASTRAL_SHARD);
            output.accept(ModItems.PERFECT_ASTRAL_SHARD);
            output.accept(ModItems.CELESTIAL_CORE);

            // Gems and orbs
            output.accept(ModItems.NULLIFYING_GEM);
            // The Lucky Gem is listed without a LUCKY_FLOOR component, so LuckyGemItem.floor reads
            // 0.0 and no floor line shows.
            output.accept(ModItems.LUCKY_GEM);
            output.accept(ModItems.CHAOS_ORB);
            output.accept(ModItems.VOID_ORB);
            output.accept(ModItems.ECHO_GEM);
            output.accept(ModItems.CONSTELLATION_CORE);
            output.accept(ModItems.WARP_GEM);

            // Grimoire — the books
            output.accept(ModItems.GRIMOIRE);
            // These two books close the Grimoire group.
            output.accept(ModItems.DECEIVERS_SUMMONS);

            // Bottled experience family
            output.accept(ModItems.PURE_EXPERIENCE_BOTTLE);
            output.accept(ModItems.GREATER_EXPERIENCE_BOTTLE);
            output.accept(ModItems.PERFECT_EXPERIENCE_BOTTLE);

            // Rift family
            output.accept(ModItems.RIFT_KEY);
            output.accept(ModItems.TWISTED_RIFT_KEY);
            output.accept(ModItems.CURSED_RIFT_KEY);
            // The pouch is added with no MOB_LOOT data. It shows the empty tooltip, has no glint
            // and reports "This pouch is empty." when used.
            output.accept(ModItems.MOB_LOOT_POUCH);
            output.accept(ModItems.LESSER_RIFT_FRAGMENT);
            output.accept(ModItems.RIFT_FRAGMENT);
            output.accept(ModItems.GREATER_RIFT_FRAGMENT);
            output.accept(ModItems.PERFECT_RIFT_FRAGMENT);

            // Onboarding guide
            output.accept(ModItems.STARTER_GUIDE);

            // Empowered Vanilla family
            output.accept(ModItems.EMPOWERED_SNOWBALL);
            // The empowered family mixes items and blocks. Carpet, door and TNT are added through
            // their blocks.
            output.accept(ModItems.EMPOWERED_TOTEM);
            output.accept(ModItems.EMPOWERED_WATER_BUCKET);
            output.accept(ModItems.EMPOWERED_SHEARS);
            output.accept(ModItems.EMPOWERED_MINECART);
            output.accept(ModBlocks.EMPOWERED_CARPET);
            output.accept(ModBlocks.EMPOWERED_DOOR);
            output.accept(ModBlocks.EMPOWERED_TNT);

            // Glyphs
            for (Item glyph : ModItems.GLYPHS) {
                // Each glyph is passed through GlyphItem.shown, and its result is what the tab
                // lists, in the iteration order of ModItems.GLYPHS.
                output.accept(GlyphItem.shown(glyph));
            }
        })
        .build();

    public static void register() {
        // The tab is registered under INFUSED_POWER_KEY (melvinia:infused_power). Before this call
        // it exists only as a field and is not in the registry.
        Reg.register(BuiltInRegistries.CREATIVE_MODE_TAB, INFUSED_POWER_KEY, INFUSED_POWER);
    }
}
