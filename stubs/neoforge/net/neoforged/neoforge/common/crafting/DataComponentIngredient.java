// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.common.crafting;

import java.util.Objects;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class DataComponentIngredient {
    private DataComponentIngredient() {}

    /** The stack's item with the stack's component changes: exactly those when strict, else at least those. */
    public static Ingredient of(boolean strict, ItemStack stack) {
        DataComponentPatch wanted = stack.getComponentsPatch();
        return new Ingredient(HolderSet.direct(stack.typeHolder()),
                s -> s.is(stack.getItem()) && (strict ? s.getComponentsPatch().equals(wanted) : hasAll(s, wanted)));
    }

    private static boolean hasAll(ItemStack stack, DataComponentPatch wanted) {
        boolean[] all = {true};
        wanted.forEachEntry((type, value) -> all[0] &= Objects.equals(value.orElse(null), stack.get(type)));
        return all[0];
    }
}
