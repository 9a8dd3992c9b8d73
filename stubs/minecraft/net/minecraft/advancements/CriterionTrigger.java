// Stand-in for Minecraft 26.x (common side): a criterion trigger, and the codec of its conditions (its trigger instance).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;

public interface CriterionTrigger<T> {
    Codec<T> codec();
}
