package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.compat.AnvilOps;
import com.melvinia.compat.jei.MelviNiaJeiPlugin;
import com.melvinia.component.ModComponents;
import com.melvinia.data.TransformationRecipes;
import com.melvinia.item.ModItems;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.standin.JeiRecorder;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** J44: JEI finds the plugin by its annotation and records the categories, recipes, catalysts and helpers it registers. */
class J44JeiPluginTest extends GameTest {
    /** JEI starts once the client has its recipes: the plugin it finds by @JeiPlugin, loaded through every step. */
    static JeiRecorder loadJei() throws ReflectiveOperationException {
        // Two ticks let the recipes reach the client before JEI is loaded; without them the recipe
        // counts below would not hold.
        game.tick(2);
        assertTrue(MelviNiaJeiPlugin.class.isAnnotationPresent(JeiPlugin.class));
        JeiRecorder jei = new JeiRecorder();
        jei.load(MelviNiaJeiPlugin.class.getConstructor().newInstance());
        return jei;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void registersCategoriesRecipesAndCatalysts() throws ReflectiveOperationException {
        JeiRecorder jei = loadJei();
        // Keys each category by its uid string and counts its pages; `toMap` throws if two
        // categories share a uid.
        Map<String, Integer> pages = jei.recipes.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getUid().toString(), e -> e.getValue().size()));
        // Calcination's 3 pages come from two recipes because each input stack gets its own page,
        // as the message says.
        assertEquals(Map.of("melvinia:infusion", TransformationRecipes.all().size(), "melvinia:athanor", 1,
                "melvinia:calcination", 3, "melvinia:rhabdos_transform", 2, "melvinia:arcane_cauldron", 1,
                "melvinia:arcane_anvil_ops", AnvilOps.all().size(), "minecraft:crafting", 29), pages,
                "calcination: a page per input stack of the two synced recipes (calcite; bone, rotten flesh)");
        assertEquals(6, jei.categories.size());
        for (IRecipeCategory category : jei.categories) {
            List<Object> recipes = jei.recipes.get(category.getRecipeType());
            for (Object recipe : recipes) {
                List<JeiRecorder.Slot> slots = JeiRecorder.layout(category, recipe);
                // This relies on registration order, with the sixth category being the anvil ops.
                // For every other category a filled output slot must exist; for this one a filled
                // input slot must, since `output() != ops` flips which side is checked.
                boolean ops = category == jei.categories.get(5); // the anvil's pages show gear and material only
                assertTrue(slots.stream().anyMatch(s -> s.output() != ops && !s.stacks().isEmpty()), category.getRecipeType() + " lays out its page");
                assertTrue(slots.stream().allMatch(s -> s.stacks().stream().noneMatch(ItemStack::isEmpty)), category.getRecipeType() + " shows no air");
            }
            // Each category needs at least one catalyst; a missing key counts as an empty list.
            assertFalse(jei.catalysts.getOrDefault(category.getRecipeType(), List.of()).isEmpty(), "a catalyst for " + category.getRecipeType());
        }
        // The third registered category's first page must start with calcite in its first slot, so
        // the page order follows the input stacks.
        List<JeiRecorder.Slot> calcite = JeiRecorder.layout((IRecipeCategory) jei.categories.get(2), jei.recipes.get(jei.categories.get(2).getRecipeType()).getFirst());
        assertEquals(Items.CALCITE, calcite.getFirst().stacks().getFirst().getItem());
        // One hidden entry per glyph: the potency-less glyphs are hidden, while stacks with a
        // potency stay listed.
        assertEquals(ModItems.GLYPHS.length, jei.hidden.size(), "plain glyphs hidden, their potencies listed");
        assertEquals(3, jei.ingredientInfo.size());
    }

    @Test
    void glyphSubtypesAndTheExclusionAreaFollowTheirRules() throws ReflectiveOperationException {
        JeiRecorder jei = loadJei();
        var potency = jei.subtypes.get(ModItems.GLYPH_LIFE);
        ItemStack plain = new ItemStack(ModItems.GLYPH_LIFE), weak = plain.copy(), strong = plain.copy();
        weak.set(ModComponents.GLYPH_POTENCY, 10);
        strong.set(ModComponents.GLYPH_POTENCY, 40);
        // A glyph with no potency set gives -1, and a set potency is returned as the subtype data
        // itself (10 gives 10). Distinct potencies therefore become separate JEI entries.
        assertEquals(-1, potency.getSubtypeData(plain, UidContext.Ingredient));
        assertEquals(10, potency.getSubtypeData(weak, UidContext.Ingredient));
        assertNotEquals(potency.getSubtypeData(weak, UidContext.Ingredient), potency.getSubtypeData(strong, UidContext.Ingredient));
        // Only glyphs get a subtype interpreter, so a diamond has none registered.
        assertNull(jei.subtypes.get(Items.DIAMOND), "other items are one entry each");

        var handler = jei.guiHandlers.getFirst();
        Ui.mc().gui.setScreen(null);
        Ui.frame();
        // With no screen open, the handler reports no extra area, so JEI keeps the whole screen.
        assertTrue(handler.getGuiExtraAreas().isEmpty(), "no side panel: JEI has the whole screen");
        Ui.mc().gui.setScreen(new InventoryScreen(game.clientPlayer));
        // Clicking the panel's toggle widget opens the side panel that JEI must avoid.
        Ui.click(Ui.widget("\u2726"));
        Ui.frame();
        var area = handler.getGuiExtraAreas().iterator().next();
        int[] panel = com.melvinia.screen.InventoryPanelHelper.activeArea();
        // The reported area must match the panel helper's active area exactly, as x, y, width and
        // height.
        assertEquals(List.of(panel[0], panel[1], panel[2], panel[3]), List.of(area.getX(), area.getY(), area.getWidth(), area.getHeight()));
        Ui.click(Ui.widget("\u2726")); // closed again
        Ui.frame();
        assertTrue(handler.getGuiExtraAreas().isEmpty());
        Ui.key(41);
    }
}
