/*
 * Registers the mod's EMI content in register. It hides glyph stacks that lack potency and keeps
 * EMI clear of the inventory panel. It then adds categories with their workstations, followed by
 * recipes built from several sources: the transformation table, the anvil operation list, the
 * client level's recipe manager for calcination, and the sigil forces for grimoire awakening. The
 * category constants and the shared gear ingredient are static, so the recipe classes in this
 * package read them from here. Each category is added together with its workstation before its
 * recipes are registered.
 */
package com.melvinia.compat.emi;

import com.melvinia.block.ModBlocks;
import com.melvinia.data.TransformationRecipes;
import com.melvinia.item.GlyphItem;
import com.melvinia.item.ModItems;
import com.melvinia.sigil.SigilForce;
import com.melvinia.sigil.SigilPatternManager;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiCraftingRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers the mod's categories, recipes and info entries with EMI.
 */
@EmiEntrypoint
public class MelviNiaEmiPlugin implements EmiPlugin {

    // Infusion table category
    public static final ResourceLocation INFUSION_ID =
        ResourceLocation.fromNamespaceAndPath("melvinia", "infusion");
    /**
     * This one stack serves as both the category icon and the workstation.
     */
    public static final EmiStack INFUSION_TABLE_STACK = EmiStack.of(ModBlocks.INFUSION_TABLE);
    public static final EmiRecipeCategory INFUSION_CATEGORY =
        new EmiRecipeCategory(INFUSION_ID, INFUSION_TABLE_STACK);

    // Athanor category
    public static final ResourceLocation ATHANOR_ID =
        ResourceLocation.fromNamespaceAndPath("melvinia", "athanor");
    /**
     * Shared by the Athanor and calcination categories, as icon and as workstation.
     */
    public static final EmiStack ATHANOR_STACK = EmiStack.of(ModBlocks.ATHANOR);
    public static final EmiRecipeCategory ATHANOR_CATEGORY =
        new EmiRecipeCategory(ATHANOR_ID, ATHANOR_STACK);

    public static final ResourceLocation CALCINATION_ID =
        ResourceLocation.fromNamespaceAndPath("melvinia", "calcination");
    /**
     * A separate category with the same Athanor icon, so calcination entries are listed apart from
     * the essence recipe.
     */
    public static final EmiRecipeCategory CALCINATION_CATEGORY =
        new EmiRecipeCategory(CALCINATION_ID, ATHANOR_STACK);

    // Rhabdos transformation category.
    public static final ResourceLocation RHABDOS_ID =
        ResourceLocation.fromNamespaceAndPath("melvinia", "rhabdos_transform");
    /**
     * The icon stack is built here, and a second stack of the same item is built for the
     * workstation in register.
     */
    public static final EmiRecipeCategory RHABDOS_CATEGORY =
        new EmiRecipeCategory(RHABDOS_ID, EmiStack.of(ModItems.RHABDOS));

    // Arcane cauldron category.
    public static final ResourceLocation CAULDRON_ID =
        ResourceLocation.fromNamespaceAndPath("melvinia", "arcane_cauldron");
    public static final EmiStack CAULDRON_STACK = EmiStack.of(ModBlocks.ARCANE_CAULDRON);
    public static final EmiRecipeCategory CAULDRON_CATEGORY =
        new EmiRecipeCategory(CAULDRON_ID, CAULDRON_STACK);

    // The Arcane Anvil category. One category covers every gear operation.
    public static final ResourceLocation ANVIL_ID =
        ResourceLocation.fromNamespaceAndPath("melvinia", "arcane_anvil_ops");
    /**
     * This stack serves as both the anvil category's icon and its workstation.
     */
    public static final EmiStack ANVIL_STACK = EmiStack.of(ModBlocks.ARCANE_ANVIL);
    public static final EmiRecipeCategory ANVIL_CATEGORY =
        new EmiRecipeCategory(ANVIL_ID, ANVIL_STACK);

