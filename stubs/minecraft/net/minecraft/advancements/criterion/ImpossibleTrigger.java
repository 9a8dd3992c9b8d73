// Stand-in for Minecraft 26.x (common side): the trigger that never fires (its criteria are awarded by code alone).
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.advancements.CriterionTrigger;

public class ImpossibleTrigger implements CriterionTrigger<ImpossibleTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return MapCodec.unit(new TriggerInstance()).codec();
    }

    public record TriggerInstance() {
    }
}
