// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

/** Would shear what is in front; nothing shearable is modelled, so it reports failure. */
public class ShearsDispenseItemBehavior extends OptionalDispenseItemBehavior {
    @Override protected ItemStack execute(BlockSource source, ItemStack stack) {
        setSuccess(false);
        return stack;
    }
}