    /**
     * Vanilla gear shown as the input of gear recipes: weapons, tools, the
     * shield and armour.
     */
    public static final EmiIngredient CLASS_ITEM_INPUT = EmiIngredient.of(List.of(
        EmiStack.of(Items.WOODEN_SWORD), EmiStack.of(Items.STONE_SWORD),
        EmiStack.of(Items.IRON_SWORD), EmiStack.of(Items.GOLDEN_SWORD),
        EmiStack.of(Items.DIAMOND_SWORD), EmiStack.of(Items.NETHERITE_SWORD),
        EmiStack.of(Items.IRON_AXE), EmiStack.of(Items.DIAMOND_AXE), EmiStack.of(Items.NETHERITE_AXE),
        EmiStack.of(Items.IRON_PICKAXE), EmiStack.of(Items.DIAMOND_PICKAXE), EmiStack.of(Items.NETHERITE_PICKAXE),
        EmiStack.of(Items.IRON_SHOVEL), EmiStack.of(Items.DIAMOND_SHOVEL),
        EmiStack.of(Items.IRON_HOE), EmiStack.of(Items.DIAMOND_HOE),
        EmiStack.of(Items.BOW), EmiStack.of(Items.CROSSBOW), EmiStack.of(Items.TRIDENT),
        EmiStack.of(Items.MACE), EmiStack.of(Items.FISHING_ROD), EmiStack.of(Items.SHIELD),
        EmiStack.of(Items.LEATHER_HELMET), EmiStack.of(Items.IRON_HELMET),
        EmiStack.of(Items.DIAMOND_HELMET), EmiStack.of(Items.NETHERITE_HELMET),
        EmiStack.of(Items.LEATHER_CHESTPLATE), EmiStack.of(Items.IRON_CHESTPLATE),
        EmiStack.of(Items.DIAMOND_CHESTPLATE), EmiStack.of(Items.NETHERITE_CHESTPLATE),
        EmiStack.of(Items.LEATHER_LEGGINGS), EmiStack.of(Items.IRON_LEGGINGS),
        EmiStack.of(Items.DIAMOND_LEGGINGS), EmiStack.of(Items.NETHERITE_LEGGINGS),
        EmiStack.of(Items.LEATHER_BOOTS), EmiStack.of(Items.IRON_BOOTS),
        EmiStack.of(Items.DIAMOND_BOOTS), EmiStack.of(Items.NETHERITE_BOOTS),
        EmiStack.of(Items.TURTLE_HELMET)));

