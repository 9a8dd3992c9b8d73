/*
 * Hooks the mod into JEI, which calls these IModPlugin methods at start-up: the six custom
 * categories are registered, then filled with records built from mod data, then tied to the block
 * or item that performs them, and once the runtime exists the bare glyph stacks are removed from
 * the ingredient list. It also adds display-only recipes to the vanilla crafting category, all
 * keyed under the melvinia namespace and sharing the SHOWN and MISC settings. Separately it
 * registers glyph potency as a subtype and keeps JEI's overlay clear of the inventory side panel.
 * Calcination pages are read from the client level's recipes, so they are empty when no level is
 * loaded.
 */
package com.melvinia.compat.jei;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.compat.AnvilOps;
import com.melvinia.component.ModComponents;
import com.melvinia.data.TransformationRecipes;
import com.melvinia.item.BlankGrimoireItem;
import com.melvinia.item.GlyphItem;
import com.melvinia.item.ModItems;
import com.melvinia.item.SigilItem;
import com.melvinia.recipe.ModRecipes;
import com.melvinia.screen.InventoryPanelHelper;
import com.melvinia.sigil.SigilForce;
import com.melvinia.sigil.SigilPatternManager;
import com.melvinia.util.KnownRecipes;
import com.melvinia.util.RecipeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;

/**
 * Registers our categories, recipes, info pages and GUI areas with JEI.
 */
@JeiPlugin
public class MelviNiaJeiPlugin implements IModPlugin {

