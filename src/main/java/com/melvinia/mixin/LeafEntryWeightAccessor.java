package com.melvinia.mixin;

import net.minecraft.world.level.storage.loot.entries.UniformContainerBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the private {@code weight} of a loot-pool leaf entry.
 */
@Mixin(UniformContainerBase.class)
public interface LeafEntryWeightAccessor {
    /**
     * The mixin generates this getter; the string must name the target field.
     */
    @Accessor("weight")
    int melvinia$getWeight();
}