    @Override
    public void register(EmiRegistry registry) {
        // Hide glyph stacks that carry no potency.
        registry.removeEmiStacks(stack ->
            stack.getItemStack().getItem() instanceof com.melvinia.item.GlyphItem
            && !stack.getItemStack().has(com.melvinia.component.ModComponents.GLYPH_POTENCY));

        // Keep EMI out of the area the inventory panel currently draws on.
        registry.addGenericExclusionArea((screen, consumer) -> {
            // A null result means the panel claims no area on this screen, so nothing is excluded.
            // Otherwise the four values are passed to Bounds in order, as x, y, width and height.
            int[] rect = com.melvinia.screen.InventoryPanelHelper.activeArea();
            if (rect != null) {
                consumer.accept(new dev.emi.emi.api.widget.Bounds(
                        rect[0], rect[1], rect[2], rect[3]));
            }
        });

        // Register the infusion table category and workstation
        registry.addCategory(INFUSION_CATEGORY);
        // Transformation recipes are added to this category, so it is registered first.
        registry.addWorkstation(INFUSION_CATEGORY, INFUSION_TABLE_STACK);

        // Add all transformation recipes
        for (TransformationRecipes.Recipe recipe : TransformationRecipes.all()) {
            // Only the first listed input item is used, and getFirst throws on an empty list.
            // tryParse returns null for a malformed id instead of throwing.
            ResourceLocation inputId = ResourceLocation.tryParse(recipe.inputItemIds().getFirst());
            ResourceLocation outputId = ResourceLocation.tryParse(recipe.outputItemId());
            // A recipe whose input or output id does not parse is skipped, and the loop moves on
            // to the next one.
            if (inputId == null || outputId == null) continue;

            // Generate a recipe ID from the output and input items
            String recipeName = outputId.getPath() + "_from_" + inputId.getPath();

            // The new id joins only the paths and drops both namespaces. For example, output path
            // sunstone and input path calcite give melvinia:sunstone_from_calcite.
            registry.addRecipe(new InfusionEmiRecipe(
                ResourceLocation.fromNamespaceAndPath("melvinia", recipeName),
                EmiStack.of(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(inputId)),
                EmiStack.of(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(outputId)),
                recipe.powerCost(),
                recipe.purityCost()
            ));
        }

        // Athanor category and its essence recipe.
        registry.addCategory(ATHANOR_CATEGORY);
        // The essence recipe has a fixed id, so only one Athanor entry exists however many outputs
        // it shows.
        registry.addWorkstation(ATHANOR_CATEGORY, ATHANOR_STACK);
        registry.addRecipe(new AthanorEmiRecipe(
            ResourceLocation.fromNamespaceAndPath("melvinia", "athanor_essences")));

        registry.addCategory(RHABDOS_CATEGORY);
        // The Rhabdos becomes the workstation, so looking up its uses lists both transformations
        // registered below.
        registry.addWorkstation(RHABDOS_CATEGORY, EmiStack.of(ModItems.RHABDOS));

        // The blank Warp Gem is explained on an info entry.
        registry.addRecipe(new dev.emi.emi.api.recipe.EmiInfoRecipe(
            java.util.List.of(EmiStack.of(ModItems.WARP_GEM)),
            java.util.List.of(
                net.minecraft.network.chat.Component.literal(
                    "A blank Warp Gem takes an arcane Sigil in any crafting grid and becomes a Warp Gem of that attribute."),
                net.minecraft.network.chat.Component.literal(
                    "Use it at the Arcane Anvil: it writes that attribute over 1 good attribute you pick, and the Quality stays.")),
            ResourceLocation.fromNamespaceAndPath("melvinia", "info/warp_gem")));

        // Vellum is made in the world, so it gets an info entry.
        registry.addRecipe(new dev.emi.emi.api.recipe.EmiInfoRecipe(
            java.util.List.of(EmiStack.of(ModItems.VELLUM)),
            java.util.List.of(
                net.minecraft.network.chat.Component.literal(
                    "Use Quicklime on a full water cauldron: it becomes a lime bath."),
                net.minecraft.network.chat.Component.literal(
                    "Right click the bath with Rotten Flesh or Leather, or throw it in, and it cures into Vellum."),
                net.minecraft.network.chat.Component.literal(
                    "A lit Arcane Cauldron turns them into Vellum at once.")),
            ResourceLocation.fromNamespaceAndPath("melvinia", "info/vellum")));

        // One info entry for all glyphs, using their shown stacks.
        java.util.List<EmiStack> glyphs = new java.util.ArrayList<>();
        // Each glyph item is turned into its shown stack rather than a bare stack. The potency
        // filter at the start of register hides only stacks without a potency component.
        for (net.minecraft.world.item.Item glyph : ModItems.GLYPHS) {
            glyphs.add(EmiStack.of(com.melvinia.item.GlyphItem.shown(glyph)));
        }
        // All glyph stacks share this one info entry, so each of them opens the same three lines
        // of text.
        registry.addRecipe(new dev.emi.emi.api.recipe.EmiInfoRecipe(glyphs,
            java.util.List.of(
                net.minecraft.network.chat.Component.literal(
                    "Glyphs are written at the Scribe's Desk, from ink and Vellum. The ink sets the potency."),
                net.minecraft.network.chat.Component.literal(
                    "The Initiates at a cult site drop some too, in Numen ink."),
                net.minecraft.network.chat.Component.literal(
                    "Lay 9 in the Inscription Table to make a sigil, or 1 on a chalk mark to make a glyph stone.")),
            ResourceLocation.fromNamespaceAndPath("melvinia", "info/glyphs")));

        // The Rhabdos transformations.
        registry.addRecipe(new RhabdosEmiRecipe(
            ResourceLocation.fromNamespaceAndPath("melvinia", "rhabdos_furnace_to_athanor"),
            Blocks.FURNACE, ModBlocks.ATHANOR, 300.0));
        // Both Rhabdos transformations use the category registered earlier in this method.
        registry.addRecipe(new RhabdosEmiRecipe(
            ResourceLocation.fromNamespaceAndPath("melvinia", "rhabdos_pure_calcite_to_sunstone"),
            ModBlocks.PURE_CALCITE, ModItems.SUNSTONE, 200.0));

        // Calcination recipes come from the recipe manager, so they are only
        // listed while a level is loaded.
        registry.addCategory(CALCINATION_CATEGORY);
        // Calcination gets its workstation even when no recipes are listed, so the category exists
        // either way.
        registry.addWorkstation(CALCINATION_CATEGORY, ATHANOR_STACK);
        Minecraft mc = Minecraft.getInstance();
        // At a reload with no level loaded, such as at the title screen, this branch is skipped
        // and no calcination entries are added.
        if (mc.level != null) {
            var access = mc.level.registryAccess();
            for (RecipeHolder<com.melvinia.recipe.CalcinationRecipe> holder
                : mc.level.getRecipeManager().getAllRecipesFor(
                    com.melvinia.recipe.ModRecipes.CALCINATION_TYPE)) {
                // The result is resolved with the level's registry access. It is copied for each
                // entry so that no two EMI recipes share a stack.
                ItemStack output = holder.value().getResultItem(access);
                // The counter is kept for the whole holder and is not reset per ingredient, so ids
                // never repeat within one recipe. For example, two ingredients matching 2 and 3
                // items give suffixes 0 through 4.
                int n = 0;
                for (Ingredient ing : holder.value().getIngredients()) {
                    // One EMI entry for every item each ingredient matches. An ingredient matching
                    // three items gives three entries, each with a numbered id built from the holder path.
                    for (ItemStack in : ing.getItems()) {
                        registry.addRecipe(new CalcinationEmiRecipe(
                            ResourceLocation.fromNamespaceAndPath("melvinia",
                                "calcination_" + holder.id().getPath() + "_" + n++),
                            in.copy(), output.copy()));
                    }
                }
            }
        }

        // The Arcane Cauldron, one recipe showing all its drops.
        registry.addCategory(CAULDRON_CATEGORY);
        registry.addWorkstation(CAULDRON_CATEGORY, CAULDRON_STACK);
        // The recipe has a single fixed id, so the cauldron appears as exactly one entry.
        registry.addRecipe(new ArcaneCauldronEmiRecipe(
            ResourceLocation.fromNamespaceAndPath("melvinia", "cauldron_drops")));

        // The Arcane Anvil. Every operation in it, one category.
        registry.addCategory(ANVIL_CATEGORY);
        registry.addWorkstation(ANVIL_CATEGORY, ANVIL_STACK);
        // Each operation becomes one recipe with id anvil_ plus its key, so operation keys double
        // as unique ids.
        for (com.melvinia.compat.AnvilOps.Op op : com.melvinia.compat.AnvilOps.all()) {
            registry.addRecipe(new ArcaneAnvilEmiRecipe(
                ResourceLocation.fromNamespaceAndPath("melvinia", "anvil_" + op.key()),
                op.material(), op.does(), op.color(), op.cost()));
        }

        // Sigil transfer recipes, shown as shapeless
        registry.addRecipe(new EmiCraftingRecipe(
            List.of(EmiStack.of(ModItems.SIGIL), EmiStack.of(Items.BOOK)),
            EmiStack.of(ModItems.GRIMOIRE),
            ResourceLocation.fromNamespaceAndPath("melvinia", "sigil_to_grimoire_display"),
            true
        ));
        // The input and output are both Warp Gem stacks, and the sigil shown beside the gem is the
        // arcane display stack.
        registry.addRecipe(new EmiCraftingRecipe(
            // Shown with an Arcane Sigil.
            List.of(EmiStack.of(com.melvinia.item.SigilItem.displayArcane()),
                    EmiStack.of(ModItems.WARP_GEM)),
            EmiStack.of(ModItems.WARP_GEM),
            ResourceLocation.fromNamespaceAndPath("melvinia", "sigil_to_warp_gem_display"),
            true
        ));

        // Chalk from chalk dust (shaped), and dyed chalk dust (shapeless).
        var chalkDust = EmiStack.of(com.melvinia.block.ModBlocks.CHALK_DUST.asItem());
        // The shaped grid is filled row by row. Positions 0, 3 and 6 hold dust with empties
        // between, which draws a vertical line of three in the left column. The false flag marks
        // the recipe as shaped.
        registry.addRecipe(new EmiCraftingRecipe(List.of(
                chalkDust, EmiStack.EMPTY, EmiStack.EMPTY,
                chalkDust, EmiStack.EMPTY, EmiStack.EMPTY,
                chalkDust),
            EmiStack.of(ModItems.CHALK),
            ResourceLocation.fromNamespaceAndPath("melvinia",
                "chalk_from_dust_display"),
            false));
        // White is skipped, so each of the other dye colours gets its own shapeless recipe.
        for (DyeColor color : DyeColor.values()) {
            if (color == DyeColor.WHITE) continue;
            // The result starts as 3 chalk dust and is dyed, which matches the three dust placed
            // with one dye below.
            ItemStack dye = com.melvinia.block.ChalkDustBlock
                .dyed(new ItemStack(com.melvinia.block.ModBlocks.CHALK_DUST
                    .asItem(), 3), color);
            // The id includes the colour name, which keeps each colour's recipe distinct.
            registry.addRecipe(new EmiCraftingRecipe(List.of(
                    chalkDust, chalkDust, chalkDust,
                    EmiStack.of(net.minecraft.world.item.DyeItem.byColor(color))),
                EmiStack.of(dye),
                ResourceLocation.fromNamespaceAndPath("melvinia",
                    "dye_chalk_dust_" + color.getName() + "_display"),
                true));
        }

        // Awakening a grimoire: the force's glyph around the grimoire display
        // stack of that force. The sigil patterns are loaded first.
        SigilPatternManager.INSTANCE.ensureLoaded();
        // One shaped awakening recipe is made for each force that has both a glyph and a grimoire
        // display stack.
        for (SigilForce force : SigilForce.values()) {
            Item glyph = GlyphItem.of(force);
            ItemStack sigil = com.melvinia.item.BlankGrimoireItem.display(force);
            // A force missing either stack is skipped, so not every force has to appear.
            if (glyph == null || sigil == null) continue;
            // One stack is reused for all eight outer cells of the grid.
            EmiStack g = EmiStack.of(glyph);
            // 3x3, the grimoire display in the middle.
            registry.addRecipe(new EmiCraftingRecipe(
                java.util.List.of(g, g, g,
                                  g, EmiStack.of(sigil), g,
                                  g, g, g),
                EmiStack.of(ModItems.GRIMOIRE),
                ResourceLocation.fromNamespaceAndPath("melvinia",
                    "awaken_grimoire_" + force.id() + "_display"),
                false
            ));
        }
    }
}