    /**
     * JEI tells plugins apart by this id, so it must not clash with another plugin's.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melvinia", "jei");

    private static final Recipe.CommonInfo SHOWN = new Recipe.CommonInfo(true);
    /**
     * Every display recipe built here goes in the misc crafting book category with an empty group
     * string.
     */
    private static final CraftingRecipe.CraftingBookInfo MISC =
        new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, "");

    /**
     * Returns a new immutable list of 39 vanilla weapon, tool and armour stacks on each call, so
     * callers never share stack instances.
     */
    public static List<ItemStack> classItems() {
        return List.of(
            new ItemStack(Items.WOODEN_SWORD), new ItemStack(Items.STONE_SWORD),
            new ItemStack(Items.IRON_SWORD), new ItemStack(Items.GOLDEN_SWORD), new ItemStack(Items.DIAMOND_SWORD),
            new ItemStack(Items.NETHERITE_SWORD), new ItemStack(Items.IRON_AXE), new ItemStack(Items.DIAMOND_AXE),
            new ItemStack(Items.NETHERITE_AXE), new ItemStack(Items.IRON_PICKAXE),
            new ItemStack(Items.DIAMOND_PICKAXE), new ItemStack(Items.NETHERITE_PICKAXE),
            new ItemStack(Items.IRON_SHOVEL), new ItemStack(Items.DIAMOND_SHOVEL), new ItemStack(Items.IRON_HOE),
            new ItemStack(Items.DIAMOND_HOE), new ItemStack(Items.BOW), new ItemStack(Items.CROSSBOW),
            new ItemStack(Items.TRIDENT), new ItemStack(Items.MACE), new ItemStack(Items.FISHING_ROD),
            new ItemStack(Items.SHIELD), new ItemStack(Items.LEATHER_HELMET), new ItemStack(Items.IRON_HELMET),
            new ItemStack(Items.DIAMOND_HELMET), new ItemStack(Items.NETHERITE_HELMET),
            new ItemStack(Items.LEATHER_CHESTPLATE), new ItemStack(Items.IRON_CHESTPLATE),
            new ItemStack(Items.DIAMOND_CHESTPLATE), new ItemStack(Items.NETHERITE_CHESTPLATE),
            new ItemStack(Items.LEATHER_LEGGINGS), new ItemStack(Items.IRON_LEGGINGS),
            new ItemStack(Items.DIAMOND_LEGGINGS), new ItemStack(Items.NETHERITE_LEGGINGS),
            new ItemStack(Items.LEATHER_BOOTS), new ItemStack(Items.IRON_BOOTS), new ItemStack(Items.DIAMOND_BOOTS),
            new ItemStack(Items.NETHERITE_BOOTS), new ItemStack(Items.TURTLE_HELMET)
        );
    }

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // A global handler is consulted on every screen, not just one container type.
        registration.addGlobalGuiHandler(new IGlobalGuiHandler() {
            @Override
            public Collection<Rect2i> getGuiExtraAreas() {
                // Keep JEI clear of the open inventory side panel, if any.
                int[] area = InventoryPanelHelper.activeArea();
                // Without an open panel JEI gets no excluded area and may use the whole screen.
                if (area == null) {
                    return List.of();
                }
                // The four array values are read in Rect2i order: x, y, width, height.
                return List.of(new Rect2i(area[0], area[1], area[2], area[3]));
            }
        });
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Glyphs of different potency count as different items.
        ISubtypeInterpreter<ItemStack> potency = new ISubtypeInterpreter<ItemStack>() {
            @Override
            public Object getSubtypeData(ItemStack stack, UidContext context) {
                // The potency value itself becomes the subtype key, so potency 2 and 3 stacks of
                // one glyph are separate entries; a stack without the component maps to -1.
                Integer value = stack.get(ModComponents.GLYPH_POTENCY);
                return value == null ? -1 : value.intValue();
            }
        };
        // The same interpreter instance serves every glyph item.
        for (Item glyph : ModItems.GLYPHS) {
            registration.registerSubtypeInterpreter(glyph, potency);
        }
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // One GUI helper is shared by all six categories; each builds its icon and arrow from it
        // in its constructor.
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        // Categories must exist before registerRecipes adds records under their TYPE values, which
        // JEI's call order provides.
        registration.addRecipeCategories(
            new InfusionJeiCategory(guiHelper),
            new AthanorJeiCategory(guiHelper),
            new CalcinationJeiCategory(guiHelper),
            new RhabdosJeiCategory(guiHelper),
            new CauldronJeiCategory(guiHelper),
            new AnvilJeiCategory(guiHelper)
        );
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addIngredientInfo(new ItemStack(ModItems.WARP_GEM), VanillaTypes.ITEM_STACK,
            Component.literal("A blank Warp Gem takes an arcane Sigil in any crafting grid and becomes a Warp Gem of that attribute."),
            Component.literal("Use it at the Arcane Anvil: it writes that attribute over 1 good attribute you pick, and the Quality stays."));

        registration.addIngredientInfo(new ItemStack(ModItems.VELLUM), VanillaTypes.ITEM_STACK,
            Component.literal("Use Quicklime on a full water cauldron: it becomes a lime bath."),
            Component.literal("Right click the bath with Rotten Flesh or Leather, or throw it in, and it cures into Vellum."),
            Component.literal("A lit Arcane Cauldron turns them into Vellum at once."));

        // The glyph info pages are attached to the shown stack of each glyph, so all of them share
        // one set of text.
        List<ItemStack> glyphs = new ArrayList<>();
        for (Item glyph : ModItems.GLYPHS) {
            glyphs.add(GlyphItem.shown(glyph));
        }
        registration.addIngredientInfo(glyphs, VanillaTypes.ITEM_STACK,
            Component.literal("Glyphs are written at the Scribe's Desk, from ink and Vellum. The ink sets the potency."),
            Component.literal("The Initiates at a cult site drop some too, in Numen ink."),
            Component.literal("Lay 9 in the Inscription Table to make a sigil, or 1 on a chalk mark to make a glyph stone."));

        List<InfusionJeiCategory.Recipe> infusions = new ArrayList<>();
        for (TransformationRecipes.Recipe recipe : TransformationRecipes.all()) {
            // A transformation with no input ids cannot be shown and is skipped; when there are
            // several, only the first becomes the page's input.
            if (recipe.inputItemIds().isEmpty()) {
                continue;
            }
            Identifier inputId = Identifier.tryParse(recipe.inputItemIds().getFirst());
            Identifier outputId = Identifier.tryParse(recipe.outputItemId());
            // tryParse returns null for a malformed id, so such a recipe is left out instead of
            // throwing during registration.
            if (inputId != null && outputId != null) {
                infusions.add(new InfusionJeiCategory.Recipe(
                    new ItemStack(BuiltInRegistries.ITEM.getValue(inputId)),
                    new ItemStack(BuiltInRegistries.ITEM.getValue(outputId)),
                    recipe.powerCost(),
                    recipe.purityCost()));
            }
        }
        registration.addRecipes(InfusionJeiCategory.TYPE, infusions);

        // The Athanor and the cauldron each get a single fixed page.
        registration.addRecipes(AthanorJeiCategory.TYPE, List.of(new AthanorJeiCategory.Recipe()));
        registration.addRecipes(CalcinationJeiCategory.TYPE, calcinations());
        // Two fixed transformations: a furnace into the Athanor for 300 Numen, and pure calcite
        // into a sunstone for 200.
        registration.addRecipes(RhabdosJeiCategory.TYPE, List.of(
            new RhabdosJeiCategory.Recipe(Blocks.FURNACE, ModBlocks.ATHANOR, 300.0),
            new RhabdosJeiCategory.Recipe(ModBlocks.PURE_CALCITE, ModItems.SUNSTONE, 200.0)));
        registration.addRecipes(CauldronJeiCategory.TYPE, List.of(new CauldronJeiCategory.Recipe()));

        List<AnvilJeiCategory.Recipe> anvilOps = new ArrayList<>();
        for (AnvilOps.Op op : AnvilOps.all()) {
            // One anvil page per operation, carrying its material, description, colour and cost.
            anvilOps.add(new AnvilJeiCategory.Recipe(new ItemStack(op.material()), op.does(), op.color(), op.cost()));
        }
        registration.addRecipes(AnvilJeiCategory.TYPE, anvilOps);

        // These holders are built here and handed only to JEI, so they appear in the crafting
        // category without joining the game's recipe set.
        registration.addRecipes(RecipeTypes.CRAFTING, List.of(
            sigilCraft("sigil_to_grimoire_display", ModItems.GRIMOIRE, ModItems.SIGIL, Items.BOOK),
            sigilCraftArcane("sigil_to_warp_gem_display", ModItems.WARP_GEM, ModItems.WARP_GEM)));
        registration.addRecipes(RecipeTypes.CRAFTING, chalkDisplays());
        registration.addRecipes(RecipeTypes.CRAFTING, tomeDisplays());
    }

    /** A ring of eight glyphs of one force around a blank grimoire of that force. */
    private static List<RecipeHolder<CraftingRecipe>> tomeDisplays() {
        List<RecipeHolder<CraftingRecipe>> displays = new ArrayList<>();
        SigilPatternManager.INSTANCE.ensureLoaded();
        for (SigilForce force : SigilForce.values()) {
            Item glyph = GlyphItem.of(force);
            ItemStack blank = BlankGrimoireItem.display(force);
            // A force that lacks a glyph item or a blank grimoire display gets no page, so the
            // count of pages can be lower than the number of forces.
            if (glyph != null && blank != null) {
                // The key embeds the force id, so a force with id x gives
                // awaken_grimoire_x_display, one unique key per force.
                displays.add(new RecipeHolder<>(key("awaken_grimoire_" + force.id() + "_display"),
                    new ShapedRecipe(SHOWN, MISC,
                        ShapedRecipePattern.of(
                            Map.of('G', Ingredient.of(glyph), 'B', exactly(blank)),
                            "GGG", "GBG", "GGG"),
                        new ItemStackTemplate(ModItems.GRIMOIRE))));
            }
        }
        return displays;
    }

    /**
     * Builds one shaped chalk page plus one shapeless page per dye colour except white, which is
     * 15 dye pages and 16 pages in all for the 16 vanilla colours.
     */
    private static List<RecipeHolder<CraftingRecipe>> chalkDisplays() {
        List<RecipeHolder<CraftingRecipe>> displays = new ArrayList<>();
        Item dust = ModBlocks.CHALK_DUST.asItem();
        Ingredient dustIngredient = Ingredient.of(dust);

        // Three dust stacked in one column make chalk; the pattern is one wide, so it fits in any
        // column of the grid.
        displays.add(new RecipeHolder<>(key("chalk_from_dust_display"),
            new ShapedRecipe(SHOWN, MISC,
                ShapedRecipePattern.of(Map.of('D', dustIngredient), "D", "D", "D"),
                new ItemStackTemplate(ModItems.CHALK))));

        // Three dust and a dye give three dyed dust; white is the undyed dust.
        for (DyeColor color : DyeColor.values()) {
            if (color != DyeColor.WHITE) {
                // The result stack holds 3 dust, matching the three dust ingredients that go in
                // with the dye.
                ItemStack dyed = ChalkDustBlock.dyed(new ItemStack(dust, 3), color);
                displays.add(craftDisplay("dye_chalk_dust_" + color.getName() + "_display", dyed,
                    dustIngredient, dustIngredient, dustIngredient, Ingredient.of(Items.DYE.pick(color))));
            }
        }
        return displays;
    }

    /**
     * Takes the result as a stack rather than an item, which lets it carry the count of 3 and the
     * colour set by ChalkDustBlock.dyed.
     */
    private static RecipeHolder<CraftingRecipe> craftDisplay(String id, ItemStack result, Ingredient... ingredients) {
        ShapelessRecipe recipe = new ShapelessRecipe(SHOWN, MISC, ItemStackTemplate.fromNonEmptyStack(result),
            List.of(ingredients));
        return new RecipeHolder<>(key(id), recipe);
    }

    private static ResourceKey<Recipe<?>> key(String path) {
        // Every display key shares the melvinia namespace. An invalid path character makes
        // this throw.
        return ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("melvinia", path));
    }

    /** Matches only a stack with the same components as the given one. */
    private static Ingredient exactly(ItemStack stack) {
        return DataComponentIngredient.of(false, stack);
    }

    /**
     * A two-ingredient shapeless page: the arcane sigil display stack matched through exactly,
     * plus any stack of other; with the Warp Gem as both other and result it shows a blank gem
     * turning into an attuned one.
     */
    private static RecipeHolder<CraftingRecipe> sigilCraftArcane(String id, Item result, Item other) {
        ShapelessRecipe recipe = new ShapelessRecipe(SHOWN, MISC, new ItemStackTemplate(result),
            List.of(exactly(SigilItem.displayArcane()), Ingredient.of(other)));
        return new RecipeHolder<>(key(id), recipe);
    }

    /**
     * Both ingredients match by item alone, so any sigil and any book are shown as making a
     * grimoire.
     */
    private static RecipeHolder<CraftingRecipe> sigilCraft(String id, Item result, Item first, Item second) {
        ShapelessRecipe recipe = new ShapelessRecipe(SHOWN, MISC, new ItemStackTemplate(result),
            List.of(Ingredient.of(first), Ingredient.of(second)));
        return new RecipeHolder<>(key(id), recipe);
    }

    /** One page per input stack of each calcination recipe the client knows. */
    @SuppressWarnings("unchecked")
    private static List<CalcinationJeiCategory.Recipe> calcinations() {
        List<CalcinationJeiCategory.Recipe> recipes = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        // Results are resolved against the level's registries, so without a level there is nothing
        // to read and the category gets no pages.
        if (minecraft.level == null) {
            return recipes;
        }
        RegistryAccess access = minecraft.level.registryAccess();
        // The double cast lets byType's collection be iterated as RecipeHolder values; it is
        // unchecked, hence the suppressed warning.
        for (RecipeHolder<?> holder : (Collection<RecipeHolder<?>>) (Collection<?>) KnownRecipes.client.byType(ModRecipes.CALCINATION_TYPE)) {
            ItemStack result = RecipeView.result(holder.value(), access);
            for (Ingredient ingredient : RecipeView.ingredients(holder.value())) {
                for (ItemStack input : RecipeView.items(ingredient)) {
                    // One page per concrete input stack, e.g. an ingredient accepting three items
                    // gives three pages with the same result; copies keep pages from sharing stack
                    // instances.
                    recipes.add(new CalcinationJeiCategory.Recipe(input.copy(), result.copy()));
                }
            }
        }
        return recipes;
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.INFUSION_TABLE), InfusionJeiCategory.TYPE);
        // One Athanor catalyst serves both the Athanor and calcination categories, so its uses
        // list shows pages from both.
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.ATHANOR), AthanorJeiCategory.TYPE, CalcinationJeiCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModItems.RHABDOS), RhabdosJeiCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.ARCANE_CAULDRON), CauldronJeiCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.ARCANE_ANVIL), AnvilJeiCategory.TYPE);
    }

    /**
     * Runs after all registration, once JEI's runtime exists, so removal goes through the
     * ingredient manager rather than the registration hooks.
     */
    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Plain glyph stacks are hidden from the list.
        List<ItemStack> hidden = new ArrayList<>();
        for (Item glyph : ModItems.GLYPHS) {
            hidden.add(new ItemStack(glyph));
        }
        runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, hidden);
    }
}
