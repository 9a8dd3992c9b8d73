package com.melvinia.recipe;

import com.melvinia.component.ModComponents;
import com.melvinia.item.BlankGrimoireItem;
import com.melvinia.item.GlyphItem;
import com.melvinia.item.ModItems;
import com.melvinia.sigil.GrimoireRoll;
import com.melvinia.sigil.SigilForce;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * {Blank Grimoire in the centre} + {8 glyphs} -> an unset Grimoire. The 8 glyphs
 * must all be of the force the Blank wants; they give the baseline that, with the
 * Blank's stored band and draw, sets the potency of every attribute.
 */
public class AwakenGrimoireRecipe extends CustomRecipe {
  public static final AwakenGrimoireRecipe INSTANCE = new AwakenGrimoireRecipe();

  /** the Blank is the centre of the 3x3 */
  private static ItemStack center(CraftingInput input) {
    // Only a full 3x3 grid qualifies. Slot 4 is the centre in row-major order (row 1 * 3 + column
    // 1).
    if (input.width() != 3 || input.height() != 3) return null;
    ItemStack s = input.getItem(4);
    // The Blank must be a single item; a stacked Blank in the centre rejects the grid.
    if (!s.is(ModItems.BLANK_GRIMOIRE) || s.getCount() != 1) return null;
    // a Blank without its data cannot be awakened
    ModComponents.BlankGrimoireData data = s.get(ModComponents.BLANK_GRIMOIRE);
    return data == null ? null : s;
  }

  /** the 8 ring glyphs, all of the requested force, or null */
  private static List<ItemStack> ring(CraftingInput input, SigilForce force) {
    List<ItemStack> out = new ArrayList<>(8);
    for (int i = 0; i < 9; i++) {
      if (i == 4) continue;
      ItemStack s = input.getItem(i);
      // Each of the 8 non-centre slots must report this force. The first slot that doesn't rejects
      // the whole ring.
      if (GlyphItem.forceOf(s) != force) return null;
      out.add(s);
    }
    return out.size() == 8 ? out : null;
  }

  @Override
  public boolean matches(CraftingInput input, Level level) {
    ItemStack blank = center(input);
    if (blank == null) return false;
    // a Blank with no attributes cannot be awakened
    if (blank.get(ModComponents.BLANK_GRIMOIRE).attributes().isEmpty()) return false;
    // A Blank that wants no force can never match.
    SigilForce f = BlankGrimoireItem.wants(blank);
    return f != null && ring(input, f) != null;
  }

  @Override
  public ItemStack assemble(CraftingInput input) {
    ItemStack blank = center(input);
    if (blank == null) return ItemStack.EMPTY;
    ModComponents.BlankGrimoireData data = blank.get(ModComponents.BLANK_GRIMOIRE);
    // The ring force comes from the Blank's stored force id, read straight from its data.
    List<ItemStack> glyphs = ring(input, SigilForce.byId(data.force()));
    // no result for a wrong ring or a Blank without attributes
    if (glyphs == null || data.attributes().isEmpty()) return ItemStack.EMPTY;
    // One baseline for all 8 glyphs, then a single potency shared by every attribute. Each
    // attribute is not rolled on its own.
    double baseline = GrimoireRoll.baseline(glyphs);
    double potency = GrimoireRoll.potency(data.band(), data.within(), baseline);
    List<ModComponents.SigilData> rolled = new ArrayList<>();
    for (String id : data.attributes()) rolled.add(new ModComponents.SigilData(id, potency));
    ItemStack out = new ItemStack(ModItems.GRIMOIRE);
    // List.copyOf stores an unmodifiable list in the component.
    out.set(ModComponents.GRIMOIRE_UNSET,
        new ModComponents.UnsetGrimoire(List.copyOf(rolled)));
    return out;
  }

  @Override
  public RecipeSerializer<AwakenGrimoireRecipe> getSerializer() {
    return ModRecipes.AWAKEN_GRIMOIRE;
  }
}
